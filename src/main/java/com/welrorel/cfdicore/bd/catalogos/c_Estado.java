/*
 * One row of the state catalog, with three text fields mapped by position to the sheet and table
 * columns and no validity dates.
 */
package com.welrorel.cfdicore.bd.catalogos;

/**
 * Catálogo del SAT de estados.
 */
public class c_Estado extends CatalogoSAT {

    /**
     * Only this key takes part in equals and hashCode, so states with the same code and a
     * different c_Pais compare equal.
     */
    private String c_Estado;
    private String c_Pais;
    private String NombreEstado;

    public c_Estado() {
    }

    public c_Estado(String c_Estado, String c_Pais, String NombreEstado) {
        this.c_Estado = c_Estado;
        this.c_Pais = c_Pais;
        this.NombreEstado = NombreEstado;
    }

    public String getC_Estado() {
        return c_Estado;
    }

    public void setC_Estado(String c_Estado) {
        this.c_Estado = c_Estado;
    }

    public String getC_Pais() {
        return c_Pais;
    }

    public void setC_Pais(String c_Pais) {
        this.c_Pais = c_Pais;
    }

    public String getNombreEstado() {
        return NombreEstado;
    }

    public void setNombreEstado(String NombreEstado) {
        this.NombreEstado = NombreEstado;
    }

    @Override
    public String toString() {
        return c_Estado + (NombreEstado == null ? "" : " - " + NombreEstado);
    }
}
