package com.welrorel.cfdicore.configuracion;

import java.util.ArrayList;
import java.util.List;

/**
 * Datos generales de una sucursal: sus ids (-1 mientras la base de datos no le da uno), su nombre y sus series.
 */
public class ConfiguracionSucursal {

    private int id_Sucursal;
    private int id_Empresa;
    private String nombre;
    private String descripcion;
    private final List<Series> series = new ArrayList<>();

    public ConfiguracionSucursal(int id, int idEmpresa, String nombre, String descripcion) {
        this.id_Sucursal = id;
        this.id_Empresa = idEmpresa;
        this.nombre = nombre;
        this.descripcion = descripcion;
    }

    protected ConfiguracionSucursal() {
    }

    public int getId_Sucursal() {
        return id_Sucursal;
    }

    /** Asigna el id de la sucursal, también a sus series. */
    public void setId_Sucursal(int id_Sucursal) {
        this.id_Sucursal = id_Sucursal;
        series.forEach(s -> s.setId_Sucursal(id_Sucursal));
    }

    public int getId_Empresa() {
        return id_Empresa;
    }

    public void setId_Empresa(int id_Empresa) {
        this.id_Empresa = id_Empresa;
    }

    public String getNombre() {
        return nombre;
    }

    /** Las series de la sucursal; nunca null. */
    public List<Series> getSeries() {
        return series;
    }

    public void addSerie(Series serie) {
        series.add(serie);
    }

    /** Quita la serie con ese texto. */
    public void removeSerie(String serie) {
        series.removeIf(s -> s.getSerie() != null && s.getSerie().equals(serie));
    }

    /** Si la sucursal tiene la serie. */
    public boolean tieneSerie(String serie) {
        return series.stream().anyMatch(s -> s.getSerie() != null && s.getSerie().equals(serie));
    }
}
