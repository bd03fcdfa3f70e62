package com.welrorel.cfdicore.bd;

import com.welrorel.cfdicore.bd.tablas.CFDi;

import org.sql2o.Connection;

/**
 * Guarda y lee el texto XML de los documentos (una fila por documento).
 */
public class CfdiDAO {

    /** Guarda el XML del documento, reemplazando el que tuviera. */
    public static void guardarCFDi(CFDi c) throws Exception {
        try (Connection con = CFDiBD.sql2o().beginTransaction()) {
            if (Registros.actualizar(con, "CFDi", c, "Id_Documento") == 0) {
                Registros.insertar(con, "CFDi", c, null);
            }
            con.commit();
        }
    }

    /** El XML del documento con ese id; falla si no está guardado. */
    public static CFDi getCFDi(int idDocumento) throws Exception {
        return leer("Id_Documento = :valor", idDocumento);
    }

    /** El XML del documento con ese UUID; falla si no está guardado. */
    public static CFDi getCFDi(String uuid) throws Exception {
        return leer("UUID = :valor", uuid);
    }

    private static CFDi leer(String condicion, Object valor) throws Exception {
        CFDi c;
        try (Connection con = CFDiBD.sql2o().open()) {
            c = con.createQuery("SELECT * FROM CFDi WHERE " + condicion).addParameter("valor", valor)
                    .executeAndFetchFirst(CFDi.class);
        }
        if (c == null) {
            throw new Exception("No hay CFDi guardado del documento " + valor + ".");
        }
        return c;
    }
}
