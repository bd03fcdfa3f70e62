/*
 * JavaFX controller for a catalog-loading window: the user picks or types the path of an xls
 * spreadsheet, two buttons open official SAT pages, and the load button runs a
 * CargadorCatalogosTask on a daemon thread. Every control is bound bidirectionally to a
 * CargadorCatalogosProperties created in initialize, and the task gets that same object, so UI
 * state is changed by setting properties rather than touching controls. While loading, all inputs
 * are disabled and the button text changes. They are re-enabled when the task succeeds, after a
 * dialog shows its Respuesta. Closing the window cancels the task.
 */
package com.welrorel.cfdicorasa.herramientas.cargadorcatalogos;

import com.welrorel.cfdicore.Util;
import com.welrorel.cfdicore.objects.Respuesta;
import com.welrorel.cfdicore.ux.FxDialogs;
import com.welrorel.cfdicore.ux.OpenCorasaDialogs;

import java.io.File;
import java.net.URL;
import java.util.Objects;
import java.util.ResourceBundle;

import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.scene.control.Alert;
import javafx.scene.control.Button;
import javafx.scene.control.ProgressBar;
import javafx.scene.control.TextField;

import org.apache.log4j.Logger;

public class CargadorCatalogosController implements Initializable {

    private final Logger logger = Logger.getLogger(CargadorCatalogosController.class);

    private CargadorCatalogosProperties properties;

    @FXML
    private Button rutaBtn, anexo20, complementos, carga;

    @FXML
    private TextField rutaTxt;

    @FXML
    private ProgressBar progres;

    @Override
    public void initialize(URL url, ResourceBundle rb) {
        // Must run first: the handlers below read and write the properties object it creates.
        bindings();

        // The chooser filters on "xls" and starts from the path already in the text field. A
        // cancelled chooser returns null, so the previous path is kept.
        rutaBtn.setOnAction(ev -> {
            File file = Util.fileChooser(rutaTxt.getScene().getWindow(), rutaTxt.getText(), "xls");
            if (file != null) {
                // Setting the property updates the text field through the bidirectional binding.
                properties.stringRutaTxtProperty().setValue(file.getAbsolutePath());
            }
        });

        anexo20.setOnAction(ev -> {
            try {
                // Opens the SAT page for the Anexo 20 catalogs; any failure is logged and shown as
                // a stack-trace dialog.
                Util.irUrl("http://omawww.sat.gob.mx/tramitesyservicios/Paginas/anexo_20_version3-3.htm");
            } catch (Exception e) {
                logger.error("Ocurrió un error al abrir la página donde se encuentran los catálogos.", e);
                OpenCorasaDialogs.openStackTrace("Ocurrió un error al abrir la página donde se encuentran los catálogos.", e);
            }
        });

        complementos.setOnAction(ev -> {
            try {
                // Opens the SAT page for invoice complements, with the same error handling as the
                // Anexo 20 button.
                Util.irUrl("http://omawww.sat.gob.mx/factura/Paginas/emite_complementosdefactura.htm");
            } catch (Exception e) {
                logger.error("Ocurrió un error al abrir la página donde se encuentran los catálogos.", e);
                OpenCorasaDialogs.openStackTrace("Ocurrió un error al abrir la página donde se encuentran los catálogos.", e);
            }
        });

        carga.setOnAction(ev -> comenzarCarga());

    }

    private void bindings() {
        properties = new CargadorCatalogosProperties();

        rutaBtn.disableProperty().bindBidirectional(properties.disableRutaBtnProperty());
        anexo20.disableProperty().bindBidirectional(properties.disableAnexo20Property());
        complementos.disableProperty().bindBidirectional(properties.disableComplementoProperty());

        carga.disableProperty().bindBidirectional(properties.disableCargaProperty());
        carga.textProperty().bindBidirectional(properties.stringCargaProperty());

        rutaTxt.disableProperty().bindBidirectional(properties.disableRutaTxtProperty());
        // Bidirectional, so text typed by hand also reaches stringRutaTxt, which comenzarCarga
        // reads instead of the field.
        rutaTxt.textProperty().bindBidirectional(properties.stringRutaTxtProperty());

        progres.disableProperty().bindBidirectional(properties.disableProgressProperty());
        progres.progressProperty().bindBidirectional(properties.doubleProgressProperty());
    }

    private void comenzarCarga() {
        // The route starts as null before any path is chosen or typed; it counts as not found.
        File file = new File(Objects.toString(properties.stringRutaTxtProperty().getValue(), ""));

        // Only existence is checked here; a directory path also passes.
        if (!file.exists()) {
            FxDialogs.messageDialog(carga.getScene().getWindow(),
                    "Error",
                    "No se ha encontrado el archivo.",
                    "Asegurese de haber seleccionado un archivo válido.",
                    Alert.AlertType.ERROR);
            return;
        }

        // Locks every input before the task starts so a second load cannot be started from this
        // window.
        properties.disableRutaTxtProperty().setValue(true);
        properties.disableRutaBtnProperty().setValue(true);
        properties.disableAnexo20Property().setValue(true);
        properties.disableComplementoProperty().setValue(true);
        properties.disableCargaProperty().setValue(true);
        properties.stringCargaProperty().setValue("Cargando . . .");

        try {
            CargadorCatalogosTask xls = new CargadorCatalogosTask(file, properties);
            Thread t = new Thread(xls);
            // Daemon, so a running load does not keep the JVM alive on exit.
            t.setDaemon(true);
            t.start();
            // Task success handlers run on the FX thread, so the dialog and property updates are
            // allowed here. This is the only place the controls are re-enabled.
            xls.setOnSucceeded(ev -> {
                if (!xls.isCancelled()) {
                    Respuesta resp = xls.getValue();
                    // Title and icon follow isExito, the header is the general message, and the
                    // body joins the detailed errors with newlines.
                    FxDialogs.messageDialog(null,
                            resp.isExito() ? "Correcto" : "Error",
                            resp.getErrorGeneral(),
                            String.join("\n", resp.getErroresDetallados()),
                            resp.isExito() ? Alert.AlertType.INFORMATION : Alert.AlertType.ERROR);

                    properties.disableRutaTxtProperty().setValue(false);
                    properties.disableRutaBtnProperty().setValue(false);
                    properties.disableAnexo20Property().setValue(false);
                    properties.disableComplementoProperty().setValue(false);
                    properties.disableCargaProperty().setValue(false);
                    properties.stringCargaProperty().setValue("Cargar Catálogo");
                }
            });

            // Cancelling with interrupt lets the worker thread be interrupted; this replaces any
            // close handler the window had.
            carga.getScene().getWindow().setOnCloseRequest(ev -> xls.cancel(true));

        } catch (Exception ex) {
            logger.error("Error al cargar catálogo excel.", ex);
            OpenCorasaDialogs.openStackTrace("Error al cargar catálogo excel.", ex);
        }
    }

}
