/*
 * Test helpers that start the JavaFX runtime once, run code on its application thread and wait for
 * the result, load an FXML view into a hidden stage, and find and close whichever dialog appears.
 * iniciar must run before the others, since each of them queues work with Platform.runLater.
 */
package com.welrorel.cfdicorasa.herramientas;

import static org.junit.jupiter.api.Assertions.fail;

import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

import javafx.application.Platform;
import javafx.fxml.FXMLLoader;
import javafx.scene.Scene;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonType;
import javafx.scene.control.DialogPane;
import javafx.stage.Stage;
import javafx.stage.Window;

/** Ayudas de las pruebas de ventanas: JavaFX, abrir una vista y cerrar sus diálogos. */
public final class Ventanas {

    private Ventanas() {
    }

    /**
     * Platform.startup throws IllegalStateException when the toolkit is already running, so
     * catching it lets every test class call this. Turning off implicit exit keeps the runtime
     * alive after a test closes its last window, so later runLater work still runs.
     */
    public static void iniciar() {
        try {
            Platform.startup(() -> { });
        } catch (IllegalStateException yaIniciado) {
        }
        Platform.setImplicitExit(false);
    }

    /**
     * Blocks up to 30 seconds; an exception from c comes back wrapped in ExecutionException and a
     * stall gives TimeoutException. Because runLater keeps order, enFx(() -> null) also waits
     * until everything queued before it has run.
     */
    public static <T> T enFx(Callable<T> c) throws Exception {
        FutureTask<T> t = new FutureTask<>(c);
        Platform.runLater(t);
        return t.get(30, TimeUnit.SECONDS);
    }

    /** Carga la vista como CfdiCorasaApp (por stream) en una ventana sin mostrar. */
    public static FXMLLoader abrir(String fxml) throws Exception {
        return enFx(() -> {
            FXMLLoader loader = new FXMLLoader();
            new Stage().setScene(new Scene(loader.load(Ventanas.class.getResource(fxml).openStream())));
            return loader;
        });
    }

    /** Espera un diálogo, lo cierra con Aceptar y da "encabezado | contenido". */
    public static String dialogo() throws Exception {
        // Up to 400 polls with 50 ms pauses gives roughly 20 seconds for a dialog to appear.
        for (int i = 0; i < 400; i++) {
            String s = enFx(() -> {
                DialogPane dp = Window.getWindows().stream().filter(w -> w.getScene() != null)
                        .map(w -> w.getScene().getRoot()).filter(r -> r instanceof DialogPane)
                        .map(r -> (DialogPane) r).findFirst().orElse(null);
                if (dp == null) {
                    return null;
                }
                ((Button) dp.lookupButton(ButtonType.OK)).fire();
                return dp.getHeaderText() + " | " + dp.getContentText();
            });
            if (s != null) {
                return s;
            }
            Thread.sleep(50);
        }
        return fail("no apareció el diálogo");
    }
}
