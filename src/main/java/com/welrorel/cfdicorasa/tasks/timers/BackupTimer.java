package com.welrorel.cfdicorasa.tasks.timers;

import com.welrorel.cfdicore.Timers;
import com.welrorel.cfdicore.bd.CFDiBD;
import com.welrorel.cfdicore.configuracion.cfdi.ConfiguracionCFDi;
import com.welrorel.cfdicore.ux.OpenCorasaDialogs;

import java.time.DateTimeException;
import java.time.LocalDateTime;

import javafx.application.Platform;

import org.apache.log4j.Logger;

public class BackupTimer extends Timers {

    private final Logger logger = Logger.getLogger(BackupTimer.class);
    private static BackupTimer instance;
    private BackupOptions opcs;

    public enum opciones {
        sinRespaldo, porFecha, porTiempo
    }

    /**
     * Returns null when backups are off (a running timer is then cancelled), the configuration
     * can't be read or its daily time is no valid time of day. An existing timer is reused only
     * if its options text matches; otherwise it is cancelled and a new one is built.
     */
    public static BackupTimer getInstance() {
        BackupOptions opcs;
        try {
            opcs = new BackupOptions(ConfiguracionCFDi.getInstance());
			if (opcs.getOpcion() == BackupTimer.opciones.sinRespaldo) {
                // Backups turned off: the timer already running stops too.
                if (instance != null) {
                    instance.cancel();
                    instance = null;
                }
                return null;
            }
        } catch (Exception e) {
            return null;
        }
        if (instance != null) {
            if (instance.opcs.toString().equalsIgnoreCase(opcs.toString())) {
                return instance;
            } else {
                instance.cancel();
                instance = null;
            }
        }
        LocalDateTime iniciar = null;
        long periodoMs = 0;
        switch (opcs.getOpcion()) {
            case porFecha:
                // porFecha runs daily at hour:min:sec. The hour must be 0-23 because withHour
                // rejects other values (such as the default 24 of a blank hour); such a time, like a
                // configuration that can't be read, gives no timer. If that time has already passed
                // today, the first run is tomorrow.
                try {
                    iniciar = LocalDateTime.now().withHour(opcs.getHour()).withMinute(opcs.getMin()).withSecond(opcs.getSec());
                } catch (DateTimeException e) {
                    return null;
                }
                if (iniciar.isBefore(LocalDateTime.now())) {
                    iniciar = iniciar.plusDays(1);
                }
                periodoMs = 86400000; //24 horas
                break;
            case porTiempo:
                // porTiempo repeats every hour:min:sec. For example, 1 h 30 min 0 s gives 3600000
                // + 1800000 = 5400000 ms, so the first run is 5400 s from now.
                periodoMs = (opcs.getHour() * 3600000) + (opcs.getMin() * 60000) + (opcs.getSec() * 1000);
                iniciar = LocalDateTime.now().plusSeconds(periodoMs / 1000);
                break;
        }
        instance = new BackupTimer(iniciar, periodoMs);
        instance.opcs = opcs;
        return instance;
    }

    private BackupTimer(LocalDateTime inicial, long periodoMs) {
        super(inicial, periodoMs);
    }

    /**
     * Exceptions are caught so they never leave run. They are logged and shown in a dialog on the
     * FX thread.
     */
    @Override
    public void run() {
        try {
            String path = opcs.getPath();
            String obs = "Respaldo automático CFDiCorasa realizado";
            int cant = opcs.getCantidad();
            CFDiBD.getInstance().backupDB(path, obs, cant);
            logger.info("Respaldo automático creado correctamente con las configuraciones: " + opcs.toString());
        } catch (Exception e) {
            logger.error("Error al generar el respaldo automático con las configuraciones: " + opcs.toString(), e);
            Platform.runLater(() -> OpenCorasaDialogs.openStackTrace("Error al generar el respaldo automático con las configuraciones: " + opcs.toString(), e
            ));
        }
    }
}
