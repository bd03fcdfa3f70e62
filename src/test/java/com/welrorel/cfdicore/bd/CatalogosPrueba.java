/*
 * Inserts catalog rows with INSERT IGNORE, building each statement from the row class's simple
 * name as the table and its variableNames as the columns.
 */
package com.welrorel.cfdicore.bd;

import com.welrorel.cfdicore.bd.catalogos.CatalogoSAT;
import java.util.List;
import java.util.stream.Collectors;
import org.sql2o.Connection;
import org.sql2o.Query;

/** Test helper: adds the catalog rows whose key is missing in the test database, leaving the other rows alone. */
public final class CatalogosPrueba {

    private CatalogosPrueba() {
    }

    public static void asegurar(CatalogoSAT... filas) throws Exception {
        // One connection serves all rows and is closed when the loop ends.
        try (Connection con = CFDiBD.getInstance().getConnection()) {
            for (CatalogoSAT fila : filas) {
                List<String> cols = CatalogoSAT.variableNames(fila.getClass());
                // Each column is bound as a named parameter of the same name, e.g. :c_Moneda.
                Query q = con.createQuery("INSERT IGNORE INTO " + fila.getClass().getSimpleName() + " ("
                        + String.join(", ", cols) + ") VALUES ("
                        + cols.stream().map(c -> ":" + c).collect(Collectors.joining(", ")) + ")");
                // Values are paired with columns by position, so variableValues must list them in
                // variableNames order.
                List<Object> valores = fila.variableValues(fila);
                for (int i = 0; i < cols.size(); i++) {
                    q.addParameter(cols.get(i), valores.get(i));
                }
                q.executeUpdate();
            }
        }
    }
}
