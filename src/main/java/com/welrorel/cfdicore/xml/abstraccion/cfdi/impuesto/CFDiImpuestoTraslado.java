/*
 * Exposes one comprobante-level cfdi:Traslado, reading each attribute from the DOM per call; a
 * missing or non-numeric decimal attribute yields null.
 */
package com.welrorel.cfdicore.xml.abstraccion.cfdi.impuesto;

import java.math.BigDecimal;

import org.w3c.dom.Element;

import com.welrorel.cfdicore.xml.abstraccion.Nodos;

/** Un cfdi:Traslado del comprobante (3.2: @impuesto y @tasa en porcentaje). */
public class CFDiImpuestoTraslado {

    private final Element e;

    public CFDiImpuestoTraslado(Element traslado) {
        this.e = traslado;
    }

    public BigDecimal getBase() {
        return Nodos.decimal(e, "Base");
    }

    public BigDecimal getImporte() {
        return Nodos.decimal(e, "Importe");
    }

    public String getImpuesto() {
        return Nodos.texto(e, "Impuesto");
    }

    public BigDecimal getTasaOCuota() {
        // TasaOCuota is tried before the 3.2 tasa and parsed as written, so a 3.2 percentage like
        // 16 stays 16, not 0.16.
        return Nodos.decimal(e, "TasaOCuota", "tasa");
    }

    public String getTipoFactor() {
        return Nodos.texto(e, "TipoFactor");
    }
}
