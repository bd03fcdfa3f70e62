package com.welrorel.cfdicore.txt.comprobante;

/**
 * Datos locales del comprobante que no van al CFDI: la serie-folio local y la impresora.
 */
public class DatosLocales {

    private String serieFolio;
    private String impresora;

    public String getSerieFolio() {
        return serieFolio;
    }

    public void setSerieFolio(String serieFolio) {
        this.serieFolio = serieFolio;
    }

    public String getImpresora() {
        return impresora;
    }

    public void setImpresora(String impresora) {
        this.impresora = impresora;
    }
}
