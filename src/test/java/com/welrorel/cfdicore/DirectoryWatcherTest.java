/*
 * Checks that DirectoryWatcher, running as its own thread on a temporary directory, reports a file
 * that already exists as added. It then reports a newly written file as added and a deleted file
 * as removed, and reports nothing after detener. The callbacks push files into blocking queues, so
 * the test thread waits on them with timeouts instead of sleeping.
 */
package com.welrorel.cfdicore;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class DirectoryWatcherTest {

    @Test
    void avisaLosPresentesYLosNuevos(@TempDir Path dir) throws Exception {
        Files.writeString(dir.resolve("previo.txt"), "x");
        BlockingQueue<File> agregados = new LinkedBlockingQueue<>();
        BlockingQueue<File> eliminados = new LinkedBlockingQueue<>();
        // The directory is passed as a string ending in the separator, and the asserts require
        // each reported File to equal dir.resolve(name).toFile().
        DirectoryWatcher w = new DirectoryWatcher(dir + File.separator) {
            @Override
            public void procesarDocumentoAgregado(File documento) {
                agregados.add(documento);
            }

            @Override
            public void procesarDocumentoModificado(File documento) {
            }

            @Override
            public void procesarDocumentoEliminado(File documento) {
                eliminados.add(documento);
            }
        };
        w.start();
        // The existing file must be reported within 5 seconds of start, while the later events are
        // given 15 seconds each.
        assertEquals(dir.resolve("previo.txt").toFile(), agregados.poll(5, TimeUnit.SECONDS));
        Files.writeString(dir.resolve("nuevo.txt"), "y");
        assertEquals(dir.resolve("nuevo.txt").toFile(), agregados.poll(15, TimeUnit.SECONDS));
        Files.delete(dir.resolve("previo.txt"));
        assertEquals(dir.resolve("previo.txt").toFile(), eliminados.poll(15, TimeUnit.SECONDS));

        // detener must end the thread within the 5-second join. After that, a new file must
        // produce no add event within 500 ms.
        w.detener();
        w.join(5000);
        assertFalse(w.isAlive());
        Files.writeString(dir.resolve("tarde.txt"), "z");
        assertNull(agregados.poll(500, TimeUnit.MILLISECONDS));
    }
}
