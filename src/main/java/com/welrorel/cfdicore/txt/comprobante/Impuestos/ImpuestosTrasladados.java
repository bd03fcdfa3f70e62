/*
 * One tax transfer at comprobante level, kept as plain fields with no validation or arithmetic: a
 * c_Impuesto value, the factor type as free text, the rate or quota, the base and the transferred
 * amount. Instances go into the transfer list of Impuestos.
 */
package com.welrorel.cfdicore.txt.comprobante.Impuestos;

import com.welrorel.cfdicore.bd.catalogos.c_Impuesto;
import java.math.BigDecimal;

/**
 * Un traslado a nivel comprobante.
 */
public class ImpuestosTrasladados {

    private c_Impuesto impuestoTraslado;
    /**
     * Free text with no check against any fixed set of values.
     */
    private String tipoFactor;
    /**
     * Nothing here ties importeTraslado to base times tasaCuota; callers must compute and set each
     * value.
     */
    private BigDecimal tasaCuota;
    private BigDecimal base;
    private BigDecimal importeTraslado;

    public c_Impuesto getImpuestoTraslado() {
        return impuestoTraslado;
    }

    public void setImpuestoTraslado(c_Impuesto impuestoTraslado) {
        this.impuestoTraslado = impuestoTraslado;
    }

    public String getTipoFactor() {
        return tipoFactor;
    }

    public void setTipoFactor(String tipoFactor) {
        this.tipoFactor = tipoFactor;
    }

    public BigDecimal getTasaCuota() {
        return tasaCuota;
    }

    public void setTasaCuota(BigDecimal tasaCuota) {
        this.tasaCuota = tasaCuota;
    }

    public BigDecimal getBase() {
        return base;
    }

    public void setBase(BigDecimal base) {
        this.base = base;
    }

    public BigDecimal getImporteTraslado() {
        return importeTraslado;
    }

    public void setImporteTraslado(BigDecimal importeTraslado) {
        this.importeTraslado = importeTraslado;
    }
}
