/*
 * Holds, as JavaFX properties, the editable fields of one related document in a payment form,
 * together with the Documentos object those fields feed. The constructor registers listeners on
 * serie, folio, moneda, tipoCambio and metodoPago. Each listener copies a non-null new value into
 * whichever Documentos is currently held. The other numeric fields and idDocumento have no
 * listener, so they live only in this object. Values change the document only if setDocumento has
 * already been called, because an attached document never receives values set earlier.
 */
package com.welrorel.cfdicorasa.herramientas.complementopagos.pago.documentorelacionado;

import com.welrorel.cfdicore.bd.catalogos.c_MetodoPago;
import com.welrorel.cfdicore.bd.catalogos.c_Moneda;
import com.welrorel.cfdicore.bd.tablas.Documentos;

import java.math.BigDecimal;
import java.math.BigInteger;

import javafx.beans.property.ObjectProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;

public class DocumentoRelacionadoProperties {
    private ObjectProperty<Documentos> documento = new SimpleObjectProperty<>();            //Para setear luego campos en cascada
    private StringProperty idDocumento = new SimpleStringProperty();
    private StringProperty serie = new SimpleStringProperty();
    private ObjectProperty<BigInteger> folio = new SimpleObjectProperty<>();
    private ObjectProperty<c_Moneda> moneda = new SimpleObjectProperty<>();                 
    private ObjectProperty<c_MetodoPago> metodoPago = new SimpleObjectProperty<>();
    private ObjectProperty<BigDecimal> tipoCambio = new SimpleObjectProperty<>();
    /**
     * These four amounts have no listeners, so changes to them never reach the held Documentos.
     */
    private ObjectProperty<BigInteger> numParcialidad = new SimpleObjectProperty<>();
    private ObjectProperty<BigDecimal> saldoAnterior = new SimpleObjectProperty<>();
    private ObjectProperty<BigDecimal> importePagado = new SimpleObjectProperty<>();
    private ObjectProperty<BigDecimal> saldoRestante = new SimpleObjectProperty<>();
    private StringProperty textButton = new SimpleStringProperty("Agregar Documento");        

    public DocumentoRelacionadoProperties(){
        // The document gets the upper-cased text while this property keeps what was typed, e.g.
        // "ab" here becomes "AB" on the document.
        serie.addListener((obs, old, newer) -> {
            // A null new value, as when a field is cleared, is skipped, so the document keeps its
            // previous value.
            if(newer != null){
                // Propagation only happens while a document is attached; changes made before
                // setDocumento are not replayed later.
                if(documento != null && documento.getValue() != null)
                    documento.getValue().setSerie(newer.toUpperCase());
              }
        });
        // The BigInteger goes through its decimal string into a long, so a folio outside the long
        // range, e.g. 2^63, makes Long.parseLong throw NumberFormatException inside this listener.
        folio.addListener((obs, old, newer) -> {
            if(newer != null){
                if(documento != null && documento.getValue() != null)
                    documento.getValue().setFolio(Long.parseLong(String.valueOf(newer)));
            }
        });
        // The document gets what getC_Moneda() returns for the selected catalog entry, not the
        // entry object itself.
        moneda .addListener((obs, old, newer) -> {
            if(newer != null){
                if(documento != null && documento.getValue() != null)
                    documento.getValue().setMoneda(newer.getC_Moneda());
            }
        });
        // The BigDecimal is passed as is to setTipoCambios, with no rounding or scale change here.
        tipoCambio.addListener((obs, old, newer) -> {
            if(newer != null){
                if(documento != null && documento.getValue() != null)
                    documento.getValue().setTipoCambios(newer);
            }
        });
        // getDocumento() returns the same object as documento.getValue(), which was just checked
        // as non-null.
        metodoPago.addListener((obs, old, newer) -> {
            if(newer != null){
                if(documento != null && documento.getValue() != null)
                    getDocumento().setMetodoPago(newer.getC_MetodoPago());
            }
        });
    }

    public Documentos getDocumento() {
        return documento.get();
    }

    public ObjectProperty<Documentos> documentoProperty() {
        return documento;
    }

    /**
     * Replacing the document copies none of the current property values into it; only later
     * changes to the listened fields flow into the new document.
     */
    public void setDocumento(Documentos documento) {
        this.documento.set(documento);
    }

    public String getIdDocumento() {
        return idDocumento.get();
    }

    public StringProperty idDocumentoProperty() {
        return idDocumento;
    }

    public void setIdDocumento(String idDocumento) {
        this.idDocumento.set(idDocumento);
    }
    
    public String getSerie() {
        return serie.get();
    }

    public StringProperty serieProperty() {
        return serie;
    }

    public void setSerie(String serie) {
        this.serie.set(serie);
    }

    public BigInteger getFolio() {
        return folio.get();
    }

    public ObjectProperty<BigInteger> folioProperty() {
        return folio;
    }

    public void setFolio(BigInteger folio) {
        this.folio.set(folio);
    }

    public c_Moneda getMoneda() {
        return moneda.get();
    }

    public ObjectProperty<c_Moneda> monedaProperty() {
        return moneda;
    }

    public void setMoneda(c_Moneda moneda) {
        this.moneda.set(moneda);
    }

    public c_MetodoPago getMetodoPago() {
        return metodoPago.get();
    }

    public ObjectProperty<c_MetodoPago> metodoPagoProperty() {
        return metodoPago;
    }

    public void setMetodoPago(c_MetodoPago metodoPago) {
        this.metodoPago.set(metodoPago);
    }

    public BigDecimal getTipoCambio() {
        return tipoCambio.get();
    }

    public ObjectProperty<BigDecimal> tipoCambioProperty() {
        return tipoCambio;
    }

    public void setTipoCambio(BigDecimal tipoCambio) {
        this.tipoCambio.set(tipoCambio);
    }

    public BigInteger getNumParcialidad() {
        return numParcialidad.get();
    }

    public ObjectProperty<BigInteger> numParcialidadProperty() {
        return numParcialidad;
    }

    public void setNumParcialidad(BigInteger numParcialidad) {
        this.numParcialidad.set(numParcialidad);
    }

    public BigDecimal getSaldoAnterior() {
        return saldoAnterior.get();
    }

    public ObjectProperty<BigDecimal> saldoAnteriorProperty() {
        return saldoAnterior;
    }

    public void setSaldoAnterior(BigDecimal saldoAnterior) {
        this.saldoAnterior.set(saldoAnterior);
    }

    public BigDecimal getImportePagado() {
        return importePagado.get();
    }

    public ObjectProperty<BigDecimal> importePagadoProperty() {
        return importePagado;
    }

    public void setImportePagado(BigDecimal importePagado) {
        this.importePagado.set(importePagado);
    }

    public BigDecimal getSaldoRestante() {
        return saldoRestante.get();
    }

    public ObjectProperty<BigDecimal> saldoRestanteProperty() {
        return saldoRestante;
    }

    public void setSaldoRestante(BigDecimal saldoRestante) {
        this.saldoRestante.set(saldoRestante);
    }    

    public String getTextButton() {
        return textButton.get();
    }

    public StringProperty textButtonProperty() {
        return textButton;
    }

    /**
     * Starts as "Agregar Documento" from the field initializer.
     */
    public void setTextButton(String textButton) {
        this.textButton.set(textButton);
    }    
}
