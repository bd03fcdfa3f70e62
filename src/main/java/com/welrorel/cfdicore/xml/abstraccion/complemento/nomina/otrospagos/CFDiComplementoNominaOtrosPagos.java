/*
 * Wraps one OtroPago element built by CFDiComplementoNomina.getOtrosPagosList and reads its
 * Importe as a BigDecimal through Nodos when called.
 */
package com.welrorel.cfdicore.xml.abstraccion.complemento.nomina.otrospagos;

import java.math.BigDecimal;

import org.w3c.dom.Element;

import com.welrorel.cfdicore.xml.abstraccion.Nodos;

/** Un nomina12:OtroPago. */
public class CFDiComplementoNominaOtrosPagos {

    private final Element e;

    public CFDiComplementoNominaOtrosPagos(Element otroPago) {
        this.e = otroPago;
    }

    public BigDecimal getImporte() {
        return Nodos.decimal(e, "Importe");
    }
}
