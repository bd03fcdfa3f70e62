/*
 * One row of the payment method catalog; its four fields, in declaration order, are the sheet and
 * table columns, and equality goes by the first one only.
 */
package com.welrorel.cfdicore.bd.catalogos;

import java.time.LocalDate;

/**
 * Catálogo del SAT de métodos de pago.
 */
public class c_MetodoPago extends CatalogoSAT {

    /**
     * The key field; its name is also the column name that variableNames reports, so renaming it
     * renames the column.
     */
    private String c_MetodoPago;
    private String Descripcion;
    /**
     * Loaded from text by cutting it to the first ten characters and parsing it as an ISO date; a
     * blank value stays null.
     */
    private LocalDate FechaInicial;
    private LocalDate FechaFinal;

    public c_MetodoPago() {
    }

    public c_MetodoPago(String c_MetodoPago, String Descripcion, LocalDate FechaInicial, LocalDate FechaFinal) {
        this.c_MetodoPago = c_MetodoPago;
        this.Descripcion = Descripcion;
        this.FechaInicial = FechaInicial;
        this.FechaFinal = FechaFinal;
    }

    public String getC_MetodoPago() {
        return c_MetodoPago;
    }

    public void setC_MetodoPago(String c_MetodoPago) {
        this.c_MetodoPago = c_MetodoPago;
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
        return c_MetodoPago + (Descripcion == null ? "" : " - " + Descripcion);
    }
}
