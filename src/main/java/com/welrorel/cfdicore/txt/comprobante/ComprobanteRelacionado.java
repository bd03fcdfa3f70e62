/*
 * Holds one related document: a relation type key and a free-text reference (UUID or local
 * serie-folio) written by the user. Validation requires both.
 */
package com.welrorel.cfdicore.txt.comprobante;

import com.welrorel.cfdicore.bd.catalogos.c_TipoRelacion;

/**
 * Un documento relacionado (CfdiRelacionados): tipo de relación y la referencia escrita por el usuario (UUID o serie-folio local).
 */
public class ComprobanteRelacionado {

    private c_TipoRelacion tipoRelacion;
    private String comprobanteRelacionado;

    /**
     * Both values are stored as given, nulls included; validation reports them if missing.
     */
    public ComprobanteRelacionado(c_TipoRelacion tipoRelacion, String comprobanteRelacionado) {
        this.tipoRelacion = tipoRelacion;
        this.comprobanteRelacionado = comprobanteRelacionado;
    }

    public c_TipoRelacion getTipoRelacion() {
        return tipoRelacion;
    }

    public void setTipoRelacion(c_TipoRelacion tipoRelacion) {
        this.tipoRelacion = tipoRelacion;
    }

    public String getComprobanteRelacionado() {
        return comprobanteRelacionado;
    }

    public void setComprobanteRelacionado(String comprobanteRelacionado) {
        this.comprobanteRelacionado = comprobanteRelacionado;
    }
}
