/*
 * Wraps a cfdi:Receptor DOM element and reads its attributes through Nodos at call time. Nothing
 * is cached, so each getter reflects the element as it is now. getDomicilio wraps the Domicilio
 * child only when Nodos.hijo finds one.
 */
package com.welrorel.cfdicore.xml.abstraccion.cfdi.receptor;

import org.w3c.dom.Element;

import com.welrorel.cfdicore.xml.abstraccion.Nodos;

/** El cfdi:Receptor. */
public class CFDiReceptor {

    private final Element e;

    public CFDiReceptor(Element receptor) {
        this.e = receptor;
    }

    public String getReceptorRfc() {
        return Nodos.texto(e, "Rfc");
    }

    public String getReceptorNombre() {
        return Nodos.texto(e, "Nombre");
    }

    public String getResidenciaFiscal() {
        return Nodos.texto(e, "ResidenciaFiscal");
    }

    /** El cfdi:Domicilio (solo CFDI 3.0/3.2), o null. */
    public CFDiReceptorDomicilio getDomicilio() {
        Element d = Nodos.hijo(e, "Domicilio");
        return d == null ? null : new CFDiReceptorDomicilio(d);
    }
}
