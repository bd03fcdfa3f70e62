/*
 * Totals of the payments complement, all optional and stored without any computation. They cover
 * withheld totals per tax, transferred base and tax pairs per IVA group, the exempt base, and the
 * total amount of payments. EscritorTxt writes them on one PTOT line, each under a key equal to
 * the Java field name, and only when PagosPadre holds this object.
 */
package com.welrorel.cfdicore.txt.Complementos.RecepcionPagos;

import java.math.BigDecimal;

/**
 * Totales del complemento de pagos (pago20:Totales); cada total es opcional.
 */
public class RecepcionPagosTotales {

    /**
     * Withheld totals, one per tax; none is summed from the payments here.
     */
    private BigDecimal totalRetencionesIVA;
    private BigDecimal totalRetencionesISR;
    private BigDecimal totalRetencionesIEPS;
    /**
     * Base and tax amount come in pairs for the IVA16, IVA8 and IVA0 groups, and the writer keeps
     * that base-then-tax order.
     */
    private BigDecimal totalTrasladosBaseIVA16;
    private BigDecimal totalTrasladosImpuestoIVA16;
    private BigDecimal totalTrasladosBaseIVA8;
    private BigDecimal totalTrasladosImpuestoIVA8;
    private BigDecimal totalTrasladosBaseIVA0;
    private BigDecimal totalTrasladosImpuestoIVA0;
    /**
     * The exempt group has a base only, with no matching tax field.
     */
    private BigDecimal totalTrasladosBaseIVAExento;
    /**
     * Written last on the PTOT line.
     */
    private BigDecimal montoTotalPagos;

    public BigDecimal getTotalRetencionesIVA() {
        return totalRetencionesIVA;
    }

    public void setTotalRetencionesIVA(BigDecimal totalRetencionesIVA) {
        this.totalRetencionesIVA = totalRetencionesIVA;
    }

    public BigDecimal getTotalRetencionesISR() {
        return totalRetencionesISR;
    }

    public void setTotalRetencionesISR(BigDecimal totalRetencionesISR) {
        this.totalRetencionesISR = totalRetencionesISR;
    }

    public BigDecimal getTotalRetencionesIEPS() {
        return totalRetencionesIEPS;
    }

    public void setTotalRetencionesIEPS(BigDecimal totalRetencionesIEPS) {
        this.totalRetencionesIEPS = totalRetencionesIEPS;
    }

    public BigDecimal getTotalTrasladosBaseIVA16() {
        return totalTrasladosBaseIVA16;
    }

    public void setTotalTrasladosBaseIVA16(BigDecimal totalTrasladosBaseIVA16) {
        this.totalTrasladosBaseIVA16 = totalTrasladosBaseIVA16;
    }

    public BigDecimal getTotalTrasladosImpuestoIVA16() {
        return totalTrasladosImpuestoIVA16;
    }

    public void setTotalTrasladosImpuestoIVA16(BigDecimal totalTrasladosImpuestoIVA16) {
        this.totalTrasladosImpuestoIVA16 = totalTrasladosImpuestoIVA16;
    }

    public BigDecimal getTotalTrasladosBaseIVA8() {
        return totalTrasladosBaseIVA8;
    }

    public void setTotalTrasladosBaseIVA8(BigDecimal totalTrasladosBaseIVA8) {
        this.totalTrasladosBaseIVA8 = totalTrasladosBaseIVA8;
    }

    public BigDecimal getTotalTrasladosImpuestoIVA8() {
        return totalTrasladosImpuestoIVA8;
    }

    public void setTotalTrasladosImpuestoIVA8(BigDecimal totalTrasladosImpuestoIVA8) {
        this.totalTrasladosImpuestoIVA8 = totalTrasladosImpuestoIVA8;
    }

    public BigDecimal getTotalTrasladosBaseIVA0() {
        return totalTrasladosBaseIVA0;
    }

    public void setTotalTrasladosBaseIVA0(BigDecimal totalTrasladosBaseIVA0) {
        this.totalTrasladosBaseIVA0 = totalTrasladosBaseIVA0;
    }

    public BigDecimal getTotalTrasladosImpuestoIVA0() {
        return totalTrasladosImpuestoIVA0;
    }

    public void setTotalTrasladosImpuestoIVA0(BigDecimal totalTrasladosImpuestoIVA0) {
        this.totalTrasladosImpuestoIVA0 = totalTrasladosImpuestoIVA0;
    }

    public BigDecimal getTotalTrasladosBaseIVAExento() {
        return totalTrasladosBaseIVAExento;
    }

    public void setTotalTrasladosBaseIVAExento(BigDecimal totalTrasladosBaseIVAExento) {
        this.totalTrasladosBaseIVAExento = totalTrasladosBaseIVAExento;
    }

    /**
     * Set independently of the payments' monto values; nothing here checks that they match.
     */
    public BigDecimal getMontoTotalPagos() {
        return montoTotalPagos;
    }

    public void setMontoTotalPagos(BigDecimal montoTotalPagos) {
        this.montoTotalPagos = montoTotalPagos;
    }
}
