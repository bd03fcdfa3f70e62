/*
 * Reads a payroll complement element. Header attributes are parsed by Nodos into text, LocalDate
 * or BigDecimal. The Receptor, Percepciones, Deducciones and OtrosPagos children are wrapped in
 * their own reader classes on each call. Every wrapper holds a node of the same DOM tree, so
 * nothing is copied or cached, and repeated calls build new wrapper objects. getReceptor depends
 * on getVersion: for "1.1" it hands this element itself to CFDiComplementoNominaReceptor, whose
 * getters then read the worker attributes straight off Nomina.
 */
package com.welrorel.cfdicore.xml.abstraccion.complemento.nomina;

import java.math.BigDecimal;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.Element;

import com.welrorel.cfdicore.xml.abstraccion.Nodos;
import com.welrorel.cfdicore.xml.abstraccion.complemento.nomina.deducciones.CFDiComplementoNominaDeducciones;
import com.welrorel.cfdicore.xml.abstraccion.complemento.nomina.otrospagos.CFDiComplementoNominaOtrosPagos;
import com.welrorel.cfdicore.xml.abstraccion.complemento.nomina.percepciones.CFDiComplementoNominaPercepciones;
import com.welrorel.cfdicore.xml.abstraccion.complemento.nomina.receptor.CFDiComplementoNominaReceptor;

/**
 * Un complemento de nómina (nomina12:Nomina o nómina 1.1). En 1.1 los datos del trabajador están en el propio
 * elemento Nomina, que entonces hace de receptor.
 */
public class CFDiComplementoNomina {

    private final Element e;

    public CFDiComplementoNomina(Element nomina) {
        this.e = nomina;
    }

    public String getVersion() {
        return Nodos.texto(e, "Version");
    }

    public String getTipoNomina() {
        return Nodos.texto(e, "TipoNomina");
    }

    public LocalDate getFechaPago() {
        return Nodos.fecha(e, "FechaPago");
    }

    public LocalDate getFechaInicial() {
        return Nodos.fecha(e, "FechaInicialPago");
    }

    public LocalDate getFechaFinal() {
        return Nodos.fecha(e, "FechaFinalPago");
    }

    public BigDecimal getTotalPercepciones() {
        return Nodos.decimal(e, "TotalPercepciones");
    }

    public BigDecimal getTotalDeducciones() {
        return Nodos.decimal(e, "TotalDeducciones");
    }

    public BigDecimal getTotalOtrosPagos() {
        return Nodos.decimal(e, "TotalOtrosPagos");
    }

    /** El receptor de la nómina (en 1.1 el propio elemento Nomina), o null. */
    public CFDiComplementoNominaReceptor getReceptor() {
        // Version 1.1 has no Receptor child, so the Nomina element stands in for it. Any other
        // Version value, or none at all, looks for the Receptor child. Example: Version="1.2" with
        // no Receptor child gives null.
        Element r = "1.1".equals(getVersion()) ? e : Nodos.hijo(e, "Receptor");
        return r == null ? null : new CFDiComplementoNominaReceptor(r);
    }

    public CFDiComplementoNominaPercepciones getPercepciones() {
        Element p = Nodos.hijo(e, "Percepciones");
        return p == null ? null : new CFDiComplementoNominaPercepciones(p);
    }

    public CFDiComplementoNominaDeducciones getDeducciones() {
        Element d = Nodos.hijo(e, "Deducciones");
        return d == null ? null : new CFDiComplementoNominaDeducciones(d);
    }

    /** Los otros pagos, o null si no tiene el nodo OtrosPagos. */
    public List<CFDiComplementoNominaOtrosPagos> getOtrosPagosList() {
        Element op = Nodos.hijo(e, "OtrosPagos");
        // A null result means the OtrosPagos node is absent, which callers can tell apart from a
        // present node that yields a list.
        if (op == null) return null;
        List<CFDiComplementoNominaOtrosPagos> l = new ArrayList<>();
        // Builds one wrapper for each OtroPago element that Nodos.hijos returns under OtrosPagos.
        Nodos.hijos(op, "OtroPago").forEach(o -> l.add(new CFDiComplementoNominaOtrosPagos(o)));
        return l;
    }
}
