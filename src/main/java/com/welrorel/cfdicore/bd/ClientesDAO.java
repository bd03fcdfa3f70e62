package com.welrorel.cfdicore.bd;

import com.welrorel.cfdicore.bd.tablas.Clientes;

import java.util.List;

import org.sql2o.Connection;

/**
 * Lectura y guardado de clientes; un cliente se identifica por su clave dentro de su empresa.
 */
public class ClientesDAO {

    /** Todos los clientes de todas las empresas. */
    public static List<Clientes> getClientes() throws Exception {
        try (Connection con = CFDiBD.sql2o().open()) {
            return con.createQuery("SELECT * FROM Clientes ORDER BY Id_Empresa, Clave").executeAndFetch(Clientes.class);
        }
    }

    /** El cliente de la empresa con esa clave, o null. */
    public static Clientes getClienteClave(String clave, int idEmpresa) throws Exception {
        try (Connection con = CFDiBD.sql2o().open()) {
            return con.createQuery("SELECT * FROM Clientes WHERE Clave = :clave AND Id_Empresa = :idEmpresa")
                    .addParameter("clave", clave).addParameter("idEmpresa", idEmpresa)
                    .executeAndFetchFirst(Clientes.class);
        }
    }

    /**
     * Inserta o actualiza el cliente. Sin id, se busca antes por clave y empresa. Devuelve el mismo objeto con su id.
     */
    public static Clientes guardarCliente(Clientes c) throws Exception {
        try (Connection con = CFDiBD.sql2o().beginTransaction()) {
            if (c.getId_Cliente() <= 0) {
                Integer id = con.createQuery("SELECT Id_Cliente FROM Clientes WHERE Clave = :clave AND Id_Empresa = :idEmpresa")
                        .addParameter("clave", c.getClave()).addParameter("idEmpresa", c.getId_Empresa())
                        .executeScalar(Integer.class);
                c.setId_Cliente(id == null ? 0 : id);
            }
            if (c.getId_Cliente() <= 0 || Registros.actualizar(con, "Clientes", c, "Id_Cliente") == 0) {
                c.setId_Cliente(Registros.insertar(con, "Clientes", c, "Id_Cliente"));
            }
            con.commit();
        }
        return c;
    }
}
