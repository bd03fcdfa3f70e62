/*
 * Exposes a concept-level cfdi:Retencion by reading its attributes on each call; attribute names
 * match case-insensitively, and a missing attribute gives null.
 */
package com.welrorel.cfdicore.xml.abstraccion.cfdi.concepto.Impuestos;

import java.math.BigDecimal;

import org.w3c.dom.Element;

import com.welrorel.cfdicore.xml.abstraccion.Nodos;

/** Una cfdi:Retencion de un concepto. */
public class CFDiConceptoImpuestosRetencion {

    private final Element e;

    public CFDiConceptoImpuestosRetencion(Element retencion) {
        this.e = retencion;
    }

    public BigDecimal getBase() {
        // Null both when Base is absent and when it is not a number, e.g. Base="abc".
        return Nodos.decimal(e, "Base");
    }

    public String getImpuesto() {
        return Nodos.texto(e, "Impuesto");
    }

    public BigDecimal getTasaOCuota() {
        return Nodos.decimal(e, "TasaOCuota");
    }

    public String getTipoFactor() {
        return Nodos.texto(e, "TipoFactor");
    }
}
