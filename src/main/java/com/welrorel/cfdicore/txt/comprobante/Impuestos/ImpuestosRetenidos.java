/*
 * One withholding at comprobante level: a c_Impuesto value and the amount withheld, both set as
 * given with no validation. Instances go into the withholding list of Impuestos.
 */
package com.welrorel.cfdicore.txt.comprobante.Impuestos;

import com.welrorel.cfdicore.bd.catalogos.c_Impuesto;
import java.math.BigDecimal;

/**
 * Una retención a nivel comprobante.
 */
public class ImpuestosRetenidos {

    private c_Impuesto impuestoRetencion;
    /**
     * Null until set; its scale is whatever the caller supplies.
     */
    private BigDecimal importeRetencion;

    public c_Impuesto getImpuestoRetencion() {
        return impuestoRetencion;
    }

    public void setImpuestoRetencion(c_Impuesto impuestoRetencion) {
        this.impuestoRetencion = impuestoRetencion;
    }

    public BigDecimal getImporteRetencion() {
        return importeRetencion;
    }

    public void setImporteRetencion(BigDecimal importeRetencion) {
        this.importeRetencion = importeRetencion;
    }
}
