package com.welrorel.cfdicore.bd;

import com.welrorel.cfdicore.bd.tablas.Nominas;

import org.sql2o.Connection;

/**
 * Complementos de nómina de los documentos (una fila por complemento).
 */
public class NominasDAO {

    /** Agrega la nómina; las de un documento que se vuelve a guardar las borra DocumentosDAO.guardarDocumento. */
    public static void guardarNomina(Nominas n) throws Exception {
        try (Connection con = CFDiBD.sql2o().open()) {
            n.setId_Nomina(Registros.insertar(con, "Nominas", n, "Id_Nomina"));
        }
    }
}
