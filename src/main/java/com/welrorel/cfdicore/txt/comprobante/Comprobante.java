/*
 * Mutable holder for one comprobante read from a TXT: header values, the receptor, the tax
 * summary, and the lists of concepts, related documents and complements. ValidadorTxt reads it and
 * corregir writes defaults into it. The three lists are never null: they start empty and their
 * setters swap null for a new empty list. Getters return the live list, so the add methods and any
 * caller changes all act on the same instance.
 */
package com.welrorel.cfdicore.txt.comprobante;

import com.welrorel.cfdicore.bd.catalogos.c_FormaPago;
import com.welrorel.cfdicore.bd.catalogos.c_MetodoPago;
import com.welrorel.cfdicore.bd.catalogos.c_Moneda;
import com.welrorel.cfdicore.bd.catalogos.c_TipoDeComprobante;
import com.welrorel.cfdicore.txt.Complementos.Complementos;
import com.welrorel.cfdicore.txt.comprobante.Concepto.DetalleConcepto;
import com.welrorel.cfdicore.txt.comprobante.Impuestos.Impuestos;
import java.math.BigDecimal;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.List;

/**
 * Encabezado del comprobante de un TXT con su receptor, conceptos, impuestos, relacionados y complementos.
 */
public class Comprobante {

    /**
     * Holds the serie-folio, which validation requires.
     */
    private DatosLocales datosLocales;
    /**
     * Comprobante type; validation accepts only the keys I, E, T, N and P.
     */
    private c_TipoDeComprobante claveCfdi;
    /**
     * corregir fills this with the current time, cut to seconds, when it is missing.
     */
    private LocalDateTime fechaEmision;
    private c_FormaPago formaPago;
    /**
     * Combined with formaPago: with PPD, validation demands forma de pago 99.
     */
    private c_MetodoPago metodoPago;
    private String condicionPago;
    /**
     * Defaults to MXN in corregir; payment comprobantes must use XXX.
     */
    private c_Moneda moneda;
    private BigDecimal tipoCambio;
    /**
     * Checked against the sum of concept amounts within 0.01, and used as the starting point of
     * the expected total.
     */
    private BigDecimal subtotal;
    /**
     * Subtracted from the subtotal before taxes when the total is checked.
     */
    private BigDecimal descuento;
    /**
     * Must equal subtotal − descuento + transfers − retentions ± local taxes, within 0.01.
     */
    private BigDecimal total;
    private String exportacion;
    /**
     * Must be a five-digit postal code.
     */
    private String lugarExpedicion;
    private Receptor receptor;
    /**
     * Optional tax summary; when it is null, taxes do not enter the expected total.
     */
    private Impuestos impuestos;
    /**
     * Validation requires at least one concept.
     */
    private List<DetalleConcepto> conceptos = new ArrayList<>();
    private List<ComprobanteRelacionado> comprobanteRelacionado = new ArrayList<>();
    /**
     * May hold TotalImpuestosLocales and PagosPadre entries, which validation treats differently.
     */
    private List<Complementos> complementos = new ArrayList<>();

    public DatosLocales getDatosLocales() {
        return datosLocales;
    }

    public void setDatosLocales(DatosLocales datosLocales) {
        this.datosLocales = datosLocales;
    }

    public c_TipoDeComprobante getClaveCfdi() {
        return claveCfdi;
    }

    public void setClaveCfdi(c_TipoDeComprobante claveCfdi) {
        this.claveCfdi = claveCfdi;
    }

    public LocalDateTime getFechaEmision() {
        return fechaEmision;
    }

    public void setFechaEmision(LocalDateTime fechaEmision) {
        this.fechaEmision = fechaEmision;
    }

    public c_FormaPago getFormaPago() {
        return formaPago;
    }

    public void setFormaPago(c_FormaPago formaPago) {
        this.formaPago = formaPago;
    }

    public c_MetodoPago getMetodoPago() {
        return metodoPago;
    }

    public void setMetodoPago(c_MetodoPago metodoPago) {
        this.metodoPago = metodoPago;
    }

    public String getCondicionPago() {
        return condicionPago;
    }

    public void setCondicionPago(String condicionPago) {
        this.condicionPago = condicionPago;
    }

    public c_Moneda getMoneda() {
        return moneda;
    }

    public void setMoneda(c_Moneda moneda) {
        this.moneda = moneda;
    }

    public BigDecimal getTipoCambio() {
        return tipoCambio;
    }

    public void setTipoCambio(BigDecimal tipoCambio) {
        this.tipoCambio = tipoCambio;
    }

    public BigDecimal getSubtotal() {
        return subtotal;
    }

    public void setSubtotal(BigDecimal subtotal) {
        this.subtotal = subtotal;
    }

    public BigDecimal getDescuento() {
        return descuento;
    }

    public void setDescuento(BigDecimal descuento) {
        this.descuento = descuento;
    }

    public BigDecimal getTotal() {
        return total;
    }

    public void setTotal(BigDecimal total) {
        this.total = total;
    }

    public String getExportacion() {
        return exportacion;
    }

    public void setExportacion(String exportacion) {
        this.exportacion = exportacion;
    }

    public String getLugarExpedicion() {
        return lugarExpedicion;
    }

    public void setLugarExpedicion(String lugarExpedicion) {
        this.lugarExpedicion = lugarExpedicion;
    }

    public Receptor getReceptor() {
        return receptor;
    }

    public void setReceptor(Receptor receptor) {
        this.receptor = receptor;
    }

    public Impuestos getImpuestos() {
        return impuestos;
    }

    public void setImpuestos(Impuestos impuestos) {
        this.impuestos = impuestos;
    }

    /** Nunca null: lista vacía cuando no hay elementos. */
    public List<DetalleConcepto> getConceptos() {
        return conceptos;
    }

    public void setConceptos(List<DetalleConcepto> conceptos) {
        // A null argument becomes an empty list, so getConceptos never returns null.
        this.conceptos = conceptos == null ? new ArrayList<>() : conceptos;
    }

    public void addConceptos(DetalleConcepto e) {
        conceptos.add(e);
    }

    /** Nunca null: lista vacía cuando no hay elementos. */
    public List<ComprobanteRelacionado> getComprobanteRelacionado() {
        return comprobanteRelacionado;
    }

    public void setComprobanteRelacionado(List<ComprobanteRelacionado> comprobanteRelacionado) {
        this.comprobanteRelacionado = comprobanteRelacionado == null ? new ArrayList<>() : comprobanteRelacionado;
    }

    public void addComprobanteRelacionado(ComprobanteRelacionado e) {
        comprobanteRelacionado.add(e);
    }

    /** Nunca null: lista vacía cuando no hay elementos. */
    public List<Complementos> getComplementos() {
        return complementos;
    }

    public void setComplementos(List<Complementos> complementos) {
        this.complementos = complementos == null ? new ArrayList<>() : complementos;
    }

    public void addComplementos(Complementos e) {
        complementos.add(e);
    }
}
