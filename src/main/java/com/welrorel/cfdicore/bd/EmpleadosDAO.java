package com.welrorel.cfdicore.bd;

import com.welrorel.cfdicore.bd.tablas.Empleados;

import org.sql2o.Connection;

/**
 * Datos de empleado de los clientes que reciben nómina (uno por cliente).
 */
public class EmpleadosDAO {

    /** Inserta el empleado, o actualiza el del mismo cliente. */
    public static void guardarEmpleado(Empleados e) throws Exception {
        try (Connection con = CFDiBD.sql2o().beginTransaction()) {
            Integer id = con.createQuery("SELECT Id_Empleado FROM Empleados WHERE Id_Cliente = :idCliente")
                    .addParameter("idCliente", e.getId_Cliente()).executeScalar(Integer.class);
            if (id != null) {
                e.setId_Empleado(id);
                Registros.actualizar(con, "Empleados", e, "Id_Empleado");
            } else {
                e.setId_Empleado(Registros.insertar(con, "Empleados", e, "Id_Empleado"));
            }
            con.commit();
        }
    }
}
