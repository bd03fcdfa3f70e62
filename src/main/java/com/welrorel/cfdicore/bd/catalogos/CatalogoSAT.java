package com.welrorel.cfdicore.bd.catalogos;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

/**
 * Base de los catálogos del SAT. Los campos de cada catálogo, en el orden en que se declaran, son las columnas de su
 * hoja en el libro del SAT y de su tabla en la base de datos; el primero es la clave.
 */
public abstract class CatalogoSAT {

    /** Los nombres de los campos del catálogo, en el orden en que se declaran. */
    public static List<String> variableNames(Class<? extends CatalogoSAT> c) {
        List<String> nombres = new ArrayList<>();
        for (Field f : campos(c)) {
            nombres.add(f.getName());
        }
        return nombres;
    }

    /** Los valores de los campos del catálogo, en el orden de {@link #variableNames(Class)}. */
    public List<Object> variableValues(CatalogoSAT c) throws IllegalAccessException {
        List<Object> valores = new ArrayList<>();
        for (Field f : campos(c.getClass())) {
            valores.add(f.get(c));
        }
        return valores;
    }

    /** Asigna los valores a los campos por posición, convirtiendo texto, fechas y booleanos al tipo del campo. */
    public void setValues(CatalogoSAT c, List<Object> valores) throws IllegalAccessException {
        List<Field> campos = campos(c.getClass());
        for (int i = 0; i < campos.size() && i < valores.size(); i++) {
            Field f = campos.get(i);
            f.set(c, convertir(valores.get(i), f.getType()));
        }
    }

    private static Object convertir(Object valor, Class<?> tipo) {
        if (valor == null || tipo.isInstance(valor)) {
            return valor;
        }
        String texto = valor.toString().trim();
        if (tipo == String.class) {
            return texto;
        }
        if (texto.isEmpty()) {
            return null;
        }
        if (tipo == Boolean.class) {
            return texto.equalsIgnoreCase("sí") || texto.equalsIgnoreCase("si") || texto.equalsIgnoreCase("true")
                    || texto.equals("1");
        }
        if (tipo == LocalDate.class) {
            return LocalDate.parse(texto.length() > 10 ? texto.substring(0, 10) : texto);
        }
        return valor;
    }

    private static List<Field> campos(Class<?> c) {
        List<Field> campos = new ArrayList<>();
        for (Field f : c.getDeclaredFields()) {
            if (!Modifier.isStatic(f.getModifiers()) && !f.isSynthetic()) {
                f.setAccessible(true);
                campos.add(f);
            }
        }
        return campos;
    }

    /** La clave del catálogo: el valor de su primer campo. */
    protected String clave() {
        try {
            Object v = campos(getClass()).get(0).get(this);
            return v == null ? null : v.toString();
        } catch (IllegalAccessException e) {
            return null;
        }
    }

    @Override
    public boolean equals(Object o) {
        return o != null && o.getClass() == getClass() && Objects.equals(clave(), ((CatalogoSAT) o).clave());
    }

    @Override
    public int hashCode() {
        return Objects.hash(getClass(), clave());
    }
}
