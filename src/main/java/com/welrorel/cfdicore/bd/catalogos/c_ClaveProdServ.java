/*
 * Holds one row of the product and service key catalog; CatalogoSAT maps its five fields, in
 * declaration order, to the columns of the sheet and of the table, so reordering or renaming a
 * field moves or renames a column.
 */
package com.welrorel.cfdicore.bd.catalogos;

import java.time.LocalDate;

/**
 * Catálogo del SAT de claves de productos y servicios.
 */
public class c_ClaveProdServ extends CatalogoSAT {

    /**
     * The first declared field is the catalog key: equals and hashCode compare only its value, so
     * two rows with the same key and different dates are equal.
     */
    private String c_ClaveProdServ;
    private String Descripcion;
    private String Complemento;
    private LocalDate FechaInicial;
    private LocalDate FechaFinal;

    /**
     * CatalogosFactory builds the catalog through this no-argument constructor, and setValues then
     * fills the fields by position.
     */
    public c_ClaveProdServ() {
    }

    public c_ClaveProdServ(String c_ClaveProdServ, String Descripcion, String Complemento, LocalDate FechaInicial, LocalDate FechaFinal) {
        this.c_ClaveProdServ = c_ClaveProdServ;
        this.Descripcion = Descripcion;
        this.Complemento = Complemento;
        this.FechaInicial = FechaInicial;
        this.FechaFinal = FechaFinal;
    }

    public String getC_ClaveProdServ() {
        return c_ClaveProdServ;
    }

    public void setC_ClaveProdServ(String c_ClaveProdServ) {
        this.c_ClaveProdServ = c_ClaveProdServ;
    }

    public String getDescripcion() {
        return Descripcion;
    }

    public void setDescripcion(String Descripcion) {
        this.Descripcion = Descripcion;
    }

    public String getComplemento() {
        return Complemento;
    }

    public void setComplemento(String Complemento) {
        this.Complemento = Complemento;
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
        return c_ClaveProdServ + (Descripcion == null ? "" : " - " + Descripcion);
    }
}
