/*
 * Exposes the lowercase address attributes of a receptor's Domicilio element, each getter reading
 * them through Nodos.texto when called. Instances come from CFDiReceptor.getDomicilio, which only
 * builds one when that child is present.
 */
package com.welrorel.cfdicore.xml.abstraccion.cfdi.receptor;

import org.w3c.dom.Element;

import com.welrorel.cfdicore.xml.abstraccion.Nodos;

/** El cfdi:Domicilio del receptor en CFDI 3.0/3.2. */
public class CFDiReceptorDomicilio {

    private final Element e;

    /**
     * Keeps a reference to the element rather than a copy of its values, so later changes to the
     * DOM show up in the getters.
     */
    public CFDiReceptorDomicilio(Element domicilio) {
        this.e = domicilio;
    }

    public String getCalle() {
        return Nodos.texto(e, "calle");
    }

    public String getNoExterior() {
        return Nodos.texto(e, "noExterior");
    }

    public String getNoInterior() {
        return Nodos.texto(e, "noInterior");
    }

    public String getColonia() {
        return Nodos.texto(e, "colonia");
    }

    public String getLocalidad() {
        return Nodos.texto(e, "localidad");
    }

    public String getMunicipio() {
        return Nodos.texto(e, "municipio");
    }

    public String getEstado() {
        return Nodos.texto(e, "estado");
    }

    public String getPais() {
        return Nodos.texto(e, "pais");
    }

    public String getCodigoPostal() {
        return Nodos.texto(e, "codigoPostal");
    }
}
