/*
 * Holds the two totals and the detail lines of the local-taxes complement. EscritorTxt emits an
 * IMPLOC line with both totals, followed by one IMPLOCD line per detail in list order.
 */
package com.welrorel.cfdicore.txt.Complementos.ImpuestosLocales;

import com.welrorel.cfdicore.txt.Complementos.Complementos;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

/**
 * Complemento de impuestos locales (implocal 1.0): totales y líneas.
 */
public class TotalImpuestosLocales implements Complementos {

    private BigDecimal totalImpuestosTrasladados;
    private BigDecimal totalImpuestosRetenidos;
    /**
     * Starts empty so add works without a prior set; EscritorTxt iterates this list without a null
     * check.
     */
    private List<ImpuestosLocales> impuestosLocales = new ArrayList<>();

    public BigDecimal getTotalImpuestosTrasladados() {
        return totalImpuestosTrasladados;
    }

    public void setTotalImpuestosTrasladados(BigDecimal totalImpuestosTrasladados) {
        this.totalImpuestosTrasladados = totalImpuestosTrasladados;
    }

    public BigDecimal getTotalImpuestosRetenidos() {
        return totalImpuestosRetenidos;
    }

    public void setTotalImpuestosRetenidos(BigDecimal totalImpuestosRetenidos) {
        this.totalImpuestosRetenidos = totalImpuestosRetenidos;
    }

    /** Nunca null: lista vacía cuando no hay elementos. */
    public List<ImpuestosLocales> getImpuestosLocales() {
        // Returns the live list, not a copy: changes made through it change this object.
        return impuestosLocales;
    }

    public void setImpuestosLocales(List<ImpuestosLocales> impuestosLocales) {
        // The given list is stored by reference, so later add calls also append to the caller's
        // list.
        this.impuestosLocales = impuestosLocales == null ? new ArrayList<>() : impuestosLocales;
    }

    public void addImpuestosLocales(ImpuestosLocales e) {
        impuestosLocales.add(e);
    }
}
