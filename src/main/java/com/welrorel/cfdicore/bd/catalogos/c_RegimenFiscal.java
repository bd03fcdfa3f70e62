/*
 * One row of the tax regime catalog; its six fields map by position to the sheet and table
 * columns, with the first as the key and two Boolean flags between the description and the dates.
 */
package com.welrorel.cfdicore.bd.catalogos;

import java.time.LocalDate;

/**
 * Catálogo del SAT de regímenes fiscales.
 */
public class c_RegimenFiscal extends CatalogoSAT {

    private String c_RegimenFiscal;
    private String Descripcion;
    /**
     * setValues sets this to true only for "Sí", "si", "true" or "1", ignoring case and
     * surrounding spaces; other non-blank text gives false and a blank cell gives null.
     */
    private Boolean Fisica;
    private Boolean Moral;
    /**
     * The two dates are parsed from their first ten characters; because setValues fills by
     * position, inserting a field before them would shift each later column by one.
     */
    private LocalDate FechaInicial;
    private LocalDate FechaFinal;

    public c_RegimenFiscal() {
    }

    public c_RegimenFiscal(String c_RegimenFiscal, String Descripcion, Boolean Fisica, Boolean Moral, LocalDate FechaInicial, LocalDate FechaFinal) {
        this.c_RegimenFiscal = c_RegimenFiscal;
        this.Descripcion = Descripcion;
        this.Fisica = Fisica;
        this.Moral = Moral;
        this.FechaInicial = FechaInicial;
        this.FechaFinal = FechaFinal;
    }

    public String getC_RegimenFiscal() {
        return c_RegimenFiscal;
    }

    public void setC_RegimenFiscal(String c_RegimenFiscal) {
        this.c_RegimenFiscal = c_RegimenFiscal;
    }

    public String getDescripcion() {
        return Descripcion;
    }

    public void setDescripcion(String Descripcion) {
        this.Descripcion = Descripcion;
    }

    public Boolean getFisica() {
        return Fisica;
    }

    public void setFisica(Boolean Fisica) {
        this.Fisica = Fisica;
    }

    public Boolean getMoral() {
        return Moral;
    }

    public void setMoral(Boolean Moral) {
        this.Moral = Moral;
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
        return c_RegimenFiscal + (Descripcion == null ? "" : " - " + Descripcion);
    }
}
