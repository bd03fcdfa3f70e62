package com.welrorel.cfdicore.xml.abstraccion.cfdi.concepto.Impuestos;

import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.Element;

import com.welrorel.cfdicore.xml.abstraccion.Nodos;

/** Los cfdi:Impuestos de un concepto. */
public class CFDiConceptoImpuestos {

    private final Element e;

    public CFDiConceptoImpuestos(Element impuestos) {
        this.e = impuestos;
    }

    /** Las retenciones del concepto (lista vacía si no tiene). */
    public List<CFDiConceptoImpuestosRetencion> getRetenciones() {
        List<CFDiConceptoImpuestosRetencion> l = new ArrayList<>();
        Nodos.hijos(Nodos.hijo(e, "Retenciones"), "Retencion").forEach(r -> l.add(new CFDiConceptoImpuestosRetencion(r)));
        return l;
    }
}
