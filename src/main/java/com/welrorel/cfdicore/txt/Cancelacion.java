package com.welrorel.cfdicore.txt;

/**
 * Solicitud de cancelación de un TXT: la serie-folio del comprobante a cancelar y si se pide confirmación al usuario.
 */
public class Cancelacion {

    private String serieFolio;
    private boolean confirmacion;

    public String getSerieFolio() {
        return serieFolio;
    }

    public void setSerieFolio(String serieFolio) {
        this.serieFolio = serieFolio;
    }

    public boolean getConfirmacion() {
        return confirmacion;
    }

    public void setConfirmacion(boolean confirmacion) {
        this.confirmacion = confirmacion;
    }
}
