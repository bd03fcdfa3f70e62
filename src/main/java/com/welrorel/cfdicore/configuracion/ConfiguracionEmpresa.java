package com.welrorel.cfdicore.configuracion;

/**
 * Datos generales de una empresa: su id en la base de datos (-1 mientras no tiene), RFC y razón social.
 */
public class ConfiguracionEmpresa {

    private int id_Empresa;
    private String rfc;
    private String razonSocial;

    public ConfiguracionEmpresa(int id, String rfc, String razonSocial) {
        this.id_Empresa = id;
        this.rfc = rfc;
        this.razonSocial = razonSocial;
    }

    protected ConfiguracionEmpresa() {
    }

    public int getId_Empresa() {
        return id_Empresa;
    }

    public void setId_Empresa(int id_Empresa) {
        this.id_Empresa = id_Empresa;
    }

    public String getRfc() {
        return rfc;
    }

    public void setRfc(String rfc) {
        this.rfc = rfc;
    }

    public String getRazonSocial() {
        return razonSocial;
    }

    public void setRazonSocial(String razonSocial) {
        this.razonSocial = razonSocial;
    }
}
