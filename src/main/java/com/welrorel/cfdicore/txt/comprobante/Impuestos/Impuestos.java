/*
 * Holds comprobante-level tax data: two BigDecimal totals set on their own, plus one list of
 * transfers and one of withholdings that callers fill one entry at a time through the add methods
 * or replace whole. Nothing here sums the lists into the totals, so keeping totals and lists in
 * step is up to the caller.
 */
package com.welrorel.cfdicore.txt.comprobante.Impuestos;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

/**
 * Impuestos a nivel comprobante: totales y listas de traslados y retenciones.
 */
public class Impuestos {

    private BigDecimal totalImpuestosTrasladados;
    private BigDecimal totalImpuestosRetenidos;
    /**
     * Both lists start as an empty ArrayList, so the getters and add methods work before any
     * setter runs.
     */
    private List<ImpuestosTrasladados> listaTrasladados = new ArrayList<>();
    private List<ImpuestosRetenidos> listaRetenidos = new ArrayList<>();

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
    public List<ImpuestosTrasladados> getListaTrasladados() {
        return listaTrasladados;
    }

    public void setListaTrasladados(List<ImpuestosTrasladados> listaTrasladados) {
        // A null argument is replaced with a fresh empty list, which keeps the getter's promise. A
        // non-null list is stored by reference, so later changes the caller makes to it show up
        // here.
        this.listaTrasladados = listaTrasladados == null ? new ArrayList<>() : listaTrasladados;
    }

    public void addListaTrasladados(ImpuestosTrasladados e) {
        // Appends without checks; null entries and duplicates are kept.
        listaTrasladados.add(e);
    }

    /** Nunca null: lista vacía cuando no hay elementos. */
    public List<ImpuestosRetenidos> getListaRetenidos() {
        return listaRetenidos;
    }

    public void setListaRetenidos(List<ImpuestosRetenidos> listaRetenidos) {
        this.listaRetenidos = listaRetenidos == null ? new ArrayList<>() : listaRetenidos;
    }

    public void addListaRetenidos(ImpuestosRetenidos e) {
        listaRetenidos.add(e);
    }
}
