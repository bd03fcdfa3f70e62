package com.welrorel.cfdicore.xml.abstraccion.complemento.pagos;

import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.Element;

import com.welrorel.cfdicore.xml.abstraccion.Nodos;

/** Un complemento de pagos (pago10:Pagos o pago20:Pagos). */
public class CFDiComplementoPagos {

    private final Element e;

    public CFDiComplementoPagos(Element pagos) {
        this.e = pagos;
    }

    /** Los pagos del complemento (lista vacía si no tiene). */
    public List<CFDiComplementoPagosPago> getPagos() {
        List<CFDiComplementoPagosPago> l = new ArrayList<>();
        Nodos.hijos(e, "Pago").forEach(p -> l.add(new CFDiComplementoPagosPago(p)));
        return l;
    }
}
