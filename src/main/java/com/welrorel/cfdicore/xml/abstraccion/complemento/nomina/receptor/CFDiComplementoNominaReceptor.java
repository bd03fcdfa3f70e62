/*
 * Reads worker data from whichever element CFDiComplementoNomina.getReceptor chose. The same
 * getters therefore serve a 1.2 Receptor child and a 1.1 Nomina element that carries those
 * attributes itself. Each getter delegates to Nodos at call time: dates become LocalDate, salary
 * figures become BigDecimal, and everything else stays text.
 */
package com.welrorel.cfdicore.xml.abstraccion.complemento.nomina.receptor;

import java.math.BigDecimal;
import java.time.LocalDate;

import org.w3c.dom.Element;

import com.welrorel.cfdicore.xml.abstraccion.Nodos;

/** El receptor (trabajador) de una nómina: nomina12:Receptor, o el elemento Nomina en 1.1. */
public class CFDiComplementoNominaReceptor {

    private final Element e;

    /**
     * The element may be a Nomina element rather than a Receptor; nothing here checks its name or
     * version.
     */
    public CFDiComplementoNominaReceptor(Element receptor) {
        this.e = receptor;
    }

    public String getNumEmpleado() {
        return Nodos.texto(e, "NumEmpleado");
    }

    public String getCurp() {
        return Nodos.texto(e, "Curp");
    }

    public String getNumSeguridadSocial() {
        return Nodos.texto(e, "NumSeguridadSocial");
    }

    public LocalDate getFechaInicioRelLaboral() {
        return Nodos.fecha(e, "FechaInicioRelLaboral");
    }

    public String getTipoContrato() {
        return Nodos.texto(e, "TipoContrato");
    }

    public String getSindicalizado() {
        return Nodos.texto(e, "Sindicalizado");
    }

    public String getTipoJornada() {
        return Nodos.texto(e, "TipoJornada");
    }

    public String getTipoRegimen() {
        return Nodos.texto(e, "TipoRegimen");
    }

    public String getDepartamento() {
        return Nodos.texto(e, "Departamento");
    }

    public String getPuesto() {
        return Nodos.texto(e, "Puesto");
    }

    public String getPeriodicidadPago() {
        return Nodos.texto(e, "PeriodicidadPago");
    }

    public String getBanco() {
        return Nodos.texto(e, "Banco");
    }

    /** 1.2 @CuentaBancaria; 1.1 @CLABE. */
    public String getCuentaBancaria() {
        // Both attribute names are passed to Nodos.texto, so one getter covers both payroll
        // versions without consulting Version.
        return Nodos.texto(e, "CuentaBancaria", "CLABE");
    }

    public BigDecimal getSalarioBaseCotApor() {
        return Nodos.decimal(e, "SalarioBaseCotApor");
    }

    public BigDecimal getSalarioDiarioIntegrado() {
        return Nodos.decimal(e, "SalarioDiarioIntegrado");
    }

    public String getClaveEntFed() {
        return Nodos.texto(e, "ClaveEntFed");
    }
}
