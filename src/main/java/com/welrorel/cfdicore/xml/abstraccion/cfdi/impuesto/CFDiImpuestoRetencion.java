package com.welrorel.cfdicore.xml.abstraccion.cfdi.impuesto;

import org.w3c.dom.Element;

/** Una cfdi:Retencion del comprobante (el proyecto solo pregunta si hay retenciones). */
public class CFDiImpuestoRetencion {

    private final Element e;

    public CFDiImpuestoRetencion(Element retencion) {
        this.e = retencion;
    }
}
