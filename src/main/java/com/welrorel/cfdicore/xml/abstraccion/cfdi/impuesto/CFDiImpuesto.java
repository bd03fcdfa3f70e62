/*
 * Exposes the comprobante-level cfdi:Impuestos element: both totals as decimals, and the Traslados
 * and Retenciones children as new lists rebuilt from the DOM on each call.
 */
package com.welrorel.cfdicore.xml.abstraccion.cfdi.impuesto;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.Element;

import com.welrorel.cfdicore.xml.abstraccion.Nodos;

/** Los cfdi:Impuestos del comprobante. */
public class CFDiImpuesto {

    private final Element e;

    public CFDiImpuesto(Element impuestos) {
        this.e = impuestos;
    }

    public BigDecimal getTotalImpuestosRetenidos() {
        return Nodos.decimal(e, "TotalImpuestosRetenidos");
    }

    public BigDecimal getTotalImpuestosTrasladados() {
        return Nodos.decimal(e, "TotalImpuestosTrasladados");
    }

    /** Los traslados (lista vacía si no tiene). */
    public List<CFDiImpuestoTraslado> getTrasladados() {
        List<CFDiImpuestoTraslado> l = new ArrayList<>();
        // If Traslados is missing, hijo gives null and hijos(null) gives an empty list, so no null
        // check is needed here.
        Nodos.hijos(Nodos.hijo(e, "Traslados"), "Traslado").forEach(t -> l.add(new CFDiImpuestoTraslado(t)));
        return l;
    }

    /** Las retenciones (lista vacía si no tiene). */
    public List<CFDiImpuestoRetencion> getRetenciones() {
        List<CFDiImpuestoRetencion> l = new ArrayList<>();
        // Each Retencion becomes an object with no data, so only the size of this list carries
        // information.
        Nodos.hijos(Nodos.hijo(e, "Retenciones"), "Retencion").forEach(r -> l.add(new CFDiImpuestoRetencion()));
        return l;
    }
}
