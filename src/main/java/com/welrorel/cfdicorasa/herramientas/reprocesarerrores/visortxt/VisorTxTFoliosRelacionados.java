package com.welrorel.cfdicorasa.herramientas.reprocesarerrores.visortxt;

import com.welrorel.cfdicore.txt.comprobante.ComprobanteRelacionado;

import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;

public class VisorTxTFoliosRelacionados {
    private StringProperty folio;

    /** Crea un objeto VisorTxTFoliosRelacionados que sirve como ViewModel
     * de la tabla de folios relacionados que contiene el visor.
     * @param folio ComprobanteRelacionado del TXT a mostrar. */
    public VisorTxTFoliosRelacionados(ComprobanteRelacionado folio) {
        // The folio must not be null. Only its text is kept, so setFolio changes the table row and
        // never the ComprobanteRelacionado.
        this.folio = new SimpleStringProperty(folio.getComprobanteRelacionado());
    }

    //Getters, Setters y Property.
    public String getFolio() { return folio.get();}
    public StringProperty folioProperty() { return folio; }
    public void setFolio(String folio) { this.folio.set(folio); }
}
