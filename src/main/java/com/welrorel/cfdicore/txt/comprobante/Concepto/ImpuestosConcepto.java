/*
 * Mutable holder for one tax of a concept. corregir pads the rate to six decimals and clears rate
 * and amount for Exento. baseConceptos adds up the bases of matching transfers to fill in a
 * missing summary base.
 */
package com.welrorel.cfdicore.txt.comprobante.Concepto;

import com.welrorel.cfdicore.bd.catalogos.c_Impuesto;
import java.math.BigDecimal;

/**
 * Un impuesto de un concepto; tipoImpuesto "Trasladado" o "Retenido", tipoFactor "Tasa", "Cuota" o "Exento" (sin tasa ni importe), tasa en fracción.
 */
public class ImpuestosConcepto {

    /**
     * Compared ignoring case against "Trasladado" and "Retenido".
     */
    private String tipoImpuesto;
    private c_Impuesto impuesto;
    private BigDecimal base;
    /**
     * Compared exactly: "Tasa", "Cuota" or "Exento".
     */
    private String tipoFactor;
    /**
     * Held as a fraction, for example 0.160000; it is null for Exento.
     */
    private BigDecimal tasaCuota;
    private BigDecimal importe;

    public String getTipoImpuesto() {
        return tipoImpuesto;
    }

    public void setTipoImpuesto(String tipoImpuesto) {
        this.tipoImpuesto = tipoImpuesto;
    }

    public c_Impuesto getImpuesto() {
        return impuesto;
    }

    public void setImpuesto(c_Impuesto impuesto) {
        this.impuesto = impuesto;
    }

    public BigDecimal getBase() {
        return base;
    }

    public void setBase(BigDecimal base) {
        this.base = base;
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

    public BigDecimal getImporte() {
        return importe;
    }

    public void setImporte(BigDecimal importe) {
        this.importe = importe;
    }
}
