/*
 * One detail line of the local-taxes complement; EscritorTxt writes each instance as an IMPLOCD
 * line with the fields tipo, nombre, tasa and importe, in that order.
 */
package com.welrorel.cfdicore.txt.Complementos.ImpuestosLocales;

import java.math.BigDecimal;

/**
 * Una línea de impuesto local; tipoImpuesto "Trasladado" o "Retenido", tasa en porcentaje.
 */
public class ImpuestosLocales {

    private String tipoImpuesto;
    private String nombreImpuesto;
    /**
     * The rate and the amount are stored as given; nothing here derives one from the other, and
     * either may be null.
     */
    private BigDecimal tasaImpuesto;
    private BigDecimal importeImpuesto;

    public String getTipoImpuesto() {
        return tipoImpuesto;
    }

    public void setTipoImpuesto(String tipoImpuesto) {
        this.tipoImpuesto = tipoImpuesto;
    }

    public String getNombreImpuesto() {
        return nombreImpuesto;
    }

    public void setNombreImpuesto(String nombreImpuesto) {
        this.nombreImpuesto = nombreImpuesto;
    }

    public BigDecimal getTasaImpuesto() {
        return tasaImpuesto;
    }

    public void setTasaImpuesto(BigDecimal tasaImpuesto) {
        this.tasaImpuesto = tasaImpuesto;
    }

    public BigDecimal getImporteImpuesto() {
        return importeImpuesto;
    }

    public void setImporteImpuesto(BigDecimal importeImpuesto) {
        this.importeImpuesto = importeImpuesto;
    }
}
