/*
 * Stores one catalog entry as a mutable bean: a code, a description, two Boolean flags and two
 * dates, with a toString label built from the code and description only.
 */
package com.welrorel.cfdicore.bd.catalogos;

import java.time.LocalDate;

/**
 * Catálogo del SAT de usos del CFDI.
 */
public class c_UsoCFDI extends CatalogoSAT {

    private String c_UsoCFDI;
    private String Descripcion;
    /**
     * Fisica and Moral are Boolean wrappers, so each can be null as well as true or false;
     * unboxing a null one into a boolean throws NullPointerException.
     */
    private Boolean Fisica;
    private Boolean Moral;
    private LocalDate FechaInicial;
    private LocalDate FechaFinal;

    public c_UsoCFDI() {
    }

    /**
     * Arguments follow field order, with the two flags between the description and the dates.
     */
    public c_UsoCFDI(String c_UsoCFDI, String Descripcion, Boolean Fisica, Boolean Moral, LocalDate FechaInicial, LocalDate FechaFinal) {
        this.c_UsoCFDI = c_UsoCFDI;
        this.Descripcion = Descripcion;
        this.Fisica = Fisica;
        this.Moral = Moral;
        this.FechaInicial = FechaInicial;
        this.FechaFinal = FechaFinal;
    }

    public String getC_UsoCFDI() {
        return c_UsoCFDI;
    }

    public void setC_UsoCFDI(String c_UsoCFDI) {
        this.c_UsoCFDI = c_UsoCFDI;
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
        // The flags and dates never appear in the label; "X1" with a null description prints just
        // "X1".
        return c_UsoCFDI + (Descripcion == null ? "" : " - " + Descripcion);
    }
}
