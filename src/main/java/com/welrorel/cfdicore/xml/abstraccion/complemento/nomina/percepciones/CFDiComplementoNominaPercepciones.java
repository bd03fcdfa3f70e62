/*
 * Wraps a Percepciones element obtained from CFDiComplementoNomina.getPercepciones. Each getter
 * parses its total attribute into a BigDecimal with Nodos.decimal when called, so the values
 * follow the wrapped DOM element.
 */
package com.welrorel.cfdicore.xml.abstraccion.complemento.nomina.percepciones;

import java.math.BigDecimal;

import org.w3c.dom.Element;

import com.welrorel.cfdicore.xml.abstraccion.Nodos;

/** Las Percepciones de una nómina. */
public class CFDiComplementoNominaPercepciones {

    private final Element e;

    public CFDiComplementoNominaPercepciones(Element percepciones) {
        this.e = percepciones;
    }

    public BigDecimal getTotalGravado() {
        return Nodos.decimal(e, "TotalGravado");
    }

    public BigDecimal getTotalExento() {
        return Nodos.decimal(e, "TotalExento");
    }
}
