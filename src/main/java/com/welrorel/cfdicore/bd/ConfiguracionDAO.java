package com.welrorel.cfdicore.bd;

import com.welrorel.cfdicore.configuracion.Series;
import com.welrorel.cfdicore.configuracion.cfdi.ConfiguracionEmpresaCFDi;
import com.welrorel.cfdicore.configuracion.cfdi.ConfiguracionSucursalCFDi;

import org.sql2o.Connection;

/**
 * Guarda en la base de datos las empresas, sucursales y series de la configuración, y les da sus ids.
 */
public class ConfiguracionDAO {

    /**
     * Guarda la empresa con sus sucursales y series. Las nuevas (id -1) se buscan antes por RFC, nombre o serie y, si
     * no están, se insertan; su id se escribe en el objeto y se pasa a sus hijos.
     */
    public static void saveConfiguracionesEmpresa(ConfiguracionEmpresaCFDi ce) throws Exception {
        try (Connection con = CFDiBD.sql2o().beginTransaction()) {
            ce.setId_Empresa(guardar(con, ce.getId_Empresa(),
                    "SELECT Id_Empresa FROM Empresas WHERE Rfc = :a",
                    "UPDATE Empresas SET Rfc = :a, RazonSocial = :b WHERE Id_Empresa = :id",
                    "INSERT INTO Empresas (Rfc, RazonSocial) VALUES (:a, :b)", null, ce.getRfc(), ce.getRazonSocial()));
            for (ConfiguracionSucursalCFDi cs : ce.getSucursales()) {
                cs.setId_Empresa(ce.getId_Empresa());
                cs.setId_Sucursal(guardar(con, cs.getId_Sucursal(),
                        "SELECT Id_Sucursal FROM Sucursales WHERE Id_Empresa = :padre AND Nombre = :a",
                        "UPDATE Sucursales SET Id_Empresa = :padre, Nombre = :a WHERE Id_Sucursal = :id",
                        "INSERT INTO Sucursales (Id_Empresa, Nombre) VALUES (:padre, :a)",
                        cs.getId_Empresa(), cs.getNombre(), null));
                for (Series s : cs.getSeries()) {
                    s.setId_Sucursal(cs.getId_Sucursal());
                    s.setId_Serie(guardar(con, s.getId_Serie(),
                            "SELECT Id_Serie FROM Series WHERE Id_Sucursal = :padre AND Serie = :a",
                            "UPDATE Series SET Id_Sucursal = :padre, Serie = :a WHERE Id_Serie = :id",
                            "INSERT INTO Series (Id_Sucursal, Serie) VALUES (:padre, :a)",
                            s.getId_Sucursal(), s.getSerie(), null));
                }
            }
            con.commit();
        }
    }

    /** Busca (si no hay id), actualiza o inserta una fila; devuelve su id. */
    private static int guardar(Connection con, int id, String buscar, String actualizar, String insertar,
                               Integer padre, String a, String b) {
        if (id <= 0) {
            Integer encontrado = parametros(con.createQuery(buscar), padre, a, null).executeScalar(Integer.class);
            id = encontrado == null ? 0 : encontrado;
        }
        if (id > 0 && parametros(con.createQuery(actualizar), padre, a, b).addParameter("id", id)
                .executeUpdate().getResult() > 0) {
            return id;
        }
        parametros(con.createQuery(insertar, true), padre, a, b).executeUpdate();
        return ((Number) con.getKey()).intValue();
    }

    private static org.sql2o.Query parametros(org.sql2o.Query q, Integer padre, String a, String b) {
        if (padre != null) {
            q.addParameter("padre", padre);
        }
        q.addParameter("a", a);
        if (q.getParamNameToIdxMap().containsKey("b")) {
            q.addParameter("b", b);
        }
        return q;
    }
}
