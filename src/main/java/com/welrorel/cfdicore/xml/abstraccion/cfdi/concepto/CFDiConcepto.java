/*
 * Wraps one cfdi:Concepto element and reads its tax block from the DOM on each call, so later
 * edits to the element are seen.
 */
package com.welrorel.cfdicore.xml.abstraccion.cfdi.concepto;

import org.w3c.dom.Element;

import com.welrorel.cfdicore.xml.abstraccion.Nodos;
import com.welrorel.cfdicore.xml.abstraccion.cfdi.concepto.Impuestos.CFDiConceptoImpuestos;

/** Un cfdi:Concepto. */
public class CFDiConcepto {

    private final Element e;

    public CFDiConcepto(Element concepto) {
        this.e = concepto;
    }

    /** Los impuestos del concepto, o null si no tiene. */
    public CFDiConceptoImpuestos getImpuestos() {
        // Only the first direct Impuestos child counts.
        Element i = Nodos.hijo(e, "Impuestos");
        return i == null ? null : new CFDiConceptoImpuestos(i);
    }
}
