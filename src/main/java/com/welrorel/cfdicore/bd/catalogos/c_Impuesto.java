/*
 * One row of the tax catalog; its five fields map by position to the sheet and table columns, with
 * the first as the key and the two flags stored as Boolean.
 */
package com.welrorel.cfdicore.bd.catalogos;

/**
 * Catálogo del SAT de impuestos.
 */
public class c_Impuesto extends CatalogoSAT {

    private String c_Impuesto;
    private String Descripcion;
    /**
     * setValues turns "Sí", "si", "true" or "1" (case ignored, spaces trimmed) into true, any
     * other non-blank text into false and a blank cell into null.
     */
    private Boolean Retencion;
    private Boolean Traslado;
    private String LocalFederal;

    public c_Impuesto() {
    }

    public c_Impuesto(String c_Impuesto, String Descripcion, Boolean Retencion, Boolean Traslado, String LocalFederal) {
        this.c_Impuesto = c_Impuesto;
        this.Descripcion = Descripcion;
        this.Retencion = Retencion;
        this.Traslado = Traslado;
        this.LocalFederal = LocalFederal;
    }

    public String getC_Impuesto() {
        return c_Impuesto;
    }

    public void setC_Impuesto(String c_Impuesto) {
        this.c_Impuesto = c_Impuesto;
    }

    public String getDescripcion() {
        return Descripcion;
    }

    public void setDescripcion(String Descripcion) {
        this.Descripcion = Descripcion;
    }

    public Boolean getRetencion() {
        return Retencion;
    }

    public void setRetencion(Boolean Retencion) {
        this.Retencion = Retencion;
    }

    public Boolean getTraslado() {
        return Traslado;
    }

    public void setTraslado(Boolean Traslado) {
        this.Traslado = Traslado;
    }

    public String getLocalFederal() {
        return LocalFederal;
    }

    public void setLocalFederal(String LocalFederal) {
        this.LocalFederal = LocalFederal;
    }

    @Override
    public String toString() {
        // Shows the key followed by Descripcion, or the key alone when Descripcion is null.
        return c_Impuesto + (Descripcion == null ? "" : " - " + Descripcion);
    }
}
