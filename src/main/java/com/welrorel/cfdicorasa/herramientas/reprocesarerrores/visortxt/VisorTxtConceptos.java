/*
 * Wraps one concept detail of a TXT as five JavaFX string properties, one per column of the
 * viewer's concepts table. The constructor reads each value from the concept once. The properties
 * are not bound to the concept, so later edits through the setters change only this row object.
 */
package com.welrorel.cfdicorasa.herramientas.reprocesarerrores.visortxt;

import com.welrorel.cfdicore.txt.comprobante.Concepto.DetalleConcepto;

import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;

public class VisorTxtConceptos {
    private StringProperty claveLocal;
    private StringProperty claveSat;
    private StringProperty unidad;
    private StringProperty unidadSat;
    private StringProperty descripcion;

    /** Crea un objeto VisorTxtConceptos que sirve como ViewModel
     * de la tabla de conceptos que contiene el visor.
     * @param concepto DetalleConcepto del TXT a mostrar. */
    public VisorTxtConceptos(DetalleConcepto concepto) {
        claveLocal = new SimpleStringProperty(concepto.getClaveArticulo());
        // The SAT product key is a nested catalog object that may be null. In that case the
        // property is created with no argument, so its value is null and the cell stays empty
        // instead of throwing a NullPointerException.
        if (concepto.getClaveProdServ() != null) {
            claveSat = new SimpleStringProperty(concepto.getClaveProdServ().getC_ClaveProdServ());
        } else {
            claveSat = new SimpleStringProperty();
        }
        unidad = new SimpleStringProperty(concepto.getUnidad());
        // Same null guard as the SAT product key, applied to the SAT unit key.
        if (concepto.getClaveUnidad() != null) {
            unidadSat = new SimpleStringProperty(concepto.getClaveUnidad().getC_ClaveUnidad());
        } else {
            unidadSat = new SimpleStringProperty();
        }
        descripcion = new SimpleStringProperty(concepto.getDescripcion());
    }

    //Getters, setters y property
    public String getClaveLocal() { return claveLocal.get();}
    /**
     * The xxxProperty accessors follow the JavaFX naming convention, so a table column can bind to
     * the live property by name.
     */
    public StringProperty claveLocalProperty() { return claveLocal; }
    public void setClaveLocal(String claveLocal) { this.claveLocal.set(claveLocal); }
    public String getClaveSat() { return claveSat.get(); }
    public StringProperty claveSatProperty() { return claveSat; }
    public void setClaveSat(String claveSat) { this.claveSat.set(claveSat); }
    public String getUnidad() { return unidad.get(); }
    public StringProperty unidadProperty() { return unidad; }
    public void setUnidad(String unidad) { this.unidad.set(unidad); }
    public String getUnidadSat() { return unidadSat.get(); }
    public StringProperty unidadSatProperty() { return unidadSat; }
    public void setUnidadSat(String unidadSat) { this.unidadSat.set(unidadSat); }
    public String getDescripcion() { return descripcion.get(); }
    public StringProperty descripcionProperty() { return descripcion; }
    public void setDescripcion(String descripcion) { this.descripcion.set(descripcion); }
}
