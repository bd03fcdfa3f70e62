package com.welrorel.cfdicore.bd;

import com.welrorel.cfdicore.bd.tablas.Acuses;

import org.sql2o.Connection;

/**
 * Acuses de cancelación y el estatus de cancelado de los documentos.
 */
public class AcusesDAO {

    /** El acuse del UUID, o null. */
    public static Acuses getAcuse(String uuid) throws Exception {
        try (Connection con = CFDiBD.sql2o().open()) {
            return con.createQuery("SELECT * FROM Acuses WHERE UUID = :uuid").addParameter("uuid", uuid)
                    .executeAndFetchFirst(Acuses.class);
        }
    }

    /** Guarda el acuse, reemplazando el que hubiera del mismo UUID. */
    public static void guardaAcuseCancelacion(Acuses a) throws Exception {
        try (Connection con = CFDiBD.sql2o().beginTransaction()) {
            if (Registros.actualizar(con, "Acuses", a, "UUID") == 0) {
                Registros.insertar(con, "Acuses", a, null);
            }
            con.commit();
        }
    }

    /** Marca como cancelado (Estatus falso) al documento del UUID. */
    public static void setCanceladoDocumento(String uuid) throws Exception {
        try (Connection con = CFDiBD.sql2o().open()) {
            con.createQuery("UPDATE Documentos SET Estatus = :estatus WHERE UUID = :uuid")
                    .addParameter("estatus", false).addParameter("uuid", uuid).executeUpdate();
        }
    }
}
