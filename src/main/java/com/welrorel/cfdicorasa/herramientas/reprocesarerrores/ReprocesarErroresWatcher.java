/*
 * Turns changes in one watched folder into rows of the shared table list. An added ".txt" file
 * becomes a row when it parses and its series matches a configured branch. A deleted file removes
 * every row with the same name, and modifications are ignored.
 */
package com.welrorel.cfdicorasa.herramientas.reprocesarerrores;

import com.welrorel.cfdicore.DirectoryWatcher;
import com.welrorel.cfdicore.Util;
import com.welrorel.cfdicore.configuracion.cfdi.ConfiguracionCFDi;
import com.welrorel.cfdicore.configuracion.cfdi.ConfiguracionSucursalCFDi;

import java.io.File;

import javafx.beans.property.ObjectProperty;
import javafx.collections.ObservableList;

import org.apache.log4j.Logger;

public class ReprocesarErroresWatcher extends DirectoryWatcher {

    private final Logger logger = Logger.getLogger(ReprocesarErroresWatcher.class);

    private ConfiguracionCFDi config = null;

    private ObjectProperty<ObservableList<TablaReprocesarErrores>> tabla;

    public ReprocesarErroresWatcher(String carpeta, ObjectProperty<ObservableList<TablaReprocesarErrores>> tabla) {
        super(carpeta);

        this.tabla = tabla;

        // If the configuration can't be read, config stays null and refreshFiles adds no rows for
        // the life of this watcher.
        try {
            this.config = ConfiguracionCFDi.getInstance();
        } catch (Exception e) {
            logger.error("Ocurrió un error al leer la configuración para procesar el archivo.", e);
        }
    }

    public void refreshFiles(File documento) {
        // The extension test ignores case, so "A1.TXT" is read as well.
        if (documento.getName().toLowerCase().endsWith(".txt")) {
            TablaReprocesarErrores tre = null;

            //Obtenemos y pre armamos la información para mostrarla en la tabla del formulario
            try {
                // A file that fails to parse is logged and skipped, leaving tre null.
                tre = new TablaReprocesarErrores(documento);
            } catch (Exception e) {
                logger.error("Ocurrió un error al leer la inforación del archivo.", e);
            }

            //Si la información esta bien, agregamos el elemento al a tabla.
            if (tre != null && config != null) {
                // Rows whose series has no configured branch are left out, matching the lookup the
                // reprocess button uses.
                String serie = Util.separarSerieFolio(tre.getFolio())[0];
                ConfiguracionSucursalCFDi cs = config.getSucursal(serie);

                if (cs != null) {
                    tabla.get().add(tre);
                }
            }
        }
    }

    public void deleteFiles(File file) {
        // Matches on the name alone, ignoring case and folder, and removes every row with that
        // name.
        tabla.get().removeIf(ti -> {
            File aux = new File(ti.getFile());
            return aux.getName().equalsIgnoreCase(file.getName());
        });
    }

    @Override
    public void procesarDocumentoAgregado(File documento) {
        refreshFiles(documento);
    }

    /**
     * Changes to an existing file leave its row as it was.
     */
    @Override
    public void procesarDocumentoModificado(File documento) {
    }

    @Override
    public void procesarDocumentoEliminado(File documento) {
        deleteFiles(documento);
    }
}
