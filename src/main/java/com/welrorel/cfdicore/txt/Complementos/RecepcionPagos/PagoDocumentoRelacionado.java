/*
 * Data for one document settled by a payment: amounts before, paid and remaining, plus its own
 * transferred and withheld taxes. EscritorTxt writes it as a DOCREL line under its PAGO line. That
 * line is followed by one DIMPT line per transferred tax and then one DIMPR line per withheld tax.
 */
package com.welrorel.cfdicore.txt.Complementos.RecepcionPagos;

import com.welrorel.cfdicore.bd.catalogos.c_Moneda;
import com.welrorel.cfdicore.bd.catalogos.c_ObjetoImp;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.util.ArrayList;
import java.util.List;

/**
 * Un documento relacionado de un pago (pago20:DoctoRelacionado) con sus impuestos.
 */
public class PagoDocumentoRelacionado {

    private String idDocumento;
    private String serie;
    private String folio;
    /**
     * The writer passes this through TXT.clave instead of writing it directly, as it also does for
     * objetoImp.
     */
    private c_Moneda moneda;
    private BigDecimal tipoCambio;
    /**
     * Instalment number kept as BigInteger, so it has no int range limit.
     */
    private BigInteger numParcialidad;
    /**
     * The three amounts are stored as given; nothing in this class computes or relates them.
     */
    private BigDecimal impSaldoAnt;
    private BigDecimal impPagado;
    private BigDecimal impSaldoInsoluto;
    private c_ObjetoImp objetoImp;
    /**
     * Both tax lists start empty and are never null, because the setters turn null into a new
     * empty list. EscritorTxt relies on this when it iterates them with no null check.
     */
    private List<PagosImpuestosTrasladados> impuestosTrasladados = new ArrayList<>();
    private List<PagosImpuestosRetenidos> impuestosRetenidos = new ArrayList<>();

    public String getIdDocumento() {
        return idDocumento;
    }

    public void setIdDocumento(String idDocumento) {
        this.idDocumento = idDocumento;
    }

    public String getSerie() {
        return serie;
    }

    public void setSerie(String serie) {
        this.serie = serie;
    }

    public String getFolio() {
        return folio;
    }

    public void setFolio(String folio) {
        this.folio = folio;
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

    public BigInteger getNumParcialidad() {
        return numParcialidad;
    }

    public void setNumParcialidad(BigInteger numParcialidad) {
        this.numParcialidad = numParcialidad;
    }

    public BigDecimal getImpSaldoAnt() {
        return impSaldoAnt;
    }

    public void setImpSaldoAnt(BigDecimal impSaldoAnt) {
        this.impSaldoAnt = impSaldoAnt;
    }

    public BigDecimal getImpPagado() {
        return impPagado;
    }

    public void setImpPagado(BigDecimal impPagado) {
        this.impPagado = impPagado;
    }

    public BigDecimal getImpSaldoInsoluto() {
        return impSaldoInsoluto;
    }

    public void setImpSaldoInsoluto(BigDecimal impSaldoInsoluto) {
        this.impSaldoInsoluto = impSaldoInsoluto;
    }

    public c_ObjetoImp getObjetoImp() {
        return objetoImp;
    }

    public void setObjetoImp(c_ObjetoImp objetoImp) {
        this.objetoImp = objetoImp;
    }

    /** Nunca null: lista vacía cuando no hay elementos. */
    public List<PagosImpuestosTrasladados> getImpuestosTrasladados() {
        // Returns the live list; adding to it directly or through addImpuestosTrasladados changes
        // this document.
        return impuestosTrasladados;
    }

    public void setImpuestosTrasladados(List<PagosImpuestosTrasladados> impuestosTrasladados) {
        // A non-null list is stored by reference, not copied, so the caller and this object share
        // it.
        this.impuestosTrasladados = impuestosTrasladados == null ? new ArrayList<>() : impuestosTrasladados;
    }

    public void addImpuestosTrasladados(PagosImpuestosTrasladados e) {
        impuestosTrasladados.add(e);
    }

    /** Nunca null: lista vacía cuando no hay elementos. */
    public List<PagosImpuestosRetenidos> getImpuestosRetenidos() {
        return impuestosRetenidos;
    }

    public void setImpuestosRetenidos(List<PagosImpuestosRetenidos> impuestosRetenidos) {
        // Same rule as the transferred list: null becomes empty, and any other list is kept by
        // reference.
        this.impuestosRetenidos = impuestosRetenidos == null ? new ArrayList<>() : impuestosRetenidos;
    }

    public void addImpuestosRetenidos(PagosImpuestosRetenidos e) {
        impuestosRetenidos.add(e);
    }
}
