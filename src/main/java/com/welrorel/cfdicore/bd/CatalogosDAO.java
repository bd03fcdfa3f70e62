package com.welrorel.cfdicore.bd;

import com.welrorel.cfdicore.bd.catalogos.CatalogoSAT;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import org.sql2o.Connection;
import org.sql2o.Query;

/**
 * Catálogos del SAT: cada clase c_* tiene su tabla del mismo nombre, con una columna por campo (la primera es la
 * clave).
 */
public class CatalogosDAO {

    private static final int LOTE = 1000;

    /** Todo el catálogo, ordenado por clave (lista modificable). */
    public static <T extends CatalogoSAT> List<T> getCatalogo(Class<T> clazz) throws Exception {
        String tabla = clazz.getSimpleName();
        try (Connection con = CFDiBD.sql2o().open()) {
            return new ArrayList<>(con.createQuery("SELECT * FROM " + tabla + " ORDER BY " + clave(clazz))
                    .executeAndFetch(clazz));
        }
    }

    /** La fila del catálogo con esa clave, o null. */
    public static <T extends CatalogoSAT> T getCatalogo(Class<T> clazz, String clave) throws Exception {
        try (Connection con = CFDiBD.sql2o().open()) {
            return con.createQuery("SELECT * FROM " + clazz.getSimpleName() + " WHERE " + clave(clazz) + " = :clave")
                    .addParameter("clave", clave).executeAndFetchFirst(clazz);
        }
    }

    /**
     * Reemplaza el contenido de la tabla del catálogo por la lista, en una transacción. Si la tabla no existe, el
     * mensaje de la excepción es el del motor (en SQL Server contiene "Invalid object name '...'.").
     */
    public static void saveCatalogo(Class<? extends CatalogoSAT> clazz, List<? extends CatalogoSAT> lista) throws Exception {
        String tabla = clazz.getSimpleName();
        List<String> cols = CatalogoSAT.variableNames(clazz);
        String sql = "INSERT INTO " + tabla + " (" + String.join(", ", cols) + ") VALUES ("
                + cols.stream().map(c -> ":" + c).collect(Collectors.joining(", ")) + ")";
        try (Connection con = CFDiBD.sql2o().beginTransaction()) {
            con.createQuery("DELETE FROM " + tabla, false).executeUpdate();
            Query q = con.createQuery(sql, false);
            int n = 0;
            for (CatalogoSAT cat : lista) {
                List<Object> valores = cat.variableValues(cat);
                for (int i = 0; i < cols.size(); i++) {
                    q.addParameter(cols.get(i), valores.get(i));
                }
                q.addToBatch();
                if (++n % LOTE == 0) {
                    q.executeBatch();
                }
            }
            if (n % LOTE != 0) {
                q.executeBatch();
            }
            con.commit();
        } catch (Exception e) {
            if (e.getMessage() == null) {
                throw new Exception(e.toString(), e);
            }
            throw e;
        }
    }

    private static String clave(Class<? extends CatalogoSAT> clazz) {
        return CatalogoSAT.variableNames(clazz).get(0);
    }
}
