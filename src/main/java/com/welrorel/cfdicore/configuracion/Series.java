package com.welrorel.cfdicore.configuracion;

/**
 * Una serie de comprobantes de una sucursal. Las series nuevas llevan id -1 hasta que la base de datos les da uno.
 */
public class Series {

    private int id_Serie;
    private int id_Sucursal;
    private String serie;

    public Series(int id, int idSucursal, String serie) {
        this.id_Serie = id;
        this.id_Sucursal = idSucursal;
        this.serie = serie;
    }

    private Series() {
    }

    public int getId_Serie() {
        return id_Serie;
    }

    public void setId_Serie(int id_Serie) {
        this.id_Serie = id_Serie;
    }

    public int getId_Sucursal() {
        return id_Sucursal;
    }

    public void setId_Sucursal(int id_Sucursal) {
        this.id_Sucursal = id_Sucursal;
    }

    public String getSerie() {
        return serie;
    }

    /** El texto de la serie, que es lo que muestran los combos. */
    @Override
    public String toString() {
        return serie;
    }
}
