/*
 * Root of the payments complement: optional totals plus the list of payments. EscritorTxt writes a
 * bare PAGOS marker line, then a PTOT line only when the totals are set, then each payment with
 * its documents.
 */
package com.welrorel.cfdicore.txt.Complementos.RecepcionPagos;

import com.welrorel.cfdicore.txt.Complementos.Complementos;
import java.util.ArrayList;
import java.util.List;

/**
 * Complemento de recepción de pagos 2.0: los pagos y sus totales.
 */
public class PagosPadre implements Complementos {

    private RecepcionPagosTotales recepcionPagosTotales;
    private List<RecepcionPagos> pagos = new ArrayList<>();

    public RecepcionPagosTotales getRecepcionPagosTotales() {
        return recepcionPagosTotales;
    }

    public void setRecepcionPagosTotales(RecepcionPagosTotales recepcionPagosTotales) {
        this.recepcionPagosTotales = recepcionPagosTotales;
    }

    /** Nunca null: lista vacía cuando no hay elementos. */
    public List<RecepcionPagos> getPagos() {
        return pagos;
    }

    public void setPagos(List<RecepcionPagos> pagos) {
        // Null becomes a new empty list, which keeps the writer's unchecked loop over getPagos
        // working.
        this.pagos = pagos == null ? new ArrayList<>() : pagos;
    }

    public void addPagos(RecepcionPagos e) {
        pagos.add(e);
    }
}
