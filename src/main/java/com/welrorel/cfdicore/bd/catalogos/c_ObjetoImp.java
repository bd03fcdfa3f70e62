/*
 * One row of the tax object catalog; its four fields, in declaration order, are the columns of its
 * sheet and table, and the first is the key.
 */
package com.welrorel.cfdicore.bd.catalogos;

import java.time.LocalDate;

/**
 * Catálogo del SAT de objetos de impuesto.
 */
public class c_ObjetoImp extends CatalogoSAT {

    /**
     * Two instances are equal when this value matches, whatever their Descripcion or dates, so a
     * hash set holds at most one row per key.
     */
    private String c_ObjetoImp;
    private String Descripcion;
    private LocalDate FechaInicial;
    private LocalDate FechaFinal;

    public c_ObjetoImp() {
    }

    public c_ObjetoImp(String c_ObjetoImp, String Descripcion, LocalDate FechaInicial, LocalDate FechaFinal) {
        this.c_ObjetoImp = c_ObjetoImp;
        this.Descripcion = Descripcion;
        this.FechaInicial = FechaInicial;
        this.FechaFinal = FechaFinal;
    }

    public String getC_ObjetoImp() {
        return c_ObjetoImp;
    }

    public void setC_ObjetoImp(String c_ObjetoImp) {
        this.c_ObjetoImp = c_ObjetoImp;
    }

    public String getDescripcion() {
        return Descripcion;
    }

    public void setDescripcion(String Descripcion) {
        this.Descripcion = Descripcion;
    }

    public LocalDate getFechaInicial() {
        return FechaInicial;
    }

    public void setFechaInicial(LocalDate FechaInicial) {
        this.FechaInicial = FechaInicial;
    }

    public LocalDate getFechaFinal() {
        return FechaFinal;
    }

    public void setFechaFinal(LocalDate FechaFinal) {
        this.FechaFinal = FechaFinal;
    }

    @Override
    public String toString() {
        // Shows the key and, when present, " - " and the description.
        return c_ObjetoImp + (Descripcion == null ? "" : " - " + Descripcion);
    }
}
