/*
 * Watches a single folder on its own daemon thread and passes each created, modified or deleted
 * path to one of three abstract handlers that a subclass supplies. run opens a WatchService and
 * publishes it under the lock. It then registers the folder, reports the files already there as
 * added, and loops on take(). The activo flag and the service are shared with detener through the
 * lock. A stop before run starts makes run return at once, and a stop during take closes the
 * service, which ends the loop. All handler calls run one after another on this thread.
 */
package com.welrorel.cfdicore;

import java.io.File;
import java.io.IOException;
import java.nio.file.ClosedWatchServiceException;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardWatchEventKinds;
import java.nio.file.WatchEvent;
import java.nio.file.WatchKey;
import java.nio.file.WatchService;
import org.apache.log4j.Logger;

/**
 * Hilo que vigila una carpeta (java.nio WatchService) y avisa de cada archivo agregado, modificado o eliminado,
 * con su ruta completa. Los archivos que ya están al empezar se avisan como agregados, y también todos los
 * presentes si el sistema pierde eventos. Los avisos se dan uno tras otro en este hilo; {@link #detener()}
 * termina la vigilancia (el aviso en curso acaba normalmente).
 */
public abstract class DirectoryWatcher extends Thread {

    private static final Logger LOG = Logger.getLogger(DirectoryWatcher.class);

    private final Path carpeta;
    private final Object candado = new Object();
    private volatile boolean activo = true;
    private WatchService servicio;

    public DirectoryWatcher(String carpeta) {
        super("DirectoryWatcher " + carpeta);
        setDaemon(true);
        this.carpeta = Paths.get(carpeta);
    }

    public abstract void procesarDocumentoAgregado(File documento);

    public abstract void procesarDocumentoModificado(File documento);

    public abstract void procesarDocumentoEliminado(File documento);

    @Override
    public void run() {
        try (WatchService ws = carpeta.getFileSystem().newWatchService()) {
            // The lock pairs with detener: if detener ran first, run sees activo false and
            // returns; otherwise servicio is set before detener can look for it, so the close is
            // never missed.
            synchronized (candado) {
                if (!activo) {
                    return;
                }
                servicio = ws;
            }
            carpeta.register(ws, StandardWatchEventKinds.ENTRY_CREATE, StandardWatchEventKinds.ENTRY_MODIFY,
                    StandardWatchEventKinds.ENTRY_DELETE);
            // A file created between registration and this scan can be reported twice, once here
            // and once by its event.
            avisarExistentes();
            while (activo) {
                WatchKey key = ws.take();
                for (WatchEvent<?> ev : key.pollEvents()) {
                    // OVERFLOW means events were lost, so every regular file now present is
                    // reported again as added; deletions lost in the overflow are not reported.
                    if (ev.kind() == StandardWatchEventKinds.OVERFLOW) {
                        avisarExistentes();
                    } else {
                        // The event context is a name relative to the folder, so it is resolved to
                        // a full path.
                        avisar(ev.kind(), carpeta.resolve((Path) ev.context()).toFile());
                    }
                }
                // reset returns false once the key is no longer valid, for example when the folder
                // is gone.
                if (!key.reset()) {
                    LOG.warn("La carpeta " + carpeta + " ya no se puede vigilar.");
                    break;
                }
            }
        } catch (ClosedWatchServiceException | InterruptedException e) {
            // take throws ClosedWatchServiceException after detener closes the service, so this is
            // the normal way to stop.
            LOG.debug("Vigilancia de " + carpeta + " detenida.");
        } catch (IOException e) {
            LOG.error("No se pudo vigilar la carpeta " + carpeta, e);
        }
    }

    private void avisarExistentes() throws IOException {
        try (DirectoryStream<Path> ds = Files.newDirectoryStream(carpeta, Files::isRegularFile)) {
            for (Path p : ds) {
                avisar(StandardWatchEventKinds.ENTRY_CREATE, p.toFile());
            }
        }
    }

    private void avisar(WatchEvent.Kind<?> tipo, File documento) {
        // Checked before each notice, so detener also cuts short a long scan of existing files.
        if (!activo) {
            return;
        }
        try {
            if (tipo == StandardWatchEventKinds.ENTRY_CREATE) {
                procesarDocumentoAgregado(documento);
            } else if (tipo == StandardWatchEventKinds.ENTRY_MODIFY) {
                procesarDocumentoModificado(documento);
            } else {
                procesarDocumentoEliminado(documento);
            }
        } catch (RuntimeException e) {
            // Only the failing file is logged; the thread keeps watching.
            LOG.error("Error al procesar " + documento, e);
        }
    }

    /** Detiene la vigilancia; no se dan más avisos. */
    public void detener() {
        synchronized (candado) {
            activo = false;
            if (servicio != null) {
                try {
                    servicio.close();
                } catch (IOException e) {
                    LOG.error("Error al cerrar la vigilancia de " + carpeta, e);
                }
            }
        }
    }
}
