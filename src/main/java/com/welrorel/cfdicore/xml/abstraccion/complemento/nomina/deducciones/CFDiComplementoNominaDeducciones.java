/*
 * Wraps a Deducciones element and derives its other-deductions total, falling back from the 1.2
 * attribute to the 1.1 pair.
 */
package com.welrorel.cfdicore.xml.abstraccion.complemento.nomina.deducciones;

import java.math.BigDecimal;

import org.w3c.dom.Element;

import com.welrorel.cfdicore.xml.abstraccion.Nodos;

/** Las Deducciones de una nómina. */
public class CFDiComplementoNominaDeducciones {

    private final Element e;

    public CFDiComplementoNominaDeducciones(Element deducciones) {
        this.e = deducciones;
    }

    /** 1.2 @TotalOtrasDeducciones; en 1.1 (sin ese atributo) la suma de @TotalGravado y @TotalExento. */
    public BigDecimal getTotalOtrasDeducciones() {
        BigDecimal t = Nodos.decimal(e, "TotalOtrasDeducciones");
        if (t != null) return t;
        BigDecimal g = Nodos.decimal(e, "TotalGravado"), x = Nodos.decimal(e, "TotalExento");
        // The result is null only when both attributes are missing; a single missing one counts as
        // zero. Example: TotalGravado 100.50 with no TotalExento gives 100.50, and 100.50 with 20
        // gives 120.50.
        if (g == null && x == null) return null;
        return (g == null ? BigDecimal.ZERO : g).add(x == null ? BigDecimal.ZERO : x);
    }
}
