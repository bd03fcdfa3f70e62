/*
 * One row of the unit key catalog; its five fields, in declaration order, are the sheet and table
 * columns, and the first is the key used by equals and hashCode.
 */
package com.welrorel.cfdicore.bd.catalogos;

import java.time.LocalDate;

/**
 * Catálogo del SAT de claves de unidad.
 */
public class c_ClaveUnidad extends CatalogoSAT {

    private String c_ClaveUnidad;
    private String Nombre;
    private String Descripcion;
    /**
     * When loaded through setValues, a date text longer than ten characters is cut to its first
     * ten before LocalDate.parse, so "2022-01-01 00:00" becomes 2022-01-01; a blank cell gives
     * null.
     */
    private LocalDate FechaInicial;
    private LocalDate FechaFinal;

    public c_ClaveUnidad() {
    }

    public c_ClaveUnidad(String c_ClaveUnidad, String Nombre, String Descripcion, LocalDate FechaInicial, LocalDate FechaFinal) {
        this.c_ClaveUnidad = c_ClaveUnidad;
        this.Nombre = Nombre;
        this.Descripcion = Descripcion;
        this.FechaInicial = FechaInicial;
        this.FechaFinal = FechaFinal;
    }

    public String getC_ClaveUnidad() {
        return c_ClaveUnidad;
    }

    public void setC_ClaveUnidad(String c_ClaveUnidad) {
        this.c_ClaveUnidad = c_ClaveUnidad;
    }

    public String getNombre() {
        return Nombre;
    }

    public void setNombre(String Nombre) {
        this.Nombre = Nombre;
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
        // Shows Nombre, not Descripcion, after the key; a row with no Nombre shows the key alone.
        return c_ClaveUnidad + (Nombre == null ? "" : " - " + Nombre);
    }
}
