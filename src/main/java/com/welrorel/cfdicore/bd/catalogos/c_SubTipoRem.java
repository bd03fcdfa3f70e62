/*
 * Represents one catalog entry as a mutable bean of code, description and two dates, built at once
 * by the four-argument constructor or empty and then filled by setters, with toString giving its
 * display label.
 */
package com.welrorel.cfdicore.bd.catalogos;

import java.time.LocalDate;

/**
 * Catálogo del SAT de subtipos de remolque (Carta Porte).
 */
public class c_SubTipoRem extends CatalogoSAT {

    private String c_SubTipoRem;
    private String Descripcion;
    /**
     * The two dates are stored as passed; nothing here compares them with each other or with
     * today.
     */
    private LocalDate FechaInicial;
    private LocalDate FechaFinal;

    public c_SubTipoRem() {
    }

    public c_SubTipoRem(String c_SubTipoRem, String Descripcion, LocalDate FechaInicial, LocalDate FechaFinal) {
        this.c_SubTipoRem = c_SubTipoRem;
        this.Descripcion = Descripcion;
        this.FechaInicial = FechaInicial;
        this.FechaFinal = FechaFinal;
    }

    public String getC_SubTipoRem() {
        return c_SubTipoRem;
    }

    public void setC_SubTipoRem(String c_SubTipoRem) {
        this.c_SubTipoRem = c_SubTipoRem;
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
        // Appends " - " and the description only when it is not null: "A1" with "Caja" gives "A1 -
        // Caja", and with null gives "A1".
        return c_SubTipoRem + (Descripcion == null ? "" : " - " + Descripcion);
    }
}
