package com.welrorel.cfdicore;

import java.time.Duration;
import java.time.LocalDateTime;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Tarea programada que se agenda sola al construirse: primera ejecución en la fecha y hora dada y luego cada
 * {@code periodoMs} milisegundos (0 = una sola vez). {@link #cancel()} detiene las ejecuciones futuras.
 * Cada tarea usa su propio hilo (daemon), así un error en una no detiene las demás.
 */
public abstract class Timers extends TimerTask {

    /**
     * Una primera ejecución ya vencida (o sin fecha) se hace tras este margen, para que el constructor de la
     * subclase termine antes (p. ej. BackupTimer asigna sus opciones después de construirse).
     */
    static final long MARGEN_MS = 1000;

    private final Timer timer;

    protected Timers(LocalDateTime primeraEjecucion, long periodoMs) {
        long espera = primeraEjecucion == null ? 0 : Duration.between(LocalDateTime.now(), primeraEjecucion).toMillis();
        if (espera <= 0) {
            espera = MARGEN_MS;
        }
        timer = new Timer(getClass().getSimpleName(), true);
        if (periodoMs > 0) {
            timer.schedule(this, espera, periodoMs);
        } else {
            timer.schedule(this, espera);
        }
    }

    @Override
    public abstract void run();

    @Override
    public boolean cancel() {
        boolean pendiente = super.cancel();
        timer.cancel();
        return pendiente;
    }
}
