/*
 * Tests Timers scheduling through Contador, a subclass that counts its runs and records when the
 * first one happened. It also tests how BackupTimer responds to the backup settings in the shared
 * ConfiguracionCFDi. No test starts a Contador after building it, so running begins from the
 * constructor's start time and period. The backup test changes the singleton's settings and
 * restores them in finally.
 */
package com.welrorel.cfdicore;

import static org.junit.jupiter.api.Assertions.*;

import com.welrorel.cfdicorasa.tasks.timers.BackupTimer;
import com.welrorel.cfdicore.configuracion.cfdi.ConfiguracionCFDi;
import java.time.LocalDateTime;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import org.junit.jupiter.api.Test;

class TimersTest {

    static class Contador extends Timers {
        final AtomicInteger veces = new AtomicInteger();
        /**
         * A count of 2 lets the test wait for the first run and one repeat.
         */
        final CountDownLatch corrida = new CountDownLatch(2);
        /**
         * run executes on the timer's thread while the JUnit thread reads this value, hence
         * volatile.
         */
        volatile long primera;

        Contador(LocalDateTime inicio, long periodo) {
            super(inicio, periodo);
        }

        @Override
        public void run() {
            if (veces.incrementAndGet() == 1) {
                primera = System.currentTimeMillis();
            }
            corrida.countDown();
        }
    }

    @Test
    void correALaHoraYLuegoCadaPeriodo() throws Exception {
        long inicio = System.currentTimeMillis();
        // The start time is set 400 ms ahead. The check below allows 50 ms of slack, so the first
        // run must come at least 350 ms after inicio.
        Contador t = new Contador(LocalDateTime.now().plusNanos(400_000_000L), 100);
        assertTrue(t.corrida.await(5, TimeUnit.SECONDS));
        assertTrue(t.primera - inicio >= 350, "corrió antes de su hora");
        // After cancel, the count is captured and then must stay the same through 300 ms, which is
        // three periods of 100.
        t.cancel();
        int veces = t.veces.get();
        Thread.sleep(300);
        assertEquals(veces, t.veces.get());
    }

    @Test
    void periodoCeroCorreUnaVezYUnaHoraPasadaEsperaAlConstructor() throws Exception {
        long inicio = System.currentTimeMillis();
        // A start time five minutes in the past with period 0 must run exactly once, and not
        // sooner than MARGEN_MS after construction, less 50 ms of slack.
        Contador t = new Contador(LocalDateTime.now().minusMinutes(5), 0);
        // The extra 500 ms gives the single run time to happen, so any second run in that window
        // would break the count of 1.
        Thread.sleep(Timers.MARGEN_MS + 500);
        assertEquals(1, t.veces.get());
        assertTrue(t.primera - inicio >= Timers.MARGEN_MS - 50);
    }

    @Test
    void elRespaldoDiarioSinHoraNoSeProgramaNiFallaAlIniciar() throws Exception {
        ConfiguracionCFDi c = ConfiguracionCFDi.getInstance();
        String tipo = c.getTipoRespaldo(), hora = c.getHoraRespaldo();
        c.setTipoRespaldo("porFecha");
        c.setHoraRespaldo("");
        try {
            // The "porFecha" type with an empty hour gives null instead of an exception.
            assertNull(BackupTimer.getInstance());
            // Al apagar los respaldos se detiene el que ya corría.
            c.setTipoRespaldo("porTiempo");
            // "porTiempo" with hour "1" yields a live scheduled instance to switch off next.
            c.setHoraRespaldo("1");
            BackupTimer t = BackupTimer.getInstance();
            c.setTipoRespaldo("");
            assertNull(BackupTimer.getInstance());
            // cancel returning false is taken to mean the clearing call above had already
            // cancelled it.
            assertFalse(t.cancel(), "el respaldo apagado sigue programado");
        } finally {
            c.setTipoRespaldo(tipo);
            c.setHoraRespaldo(hora);
        }
    }
}
