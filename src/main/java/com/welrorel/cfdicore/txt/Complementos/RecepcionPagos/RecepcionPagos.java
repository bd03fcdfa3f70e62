/*
 * One payment of the payments complement: date, form, currency, amount and bank data, plus the
 * documents it settles and payment-level taxes. EscritorTxt writes a PAGO line, then each related
 * document with its taxes. Only after all documents does it write the payment-level PIMPT lines
 * and then the PIMPR lines. The lines carry no link to their parent, so this order alone ties each
 * DOCREL and tax line to the PAGO above it.
 */
package com.welrorel.cfdicore.txt.Complementos.RecepcionPagos;

import com.welrorel.cfdicore.bd.catalogos.c_FormaPago;
import com.welrorel.cfdicore.bd.catalogos.c_Moneda;
import java.math.BigDecimal;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.List;

/**
 * Un pago del complemento de pagos con sus documentos relacionados e impuestos a nivel pago.
 */
public class RecepcionPagos {

    /**
     * Date and time with no zone or offset.
     */
    private LocalDateTime fechaPago;
    private c_FormaPago formaPago;
    private c_Moneda moneda;
    private BigDecimal tipoCambio;
    private BigDecimal monto;
    /**
     * The field and accessor names contain an accented letter, but EscritorTxt writes the value
     * under the unaccented key numOperacion.
     */
    private String numOperación;
    /**
     * The bank and account fields are plain strings stored as given, and any of them may be null.
     */
    private String rfcEmisor;
    private String nomBanco;
    private String ctaOrdenante;
    private String rfcEmisorBen;
    private String ctaBeneficiario;
    /**
     * The three lists start empty, and the setters replace null with a new empty list, so the
     * getters never return null. The writer loops over them without checks.
     */
    private List<PagoDocumentoRelacionado> documentosRelacionados = new ArrayList<>();
    /**
     * Declared retained-before-transferred, but the writer emits transferred taxes (PIMPT) before
     * retained ones (PIMPR).
     */
    private List<PagosImpuestosRetenidos> impuestosRetenidos = new ArrayList<>();
    private List<PagosImpuestosTrasladados> impuestosTrasladados = new ArrayList<>();

    public LocalDateTime getFechaPago() {
        return fechaPago;
    }

    public void setFechaPago(LocalDateTime fechaPago) {
        this.fechaPago = fechaPago;
    }

    public c_FormaPago getFormaPago() {
        return formaPago;
    }

    public void setFormaPago(c_FormaPago formaPago) {
        this.formaPago = formaPago;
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

    public BigDecimal getMonto() {
        return monto;
    }

    public void setMonto(BigDecimal monto) {
        this.monto = monto;
    }

    public String getNumOperación() {
        return numOperación;
    }

    public void setNumOperación(String numOperación) {
        this.numOperación = numOperación;
    }

    public String getRfcEmisor() {
        return rfcEmisor;
    }

    public void setRfcEmisor(String rfcEmisor) {
        this.rfcEmisor = rfcEmisor;
    }

    public String getNomBanco() {
        return nomBanco;
    }

    public void setNomBanco(String nomBanco) {
        this.nomBanco = nomBanco;
    }

    public String getCtaOrdenante() {
        return ctaOrdenante;
    }

    public void setCtaOrdenante(String ctaOrdenante) {
        this.ctaOrdenante = ctaOrdenante;
    }

    public String getRfcEmisorBen() {
        return rfcEmisorBen;
    }

    public void setRfcEmisorBen(String rfcEmisorBen) {
        this.rfcEmisorBen = rfcEmisorBen;
    }

    public String getCtaBeneficiario() {
        return ctaBeneficiario;
    }

    public void setCtaBeneficiario(String ctaBeneficiario) {
        this.ctaBeneficiario = ctaBeneficiario;
    }

    /** Nunca null: lista vacía cuando no hay elementos. */
    public List<PagoDocumentoRelacionado> getDocumentosRelacionados() {
        // Returns the live list; edits through it change this payment.
        return documentosRelacionados;
    }

    public void setDocumentosRelacionados(List<PagoDocumentoRelacionado> documentosRelacionados) {
        // Keeps the given list by reference, so the caller and this object share it.
        this.documentosRelacionados = documentosRelacionados == null ? new ArrayList<>() : documentosRelacionados;
    }

    public void addDocumentosRelacionados(PagoDocumentoRelacionado e) {
        documentosRelacionados.add(e);
    }

    /** Nunca null: lista vacía cuando no hay elementos. */
    public List<PagosImpuestosRetenidos> getImpuestosRetenidos() {
        return impuestosRetenidos;
    }

    public void setImpuestosRetenidos(List<PagosImpuestosRetenidos> impuestosRetenidos) {
        // Same null-to-empty rule as the other list setters.
        this.impuestosRetenidos = impuestosRetenidos == null ? new ArrayList<>() : impuestosRetenidos;
    }

    public void addImpuestosRetenidos(PagosImpuestosRetenidos e) {
        impuestosRetenidos.add(e);
    }

    /** Nunca null: lista vacía cuando no hay elementos. */
    public List<PagosImpuestosTrasladados> getImpuestosTrasladados() {
        return impuestosTrasladados;
    }

    public void setImpuestosTrasladados(List<PagosImpuestosTrasladados> impuestosTrasladados) {
        // Same rule; a non-null list is stored without copying.
        this.impuestosTrasladados = impuestosTrasladados == null ? new ArrayList<>() : impuestosTrasladados;
    }

    public void addImpuestosTrasladados(PagosImpuestosTrasladados e) {
        impuestosTrasladados.add(e);
    }
}
