/*
 * One catalog entry as a mutable bean: code, description and two dates, with a getter and setter
 * for each and a toString label for display.
 */
package com.welrorel.cfdicore.bd.catalogos;

import java.time.LocalDate;

/**
 * Catálogo del SAT de tipos de relación entre CFDI.
 */
public class c_TipoRelacion extends CatalogoSAT {

    private String c_TipoRelacion;
    private String Descripcion;
    /**
     * Same type as FechaFinal; no check ties the two dates together.
     */
    private LocalDate FechaInicial;
    private LocalDate FechaFinal;

    public c_TipoRelacion() {
    }

    /**
     * Takes the fields in declaration order and keeps the references as given.
     */
    public c_TipoRelacion(String c_TipoRelacion, String Descripcion, LocalDate FechaInicial, LocalDate FechaFinal) {
        this.c_TipoRelacion = c_TipoRelacion;
        this.Descripcion = Descripcion;
        this.FechaInicial = FechaInicial;
        this.FechaFinal = FechaFinal;
    }

    public String getC_TipoRelacion() {
        return c_TipoRelacion;
    }

    public void setC_TipoRelacion(String c_TipoRelacion) {
        this.c_TipoRelacion = c_TipoRelacion;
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
        // Joins code and description with " - " only when a description exists: "X1" plus "Texto"
        // gives "X1 - Texto", and with none just "X1".
        return c_TipoRelacion + (Descripcion == null ? "" : " - " + Descripcion);
    }
}
