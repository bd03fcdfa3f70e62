/*
 * Holds one cancellation-acknowledgement row as a plain bean: the acknowledgement text in Acuse,
 * together with the UUID and the numeric Id_Documento it belongs to.
 */
package com.welrorel.cfdicore.bd.tablas;

/**
 * Fila de la tabla Acuses: Acuse de cancelación de un documento.
 */
public class Acuses {

    private String UUID;
    /**
     * Primitive int, so it reads 0 until set.
     */
    private int Id_Documento;
    private String Acuse;

    public String getUUID() {
        return UUID;
    }

    public void setUUID(String UUID) {
        this.UUID = UUID;
    }

    public int getId_Documento() {
        return Id_Documento;
    }

    public void setId_Documento(int Id_Documento) {
        this.Id_Documento = Id_Documento;
    }

    public String getAcuse() {
        return Acuse;
    }

    public void setAcuse(String Acuse) {
        this.Acuse = Acuse;
    }
}
