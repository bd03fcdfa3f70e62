package com.welrorel.cfdicore.txt;

/**
 * Etiqueta libre (nombre, valor) de un TXT; se copia a la addenda de etiquetas del XML.
 */
public class DatosAdicionales {

    private String nombre;
    private String valor;

    public DatosAdicionales(String nombre, String valor) {
        this.nombre = nombre;
        this.valor = valor;
    }

    public String getNombre() {
        return nombre;
    }

    public void setNombre(String nombre) {
        this.nombre = nombre;
    }

    public String getValor() {
        return valor;
    }

    public void setValor(String valor) {
        this.valor = valor;
    }
}
