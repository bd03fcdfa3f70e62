/*
 * Holds one payment of a payment complement as a mutable bean linked to its document by
 * Id_Documento, with the payment form, time, amount, operation number and the RFC and account of
 * each side. It has no logic and overrides neither equals nor hashCode, so two objects with the
 * same Id_Pago are distinct in collections.
 */
package com.welrorel.cfdicore.bd.tablas;

import java.math.BigDecimal;
import java.time.LocalDateTime;

/**
 * Fila de la tabla Pagos: Un pago de un complemento de pagos; Id_Documento es el documento de tipo P que lo contiene.
 */
public class Pagos {

    private int Id_Pago;
    private int Id_Documento;
    private String UUID;
    private String FormaPago;
    /**
     * LocalDateTime keeps the time of day as well as the date, unlike the date-only fields of the
     * payroll rows.
     */
    private LocalDateTime FechaPago;
    /**
     * Exact decimal amount that stays null until set, so callers adding Monto values must handle a
     * missing one.
     */
    private BigDecimal Monto;
    private String NumOperacion;
    /**
     * The emitter and receiver RFCs and accounts are free text, and each may stay null when not
     * provided.
     */
    private String RfcEmisor;
    private String CuentaEmisora;
    private String RfcReceptor;
    private String CuentaReceptora;

    public int getId_Pago() {
        return Id_Pago;
    }

    public void setId_Pago(int Id_Pago) {
        this.Id_Pago = Id_Pago;
    }

    public int getId_Documento() {
        return Id_Documento;
    }

    public void setId_Documento(int Id_Documento) {
        this.Id_Documento = Id_Documento;
    }

    public String getUUID() {
        return UUID;
    }

    public void setUUID(String UUID) {
        this.UUID = UUID;
    }

    public String getFormaPago() {
        return FormaPago;
    }

    public void setFormaPago(String FormaPago) {
        this.FormaPago = FormaPago;
    }

    public LocalDateTime getFechaPago() {
        return FechaPago;
    }

    public void setFechaPago(LocalDateTime FechaPago) {
        this.FechaPago = FechaPago;
    }

    public BigDecimal getMonto() {
        return Monto;
    }

    public void setMonto(BigDecimal Monto) {
        this.Monto = Monto;
    }

    public String getNumOperacion() {
        return NumOperacion;
    }

    public void setNumOperacion(String NumOperacion) {
        this.NumOperacion = NumOperacion;
    }

    public String getRfcEmisor() {
        return RfcEmisor;
    }

    public void setRfcEmisor(String RfcEmisor) {
        this.RfcEmisor = RfcEmisor;
    }

    public String getCuentaEmisora() {
        return CuentaEmisora;
    }

    public void setCuentaEmisora(String CuentaEmisora) {
        this.CuentaEmisora = CuentaEmisora;
    }

    public String getRfcReceptor() {
        return RfcReceptor;
    }

    public void setRfcReceptor(String RfcReceptor) {
        this.RfcReceptor = RfcReceptor;
    }

    public String getCuentaReceptora() {
        return CuentaReceptora;
    }

    public void setCuentaReceptora(String CuentaReceptora) {
        this.CuentaReceptora = CuentaReceptora;
    }
}
