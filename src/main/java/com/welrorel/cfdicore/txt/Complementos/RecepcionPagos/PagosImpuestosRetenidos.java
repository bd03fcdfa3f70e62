/*
 * One withheld tax of a payment. The same class serves both levels: EscritorTxt picks the tag
 * (DIMPR under a document, PIMPR for the payment) and writes the same five fields, impuesto,
 * tipoFactor, tasaCuota, base and importe.
 */
package com.welrorel.cfdicore.txt.Complementos.RecepcionPagos;

import com.welrorel.cfdicore.bd.catalogos.c_Impuesto;
import java.math.BigDecimal;

/**
 * Una retención de pagos, a nivel documento (RetencionDR) o pago (RetencionP).
 */
public class PagosImpuestosRetenidos {

    private BigDecimal base;
    /**
     * Passed through TXT.clave by the writer and written under the field name impuesto.
     */
    private c_Impuesto impuestoRetenido;
    private String tipoFactor;
    private BigDecimal tasaCuota;
    /**
     * Written under the field name importe, the same name the transferred class uses.
     */
    private BigDecimal importeRetenido;

    public BigDecimal getBase() {
        return base;
    }

    public void setBase(BigDecimal base) {
        this.base = base;
    }

    public c_Impuesto getImpuestoRetenido() {
        return impuestoRetenido;
    }

    public void setImpuestoRetenido(c_Impuesto impuestoRetenido) {
        this.impuestoRetenido = impuestoRetenido;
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

    public BigDecimal getImporteRetenido() {
        return importeRetenido;
    }

    public void setImporteRetenido(BigDecimal importeRetenido) {
        this.importeRetenido = importeRetenido;
    }
}
