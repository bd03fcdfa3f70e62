/*
 * One transferred tax of a payment, at either level. EscritorTxt writes it with tag DIMPT under a
 * document or PIMPT under the payment, using the field names impuesto, tipoFactor, tasaCuota, base
 * and importe.
 */
package com.welrorel.cfdicore.txt.Complementos.RecepcionPagos;

import com.welrorel.cfdicore.bd.catalogos.c_Impuesto;
import java.math.BigDecimal;

/**
 * Un traslado de pagos, a nivel documento (TrasladoDR) o pago (TrasladoP).
 */
public class PagosImpuestosTrasladados {

    private BigDecimal base;
    /**
     * Passed through TXT.clave before it reaches the TXT line.
     */
    private c_Impuesto impuestoTraslado;
    private String tipoFactor;
    private BigDecimal tasaCuota;
    /**
     * Written as importe; nothing here derives it from base and tasaCuota.
     */
    private BigDecimal importeTraslado;

    public BigDecimal getBase() {
        return base;
    }

    public void setBase(BigDecimal base) {
        this.base = base;
    }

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

    public BigDecimal getImporteTraslado() {
        return importeTraslado;
    }

    public void setImporteTraslado(BigDecimal importeTraslado) {
        this.importeTraslado = importeTraslado;
    }
}
