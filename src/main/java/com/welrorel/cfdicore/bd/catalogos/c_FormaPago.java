/*
 * One row of the payment form catalog; its four fields, in declaration order, are the columns read
 * from the sheet and written to the table, and the first is the key.
 */
package com.welrorel.cfdicore.bd.catalogos;

import java.time.LocalDate;

/**
 * Catálogo del SAT de formas de pago.
 */
public class c_FormaPago extends CatalogoSAT {

    /**
     * Filled through setValues as trimmed text even when the sheet cell holds another type, since
     * any non-String value is turned into text with toString.
     */
    private String c_FormaPago;
    private String Descripcion;
    private LocalDate FechaInicial;
    private LocalDate FechaFinal;

    public c_FormaPago() {
    }

    /**
     * Builds a complete row in column order; the no-argument constructor is the one
     * CatalogosFactory uses.
     */
    public c_FormaPago(String c_FormaPago, String Descripcion, LocalDate FechaInicial, LocalDate FechaFinal) {
        this.c_FormaPago = c_FormaPago;
        this.Descripcion = Descripcion;
        this.FechaInicial = FechaInicial;
        this.FechaFinal = FechaFinal;
    }

    public String getC_FormaPago() {
        return c_FormaPago;
    }

    public void setC_FormaPago(String c_FormaPago) {
        this.c_FormaPago = c_FormaPago;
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
        return c_FormaPago + (Descripcion == null ? "" : " - " + Descripcion);
    }
}
