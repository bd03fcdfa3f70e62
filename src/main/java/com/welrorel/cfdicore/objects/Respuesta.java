/*
 * Outcome holder that starts as a failure with no messages; operations set the flag, an optional
 * general message (success text too) and per-cause details.
 */
package com.welrorel.cfdicore.objects;

import java.util.ArrayList;
import java.util.List;

/**
 * Resultado de una operación: éxito, mensaje general, mensajes detallados y el objeto devuelto.
 */
public class Respuesta {

    private boolean exito = false;
    private String errorGeneral = null;
    /**
     * Kept non-null: the setter replaces null with an empty list, and the getter exposes this live
     * list.
     */
    private List<String> erroresDetallados = new ArrayList<>();
    /**
     * Untyped payload that callers cast, e.g. a String of XML.
     */
    private Object respuesta = null;

    public boolean isExito() {
        return exito;
    }

    public void setExito(boolean exito) {
        this.exito = exito;
    }

    public String getErrorGeneral() {
        return errorGeneral;
    }

    public void setErrorGeneral(String errorGeneral) {
        this.errorGeneral = errorGeneral;
    }

    public List<String> getErroresDetallados() {
        return erroresDetallados;
    }

    public void setErroresDetallados(List<String> erroresDetallados) {
        this.erroresDetallados = erroresDetallados == null ? new ArrayList<>() : erroresDetallados;
    }

    public void addErrorDetallado(String error) {
        erroresDetallados.add(error);
    }

    public Object getRespuesta() {
        return respuesta;
    }

    public void setRespuesta(Object respuesta) {
        this.respuesta = respuesta;
    }

    @Override
    public String toString() {
        // Example: exito false, "No se pudo enviar" and one detail "X: y" give "Error: No se pudo
        // enviar" followed by a newline and "X: y".
        return (exito ? "Éxito" : "Error") + (errorGeneral == null ? "" : ": " + errorGeneral)
                + (erroresDetallados.isEmpty() ? "" : "\n" + String.join("\n", erroresDetallados));
    }
}
