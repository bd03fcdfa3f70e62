/*
 * Parses the backup settings of ConfiguracionCFDi into the type, folder, count and time that
 * BackupTimer reads. A blank type means sinRespaldo and leaves every other field at its default.
 * Each number that Util.isEntero does not accept also keeps its default.
 */
package com.welrorel.cfdicorasa.tasks.timers;

import com.welrorel.cfdicore.Util;
import com.welrorel.cfdicore.configuracion.cfdi.ConfiguracionCFDi;

import org.apache.commons.lang.StringUtils;

public class BackupOptions {

    private BackupTimer.opciones opcion;
    private String path;
    private int cantidad = 0;
    /**
     * With porTiempo this default gives a 24-hour period; with porFecha BackupTimer rejects hour
     * 24 and builds no timer.
     */
    private int hour = 24;
    private int min = 0;
    private int sec = 0;

    BackupOptions(ConfiguracionCFDi configuracion) {
        if (StringUtils.isBlank(configuracion.getTipoRespaldo())) {
            opcion = BackupTimer.opciones.sinRespaldo;
        } else {
            // valueOf needs the exact enum name; any other text throws, and
            // BackupTimer.getInstance then returns null.
            opcion = BackupTimer.opciones.valueOf(configuracion.getTipoRespaldo());
            if (!StringUtils.isBlank(configuracion.getRutaRespaldo())) {
                path = configuracion.getRutaRespaldo();
            }
            if (Util.isEntero(configuracion.getCantRespaldo())) {
                cantidad = Integer.parseInt(configuracion.getCantRespaldo());
            }
            if (Util.isEntero(configuracion.getHoraRespaldo())) {
                hour = Integer.parseInt(configuracion.getHoraRespaldo());
            }
            if (Util.isEntero(configuracion.getMinutoRespaldo())) {
                min = Integer.parseInt(configuracion.getMinutoRespaldo());
            }
            if (Util.isEntero(configuracion.getSegundoRespaldo())) {
                sec = Integer.parseInt(configuracion.getSegundoRespaldo());
            }
        }
    }

    BackupTimer.opciones getOpcion() {
        return opcion;
    }

    String getPath() {
        return path;
    }

    int getCantidad() {
        return cantidad;
    }

    int getHour() {
        return hour;
    }

    int getMin() {
        return min;
    }

    int getSec() {
        return sec;
    }

    /**
     * BackupTimer reuses a running timer only while this text matches, ignoring case, so each
     * field that changes a backup must appear here.
     */
    @Override
    public String toString() {
        return "BackupOptions{"
                + "opcion=" + opcion
                + ", path='" + path + '\''
                + ", cantidad=" + cantidad
                + ", hour=" + hour
                + ", min=" + min
                + ", sec=" + sec
                + '}';
    }
}
