/*
 * One row of the currency catalog; its five fields map by position to the sheet and table columns,
 * and the first is the key used by equals and hashCode.
 */
package com.welrorel.cfdicore.bd.catalogos;

import java.time.LocalDate;

/**
 * Catálogo del SAT de monedas.
 */
public class c_Moneda extends CatalogoSAT {

    private String c_Moneda;
    private String Descripcion;
    /**
     * Declared as String, so setValues stores it as trimmed text rather than as a number; any
     * non-String cell value passes through toString first.
     */
    private String Decimales;
    private LocalDate FechaInicial;
    private LocalDate FechaFinal;

    public c_Moneda() {
    }

    /**
     * Arguments follow the column order; CatalogosFactory instead uses the no-argument
     * constructor, and setValues fills the fields by position.
     */
    public c_Moneda(String c_Moneda, String Descripcion, String Decimales, LocalDate FechaInicial, LocalDate FechaFinal) {
        this.c_Moneda = c_Moneda;
        this.Descripcion = Descripcion;
        this.Decimales = Decimales;
        this.FechaInicial = FechaInicial;
        this.FechaFinal = FechaFinal;
    }

    public String getC_Moneda() {
        return c_Moneda;
    }

    public void setC_Moneda(String c_Moneda) {
        this.c_Moneda = c_Moneda;
    }

    public String getDescripcion() {
        return Descripcion;
    }

    public void setDescripcion(String Descripcion) {
        this.Descripcion = Descripcion;
    }

    public String getDecimales() {
        return Decimales;
    }

    public void setDecimales(String Decimales) {
        this.Decimales = Decimales;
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
        return c_Moneda + (Descripcion == null ? "" : " - " + Descripcion);
    }
}
