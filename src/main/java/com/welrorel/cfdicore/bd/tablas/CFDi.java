package com.welrorel.cfdicore.bd.tablas;

/**
 * Fila de la tabla CFDi: Texto XML completo de un documento timbrado.
 */
public class CFDi {

    private int Id_Documento;
    private String UUID;
    private String CFDi;

    public int getId_Documento() {
        return Id_Documento;
    }

    public void setId_Documento(int Id_Documento) {
        this.Id_Documento = Id_Documento;
    }

    public String getUUID() {
        return UUID;
    }

    public void setUUID(String UUID) {
        this.UUID = UUID;
    }

    public String getCFDi() {
        return CFDi;
    }

    public void setCFDi(String CFDi) {
        this.CFDi = CFDi;
    }
}
