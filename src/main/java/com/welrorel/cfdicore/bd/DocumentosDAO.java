package com.welrorel.cfdicore.bd;

import com.welrorel.cfdicore.bd.tablas.Clientes;
import com.welrorel.cfdicore.bd.tablas.Documentos;

import java.util.List;

import org.sql2o.Connection;

/**
 * Lectura y guardado de documentos timbrados; la llave natural de un documento es su UUID.
 */
public class DocumentosDAO {

    /** El documento con esa serie y folio locales en la empresa, o null (también si el folio no es numérico). */
    public static Documentos getDocumento(String serie, String folio, int idEmpresa) throws Exception {
        if (folio == null || !folio.trim().matches("\\d{1,18}")) {
            return null;
        }
        try (Connection con = CFDiBD.sql2o().open()) {
            return con.createQuery("SELECT * FROM Documentos WHERE SerieL = :serie AND FolioL = :folio"
                            + " AND Id_Empresa = :idEmpresa ORDER BY Id_Documento DESC")
                    .addParameter("serie", serie == null ? "" : serie.trim())
                    .addParameter("folio", Long.parseLong(folio.trim()))
                    .addParameter("idEmpresa", idEmpresa)
                    .executeAndFetchFirst(Documentos.class);
        }
    }

    /** El documento con ese UUID, o null. */
    public static Documentos getDocumento(String uuid) throws Exception {
        try (Connection con = CFDiBD.sql2o().open()) {
            return con.createQuery("SELECT * FROM Documentos WHERE UUID = :uuid")
                    .addParameter("uuid", uuid).executeAndFetchFirst(Documentos.class);
        }
    }

    /** Los documentos vigentes de los clientes de la misma empresa con el RFC del cliente, los más recientes primero. */
    public static List<Documentos> getDocumentoRFCCliente(Clientes cliente) throws Exception {
        try (Connection con = CFDiBD.sql2o().open()) {
            return con.createQuery("SELECT d.* FROM Documentos d JOIN Clientes c ON c.Id_Cliente = d.Id_Cliente"
                            + " WHERE c.Rfc = :rfc AND c.Id_Empresa = :idEmpresa AND d.Estatus = :activo"
                            + " ORDER BY d.FechaEmision DESC, d.Id_Documento DESC")
                    .addParameter("rfc", cliente.getRfc()).addParameter("idEmpresa", cliente.getId_Empresa())
                    .addParameter("activo", true)
                    .executeAndFetch(Documentos.class);
        }
    }

    /** El documento más reciente del cliente que tiene su CFDi guardado; falla si no hay ninguno. */
    public static Documentos getLastDocumento(Clientes cliente) throws Exception {
        Documentos doc;
        try (Connection con = CFDiBD.sql2o().open()) {
            doc = con.createQuery("SELECT d.* FROM Documentos d JOIN CFDi x ON x.Id_Documento = d.Id_Documento"
                            + " WHERE d.Id_Cliente = :idCliente ORDER BY d.FechaEmision DESC, d.Id_Documento DESC")
                    .addParameter("idCliente", cliente.getId_Cliente())
                    .executeAndFetchFirst(Documentos.class);
        }
        if (doc == null) {
            throw new Exception("El cliente " + cliente.getClave() + " no tiene documentos con CFDi guardado.");
        }
        return doc;
    }

    /**
     * Inserta el documento, o lo actualiza si ya existe uno con su UUID (o su id). Al actualizar se borran sus pagos y
     * nóminas, que el llamador vuelve a guardar. Devuelve el mismo objeto con su id.
     */
    public static Documentos guardarDocumento(Documentos doc) throws Exception {
        try (Connection con = CFDiBD.sql2o().beginTransaction()) {
            if (doc.getUUID() != null) {
                Integer id = con.createQuery("SELECT Id_Documento FROM Documentos WHERE UUID = :uuid")
                        .addParameter("uuid", doc.getUUID()).executeScalar(Integer.class);
                if (id != null) {
                    doc.setId_Documento(id);
                }
            }
            if (doc.getId_Documento() > 0 && Registros.actualizar(con, "Documentos", doc, "Id_Documento") > 0) {
                for (String tabla : new String[]{"Pagos", "Nominas"}) {
                    con.createQuery("DELETE FROM " + tabla + " WHERE Id_Documento = :id")
                            .addParameter("id", doc.getId_Documento()).executeUpdate();
                }
            } else {
                doc.setId_Documento(Registros.insertar(con, "Documentos", doc, "Id_Documento"));
            }
            con.commit();
        }
        return doc;
    }
}
