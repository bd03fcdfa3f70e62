package com.welrorel.cfdicore.txt;

import com.welrorel.cfdicore.objects.Respuesta;
import com.welrorel.cfdicore.txt.comprobante.Comprobante;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * Documento TXT en memoria: comprobante o cancelación, etiquetas y el último resultado de lectura o validación.
 */
public class TXT {

    private Comprobante comprobante;
    private Cancelacion cancelacion;
    private List<DatosAdicionales> etiquetas = new ArrayList<>();
    private Respuesta respuesta;
    private final boolean corregir;

    public TXT(boolean corregir) {
        this.corregir = corregir;
        respuesta = new Respuesta();
        respuesta.setExito(true);
    }

    public TXT(File file, boolean corregir) throws Exception {
        this(corregir);
    }

    public void escribirTXT(String ruta) throws Exception {
    }

    public Respuesta validar() {
        return respuesta;
    }

    public Respuesta getRespuesta() {
        return respuesta;
    }

    public boolean isCorregir() {
        return corregir;
    }

    public Comprobante getComprobante() {
        return comprobante;
    }

    public void setComprobante(Comprobante comprobante) {
        this.comprobante = comprobante;
    }

    public Cancelacion getCancelacion() {
        return cancelacion;
    }

    public void setCancelacion(Cancelacion cancelacion) {
        this.cancelacion = cancelacion;
    }

    /** Nunca null: lista vacía cuando no hay etiquetas. */
    public List<DatosAdicionales> getEtiquetas() {
        return etiquetas;
    }

    public void setEtiquetas(List<DatosAdicionales> etiquetas) {
        this.etiquetas = etiquetas == null ? new ArrayList<>() : etiquetas;
    }

    public void addEtiquetas(DatosAdicionales etiqueta) {
        etiquetas.add(etiqueta);
    }
}
