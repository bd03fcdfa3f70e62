/*
 * Holds the state of one payment as JavaFX observable properties, so form controls can bind to
 * each field and see changes made through the setters. Each field has a getter, a property
 * accessor and a setter, and all three go through the same property object. The related-document
 * entries live in registros, and size follows the length of that list only when the whole list
 * object is replaced.
 */
package com.welrorel.cfdicorasa.herramientas.complementopagos.pago;

import com.welrorel.cfdicorasa.herramientas.complementopagos.pago.documentorelacionado.DocumentoRelacionadoProperties;
import com.welrorel.cfdicore.bd.catalogos.c_FormaPago;
import com.welrorel.cfdicore.bd.catalogos.c_Moneda;
import com.welrorel.cfdicore.txt.Complementos.RecepcionPagos.RecepcionPagos;

import java.math.BigDecimal;
import java.time.LocalDate;

import javafx.beans.property.ObjectProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;

public class ComplementoPagosPagoProperties {
    
    /**
     * Holds a RecepcionPagos object next to the separate field properties; nothing in this class
     * copies values between that object and the other fields.
     */
    private ObjectProperty<RecepcionPagos> pago = new SimpleObjectProperty<>();
    private ObjectProperty<LocalDate> fechaPago = new SimpleObjectProperty<>();
    private ObjectProperty<c_FormaPago> formaPago = new SimpleObjectProperty<>();
    private ObjectProperty<c_Moneda> moneda = new SimpleObjectProperty<>();
    /**
     * Both amounts start null and nothing here checks them, so readers must handle a missing
     * value.
     */
    private ObjectProperty<BigDecimal> tipoCambio = new SimpleObjectProperty<>();
    private ObjectProperty<BigDecimal> montoPagado = new SimpleObjectProperty<>();
    private StringProperty numeroOperacion = new SimpleStringProperty();
    private StringProperty rfcEmisorCtaOrigen = new SimpleStringProperty();
    private StringProperty nombreBancoOrdenante = new SimpleStringProperty();
    private StringProperty cuentaOrdenante = new SimpleStringProperty();
    private StringProperty rfcEmisorCtaBeneficiario = new SimpleStringProperty();
    private StringProperty cuentaBeneficiario = new SimpleStringProperty();
    /**
     * Starts as an empty observable list, so getRegistros returns a usable list rather than null
     * until setRegistros replaces it.
     */
    private ObjectProperty<ObservableList<DocumentoRelacionadoProperties>>
            registros = new SimpleObjectProperty<>(FXCollections.observableArrayList());
    /**
     * Starts with the add label; a button bound to this property changes its text whenever this
     * value is changed.
     */
    private StringProperty textButton = new SimpleStringProperty("Agregar Pago");
    /**
     * Starts null: the constructor's listener is registered after registros already holds its
     * empty list, so no change event sets it to 0.
     */
    private ObjectProperty<Integer> size = new SimpleObjectProperty<>();
    
    public ComplementoPagosPagoProperties(){
        // Keeps size in sync when the whole list is replaced
        registros.addListener((observable, oldValue, newValue) -> {
            // Reads the new list directly, so setRegistros expects a non-null list; adding items
            // to the current list does not reach this listener.
            size.setValue(newValue.size());
        });
    }

    public RecepcionPagos getPago() {
        return pago.get();
    }

    /**
     * Returns the live property object for binding; values set through it are the same ones
     * getPago and setPago read and write.
     */
    public ObjectProperty<RecepcionPagos> pagoProperty() {
        return pago;
    }

    public void setPago(RecepcionPagos pago) {
        this.pago.set(pago);
    }

    public LocalDate getFechaPago() {
        return fechaPago.get();
    }

    public ObjectProperty<LocalDate> fechaPagoProperty() {
        return fechaPago;
    }

    public void setFechaPago(LocalDate fechaPago) {
        this.fechaPago.set(fechaPago);
    }

    public c_FormaPago getFormaPago() {
        return formaPago.get();
    }

    public ObjectProperty<c_FormaPago> formaPagoProperty() {
        return formaPago;
    }

