package com.welrorel.cfdicorasa.tasks;

import com.welrorel.cfdicorasa.CfdiCorasaApp;
import com.welrorel.cfdicorasa.CfdiCorasaProperties;
import com.welrorel.cfdicorasa.MainTable;
import com.welrorel.cfdicorasa.SysTray;
import com.welrorel.cfdicorasa.cfdi.FacturaPAC;
import com.welrorel.cfdicore.DirectoryWatcher;
import com.welrorel.cfdicore.Util;
import com.welrorel.cfdicore.txt.StaticTxt;
import com.welrorel.cfdicore.ux.OpenCorasaDialogs;

import java.awt.TrayIcon;
import java.io.File;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import javafx.application.Platform;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;

/**
 * Ejecuta las tareas necesarias cuando se detecta un cambio en el directorio de
 * los TXT.
 *
 */
public class DirectoryWatcherCFDi extends DirectoryWatcher {
    private final Logger logger = Logger.getLogger(DirectoryWatcherCFDi.class);
    private final AtomicInteger ai = new AtomicInteger(0);
    private final CfdiCorasaProperties properties;
    private final List<String> series;

    DirectoryWatcherCFDi(String pend, List<String> series, CfdiCorasaProperties properties) {
        super(pend);
        this.series = series;
        this.properties = properties;
    }

    @Override
    public void procesarDocumentoAgregado(File documento) {
        procesar(documento);
    }

    @Override
    public void procesarDocumentoModificado(File documento) {
        procesar(documento);
    }

    @Override
    public void procesarDocumentoEliminado(File documento) {
        //No se hace nada cuando se elimina un TXT.
    }

    private void procesar(File documento) {
        String[] aux = null;
        try {
            // This waits half a second before reading so the file can finish being written. Add
            // and modify events for one file both reach this method.
            Thread.sleep(500L);
            final String name = documento.getName().toLowerCase();

            // Only files whose name ends in .txt, in any letter case, are processed.
            if (documento.exists() && name.endsWith(".txt") && documento.exists()) {
                StaticTxt staticTxt = new StaticTxt(documento);
                aux = Util.separarSerieFolio(staticTxt.getSerieFolio());
                // A TXT with neither serie nor folio is skipped.
                if ((!StringUtils.isBlank(aux[0]) || !StringUtils.isBlank(aux[1])))
                    if (documentoValido(name, aux[0], aux[1])) {
                        FacturaPAC fp = new FacturaPAC(documento, aux[0], aux[1]);
                        MainTable mt = fp.procesar(properties);
                        // The registros list is observable and bound to the UI, so the row is
                        // added on the JavaFX application thread.
                        Platform.runLater(() -> properties.registrosProperty().getValue().add(mt));
                    } else {
                        // Not registered by this run, so the key another run holds stays.
                        aux = null;
                    }
            }

        } catch (Exception e) {
            logger.error("Error en el monitor de carpetas en el documento: " + documento.getName(), e);
            OpenCorasaDialogs.openStackTrace("Error en el monitor de carpetas en el documento: " + documento.getName(), e);
        } finally {
            // This runs whenever this run registered the serie and folio, whatever the outcome. It
            // drops the serie+folio key so the same document can be picked up again.
            synchronized (CfdiCorasaApp.enProceso) {
                if (null != aux && !CfdiCorasaApp.enProceso.isEmpty() && aux.length >= 2)
                    CfdiCorasaApp.enProceso.remove(aux[0] + aux[1]);
            }
        }
    }

    /**
     * The series is checked first. Because of the && short-circuit, an unknown series never gets
     * registered in enProceso.
     */
    private boolean documentoValido(final String name, String serie, String folio) {
        //Se revisa que la serie del TXT se encuentre dentro de las series registradas en las configuraciones.
        return series.contains(serie) &&
                //Se revisa que el TXT no sea un documento que ya se estaba procesando.
                registrarEnProceso(name, serie + folio);
    }

    /**
     * Returns true and registers the serie+folio key when it is not yet in process. Returns false
     * when it already is. Check and add hold the shared list's lock, as the removal does, so
     * watchers of other folders can't both take one key.
     */
    private boolean registrarEnProceso(String docName, String serieFolio) {
        boolean continuar = true;

        SysTray.getInstance().mostrarMensaje(docName, "Revisando si el archivo ya se encontraba en proceso.",
                TrayIcon.MessageType.INFO, false);
        synchronized (CfdiCorasaApp.enProceso) {
            if (CfdiCorasaApp.enProceso.size() != 0 && CfdiCorasaApp.enProceso.contains(serieFolio)) {
                SysTray.getInstance().mostrarMensaje(docName, "El TXT ya se encuentra en proceso.",
                        TrayIcon.MessageType.INFO, false);
                continuar = false;
            } else {
                // New keys are inserted at the front of the list.
                CfdiCorasaApp.enProceso.add(0, serieFolio);
                SysTray.getInstance().mostrarMensaje(docName, "Iniciando el proceso del TXT.",
                        TrayIcon.MessageType.INFO, false);
            }
        }
        return continuar;
    }
}
