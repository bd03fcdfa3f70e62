package com.welrorel.cfdicore.ux;

import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.FutureTask;
import javafx.application.Platform;
import javafx.scene.control.Alert;
import javafx.scene.control.Dialog;
import javafx.stage.Window;
import org.apache.log4j.Logger;

/**
 * Diálogos de mensaje simples. Se pueden llamar desde cualquier hilo: el diálogo se muestra en el hilo de JavaFX y
 * la llamada espera a que el usuario lo cierre.
 */
public final class FxDialogs {

    private static final Logger logger = Logger.getLogger(FxDialogs.class);

    private FxDialogs() {
    }

    /** Muestra un mensaje del tipo dado y espera a que se cierre; {@code owner} y {@code content} pueden ser null. */
    public static void messageDialog(Window owner, String title, String header, String content, Alert.AlertType type) {
        try {
            enHiloFx(() -> {
                Alert alert = new Alert(type);
                if (owner != null) {
                    alert.initOwner(owner);
                }
                alert.setTitle(title);
                alert.setHeaderText(header);
                alert.setContentText(content);
                mostrarYEsperar(alert);
                return null;
            });
        } catch (IllegalStateException e) {
            logger.error("JavaFX no está iniciado; no se mostró el mensaje: " + header + " " + content);
        }
    }

    /**
     * Muestra el diálogo y espera su respuesta; durante una animación o un cálculo de diseño, donde JavaFX no permite
     * esperar, sólo lo muestra.
     */
    static void mostrarYEsperar(Dialog<?> dialogo) {
        try {
            dialogo.showAndWait();
        } catch (IllegalStateException e) {
            dialogo.show();
        }
    }

    /**
     * Ejecuta la tarea en el hilo de JavaFX y devuelve su resultado, esperando si se llama desde otro hilo.
     *
     * @throws IllegalStateException si el toolkit de JavaFX no está iniciado
     */
    static <T> T enHiloFx(Callable<T> tarea) {
        try {
            if (Platform.isFxApplicationThread()) {
                return tarea.call();
            }
            FutureTask<T> futuro = new FutureTask<>(tarea);
            Platform.runLater(futuro);
            return futuro.get();
        } catch (IllegalStateException e) {
            throw e;
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            logger.error("Se interrumpió la espera del diálogo.", e);
            return null;
        } catch (ExecutionException e) {
            logger.error("Error al mostrar el diálogo.", e.getCause());
            return null;
        } catch (Exception e) {
            logger.error("Error al mostrar el diálogo.", e);
            return null;
        }
    }
}