    public void setFormaPago(c_FormaPago formaPago) {
        this.formaPago.set(formaPago);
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

    public BigDecimal getTipoCambio() {
        return tipoCambio.get();
    }

    public ObjectProperty<BigDecimal> tipoCambioProperty() {
        return tipoCambio;
    }

    public void setTipoCambio(BigDecimal tipoCambio) {
        this.tipoCambio.set(tipoCambio);
    }

    public BigDecimal getMontoPagado() {
        return montoPagado.get();
    }

    public ObjectProperty<BigDecimal> montoPagadoProperty() {
        return montoPagado;
    }

    public void setMontoPagado(BigDecimal montoPagado) {
        this.montoPagado.set(montoPagado);
    }

    public String getNumeroOperacion() {
        return numeroOperacion.get();
    }

    public StringProperty numeroOperacionProperty() {
        return numeroOperacion;
    }

    public void setNumeroOperacion(String numeroOperacion) {
        this.numeroOperacion.set(numeroOperacion);
    }

    public String getRfcEmisorCtaOrigen() {
        return rfcEmisorCtaOrigen.get();
    }

    public StringProperty rfcEmisorCtaOrigenProperty() {
        return rfcEmisorCtaOrigen;
    }

    public void setRfcEmisorCtaOrigen(String rfcEmisorCtaOrigen) {
        this.rfcEmisorCtaOrigen.set(rfcEmisorCtaOrigen);
    }

    public String getNombreBancoOrdenante() {
        return nombreBancoOrdenante.get();
    }

    public StringProperty nombreBancoOrdenanteProperty() {
        return nombreBancoOrdenante;
    }

    public void setNombreBancoOrdenante(String nombreBancoOrdenante) {
        this.nombreBancoOrdenante.set(nombreBancoOrdenante);
    }

    public String getCuentaOrdenante() {
        return cuentaOrdenante.get();
    }

    public StringProperty cuentaOrdenanteProperty() {
        return cuentaOrdenante;
    }

    public void setCuentaOrdenante(String cuentaOrdenante) {
        this.cuentaOrdenante.set(cuentaOrdenante);
    }

    public String getRfcEmisorCtaBeneficiario() {
        return rfcEmisorCtaBeneficiario.get();
    }

    public StringProperty rfcEmisorCtaBeneficiarioProperty() {
        return rfcEmisorCtaBeneficiario;
    }

    public void setRfcEmisorCtaBeneficiario(String rfcEmisorCtaBeneficiario) {
        this.rfcEmisorCtaBeneficiario.set(rfcEmisorCtaBeneficiario);
    }

    public String getCuentaBeneficiario() {
        return cuentaBeneficiario.get();
    }

    public StringProperty cuentaBeneficiarioProperty() {
        return cuentaBeneficiario;
    }

    public void setCuentaBeneficiario(String cuentaBeneficiario) {
        this.cuentaBeneficiario.set(cuentaBeneficiario);
    }

    public ObservableList<DocumentoRelacionadoProperties> getRegistros() {
        return registros.get();
    }

    /**
     * Listeners on this property fire when the list object is swapped, as setRegistros does, not
     * when items are added to or removed from the current list.
     */
    public ObjectProperty<ObservableList<DocumentoRelacionadoProperties>> registrosProperty() {
        return registros;
    }

    public void setRegistros(ObservableList<DocumentoRelacionadoProperties> registros) {
        this.registros.set(registros);
    }

    public String getTextButton() {
        return textButton.get();
    }

    public StringProperty textButtonProperty() {
        return textButton;
    }

    public void setTextButton(String textButton) {
        this.textButton.set(textButton);
    }

    /**
     * Returns null until a list replacement or setSize stores a value, so unboxing the result to
     * int before then throws a NullPointerException.
     */
    public Integer getSize() {
        return size.get();
    }

    public ObjectProperty<Integer> sizeProperty() {
        return size;
    }

    /**
     * A value written here stands only until the next list replacement, when the constructor's
     * listener overwrites it with the new list's length.
     */
    public void setSize(Integer size) {
        this.size.set(size);
    }
}
