/*
 * Validates, on a JavaFX background task, the service and PAC of each branch enabled for the app
 * port against a remote check for one RFC. A failure while checking shows an error dialog on the
 * FX thread and then ends the process.
 */
package com.welrorel.cfdicorasa.tasks;

import com.welrorel.cfdicore.Util;
import com.welrorel.cfdicore.configuracion.cfdi.ConfiguracionSucursalCFDi;
import com.welrorel.cfdicore.objects.Respuesta;
import com.welrorel.cfdicore.ux.FxDialogs;

import java.util.ArrayList;
import java.util.List;

import javafx.application.Platform;
import javafx.concurrent.Task;
import javafx.scene.control.Alert;

import org.apache.log4j.Logger;

public class ValidarSoftwareTask extends Task<Respuesta> {

    private final Logger logger = Logger.getLogger(ValidarSoftwareTask.class);
    private String puertoApp;
    private String rfc;
    private List<String> servs;
    private List<ConfiguracionSucursalCFDi> css;

    public ValidarSoftwareTask(String rfc, List<ConfiguracionSucursalCFDi> css, String puertoApp) {
        this.css = css;
        this.puertoApp = puertoApp;
        this.rfc = rfc;
        this.servs = new ArrayList<>();
    }

    @Override
    public Respuesta call() {
        // Stays null when no branch is enabled; otherwise it holds the reply of the last check
        // made. With two enabled branches where the first fails and the second succeeds, the
        // success is returned.
        Respuesta respuesta = null;
        for (ConfiguracionSucursalCFDi cs : css) {
            if (cs.isHabilitarSucursal(puertoApp)) {
                try {
                    if (!servs.contains(cs.getServicio())) {
                        respuesta = Util.curlValidateServer(rfc, (cs.getServicio() + cs.getPAC()).toUpperCase());
                        if (respuesta != null && respuesta.isExito()) {
                            servs.add(cs.getServicio() + cs.getPAC());
                        }
                    }
                } catch (Exception e) {
                    logger.error("Error al validar servicio.", e);
                    // The dialog and exit run later on the FX thread, so the loop keeps checking
                    // further branches meanwhile.
                    Platform.runLater(() -> {
                        FxDialogs.messageDialog(null, "Error", e.getMessage(), "Ocurrió un error al validar el software.\nContacte a soporte técnico: soporte@empresa.example", Alert.AlertType.ERROR);
                        System.exit(0);
                    });
                }
            }
        }
        return respuesta;
    }

}
