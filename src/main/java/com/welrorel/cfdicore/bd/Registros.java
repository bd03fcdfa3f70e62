package com.welrorel.cfdicore.bd;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import org.sql2o.Connection;
import org.sql2o.Query;

/**
 * Inserta y actualiza filas de bd.tablas: las columnas son los campos de la clase, con el mismo nombre, y los valores
 * van como parámetros de sql2o.
 */
final class Registros {

    private Registros() {
    }

    /** Inserta todas las columnas menos {@code id}; devuelve la llave generada, o 0 si {@code id} es null. */
    static int insertar(Connection con, String tabla, Object fila, String id) throws IllegalAccessException {
        List<String> cols = columnas(fila.getClass(), id);
        String sql = "INSERT INTO " + tabla + " (" + String.join(", ", cols) + ") VALUES ("
                + cols.stream().map(c -> ":" + c).collect(Collectors.joining(", ")) + ")";
        parametros(con.createQuery(sql, id != null), fila, cols).executeUpdate();
        return id == null ? 0 : ((Number) con.getKey()).intValue();
    }

    /** Actualiza las demás columnas de las filas cuyas columnas {@code llaves} son iguales; devuelve cuántas fueron. */
    static int actualizar(Connection con, String tabla, Object fila, String... llaves) throws IllegalAccessException {
        List<String> cols = columnas(fila.getClass(), llaves);
        String sql = "UPDATE " + tabla + " SET " + cols.stream().map(c -> c + " = :" + c).collect(Collectors.joining(", "))
                + " WHERE " + Arrays.stream(llaves).map(c -> c + " = :" + c).collect(Collectors.joining(" AND "));
        List<String> todas = new ArrayList<>(cols);
        todas.addAll(Arrays.asList(llaves));
        return parametros(con.createQuery(sql, false), fila, todas).executeUpdate().getResult();
    }

    private static Query parametros(Query q, Object fila, List<String> cols) throws IllegalAccessException {
        for (String c : cols) {
            Field f = campo(fila.getClass(), c);
            q.addParameter(c, f.get(fila));
        }
        return q;
    }

    private static List<String> columnas(Class<?> c, String... excluir) {
        List<String> cols = new ArrayList<>();
        for (Field f : c.getDeclaredFields()) {
            if (!Modifier.isStatic(f.getModifiers()) && !Arrays.asList(excluir).contains(f.getName())) {
                cols.add(f.getName());
            }
        }
        return cols;
    }

    private static Field campo(Class<?> c, String nombre) {
        try {
            Field f = c.getDeclaredField(nombre);
            f.setAccessible(true);
            return f;
        } catch (NoSuchFieldException e) {
            throw new IllegalArgumentException(nombre, e);
        }
    }
}
