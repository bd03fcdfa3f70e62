/*
 * Mutable holder that callers fill in and EmailEnvio.sendEmail reads to build and send one
 * message.
 */
package com.welrorel.cfdicore.objects;

import java.io.File;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * Un correo por enviar: asunto, mensaje (texto o HTML), destinatarios separados por comas, adjuntos, fecha y
 * solicitud de acuse de lectura.
 */
public class EmailObject {

    private String asunto;
    private String mensaje;
    /**
     * Parsed as a whole by InternetAddress.parse when sending; null or blank makes the send fail.
     */
    private String para;
    /**
     * Final and never null; getAdjuntos returns this same list, so changes through it affect what
     * gets sent, and duplicates are kept.
     */
    private final List<File> adjuntos = new ArrayList<>();
    /**
     * When null, the sender stamps the current time.
     */
    private Date fecha;
    /**
     * When true, the message asks for a read receipt sent back to the sender.
     */
    private boolean confirmacionRecibido;

    public String getAsunto() {
        return asunto;
    }

    public void setAsunto(String asunto) {
        this.asunto = asunto;
    }

    public String getMensaje() {
        return mensaje;
    }

    public void setMensaje(String mensaje) {
        this.mensaje = mensaje;
    }

    public String getPara() {
        return para;
    }

    public void setPara(String para) {
        this.para = para;
    }

    public List<File> getAdjuntos() {
        return adjuntos;
    }

    public void addAdjuntos(File adjunto) {
        adjuntos.add(adjunto);
    }

    public Date getFecha() {
        return fecha;
    }

    public void setFecha(Date fecha) {
        this.fecha = fecha;
    }

    public boolean isConfirmacionRecibido() {
        return confirmacionRecibido;
    }

    public void setConfirmacionRecibido(boolean confirmacionRecibido) {
        this.confirmacionRecibido = confirmacionRecibido;
    }
}
