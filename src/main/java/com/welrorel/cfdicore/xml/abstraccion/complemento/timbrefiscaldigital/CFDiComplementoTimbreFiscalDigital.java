/*
 * Reads the UUID and the stamping time of a TimbreFiscalDigital element through Nodos, with
 * FechaTimbrado parsed into a LocalDateTime. The same attribute names serve both timbre versions.
 */
package com.welrorel.cfdicore.xml.abstraccion.complemento.timbrefiscaldigital;

import java.time.LocalDateTime;

import org.w3c.dom.Element;

import com.welrorel.cfdicore.xml.abstraccion.Nodos;

/** El tfd:TimbreFiscalDigital (1.0 o 1.1). */
public class CFDiComplementoTimbreFiscalDigital {

    private final Element e;

    public CFDiComplementoTimbreFiscalDigital(Element timbre) {
        this.e = timbre;
    }

    public String getUUID() {
        return Nodos.texto(e, "UUID");
    }

    public LocalDateTime getFechaTimbrado() {
        return Nodos.fechaHora(e, "FechaTimbrado");
    }
}
