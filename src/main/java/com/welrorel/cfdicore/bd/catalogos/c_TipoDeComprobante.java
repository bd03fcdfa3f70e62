/*
 * Stores one catalog entry as a mutable bean with a code, its description and two dates; the
 * no-argument constructor leaves all four null for setters to fill, and toString builds the label
 * shown for the entry.
 */
package com.welrorel.cfdicore.bd.catalogos;

import java.time.LocalDate;

/**
 * Catálogo del SAT de tipos de comprobante.
 */
public class c_TipoDeComprobante extends CatalogoSAT {

    private String c_TipoDeComprobante;
    private String Descripcion;
    /**
     * LocalDate values carry the day only; the constructor and setters store them with no range or
     * order check.
     */
    private LocalDate FechaInicial;
    private LocalDate FechaFinal;

    public c_TipoDeComprobante() {
    }

    public c_TipoDeComprobante(String c_TipoDeComprobante, String Descripcion, LocalDate FechaInicial, LocalDate FechaFinal) {
        this.c_TipoDeComprobante = c_TipoDeComprobante;
        this.Descripcion = Descripcion;
        this.FechaInicial = FechaInicial;
        this.FechaFinal = FechaFinal;
    }

    public String getC_TipoDeComprobante() {
        return c_TipoDeComprobante;
    }

    public void setC_TipoDeComprobante(String c_TipoDeComprobante) {
        this.c_TipoDeComprobante = c_TipoDeComprobante;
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
        // A null description drops the separator, so code "X" alone prints as "X"; a null code
        // prints as "null" through string concatenation.
        return c_TipoDeComprobante + (Descripcion == null ? "" : " - " + Descripcion);
    }
}
