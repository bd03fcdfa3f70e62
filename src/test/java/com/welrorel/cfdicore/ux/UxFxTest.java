/*
 * Tests two UI helpers on a running JavaFX toolkit. The first is a confirmation dialog opened from
 * a worker thread, which must block that thread until a button is pressed. The second is an
 * autocomplete combo box, which must filter its items as text is typed and report the chosen
 * element. The toolkit is started once in the @BeforeAll hook, and every scene-graph access goes
 * through enFx, which queues a task on the FX thread and waits for its result. pulsar polls the
 * open windows through enFx until a dialog appears, then fires one of its buttons. escribir
 * simulates typing.
 */
package com.welrorel.cfdicore.ux;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.concurrent.Callable;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;
import javafx.application.Platform;
import javafx.event.Event;
import javafx.scene.Scene;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonType;
import javafx.scene.control.ComboBox;
import javafx.scene.control.DialogPane;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyEvent;
import javafx.scene.layout.StackPane;
import javafx.stage.Stage;
import javafx.stage.Window;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** Necesita pantalla: correr con xvfb-run. */
class UxFxTest {

    @BeforeAll
    static void iniciarFx() {
        // Platform.startup throws IllegalStateException when the toolkit is already running in
        // this JVM, so swallowing it lets several test classes share one toolkit.
        try {
            Platform.startup(() -> { });
        } catch (IllegalStateException yaIniciado) {
            // otro test ya lo inició
        }
        // Without this, closing the last stage, as the combo test does, would let the FX runtime
        // exit, and later runLater calls in the same JVM would never run.
        Platform.setImplicitExit(false);
    }

    /**
     * Blocks the caller for up to 10 seconds. An exception thrown by c comes back wrapped in an
     * ExecutionException, and a stuck UI gives a TimeoutException instead of a hung build. It must
     * not be called from the FX thread itself, because the queued task could not run while get
     * blocks that thread.
     */
    private static <T> T enFx(Callable<T> c) throws Exception {
        FutureTask<T> f = new FutureTask<>(c);
        Platform.runLater(f);
        return f.get(10, TimeUnit.SECONDS);
    }

    /** Espera a que haya un diálogo abierto y pulsa su botón. */
    private static void pulsar(ButtonType boton) throws Exception {
        // Up to 100 attempts with a 50 ms pause between them, so about five seconds pass before
        // the test fails.
        for (int i = 0; i < 100; i++) {
            boolean pulsado = enFx(() -> {
                for (Window w : Window.getWindows()) {
                    // A window counts as a dialog when its scene root is a DialogPane, and the
                    // first showing one found gets the press.
                    if (w.isShowing() && w.getScene().getRoot() instanceof DialogPane) {
                        ((Button) ((DialogPane) w.getScene().getRoot()).lookupButton(boton)).fire();
                        return true;
                    }
                }
                return false;
            });
            if (pulsado) {
                return;
            }
            // The sleep happens on the test thread, outside enFx, so the FX thread stays free to
            // open the dialog in the meantime.
            Thread.sleep(50);
        }
        throw new AssertionError("no apareció el diálogo");
    }

    @Test
    void confirmacionDesdeHiloDeTrabajoEsperaLaRespuesta() throws Exception {
        // supplyAsync runs the call on a common-pool thread, so the dialog is requested from off
        // the FX thread, which is the case under test.
        CompletableFuture<Boolean> si = CompletableFuture.supplyAsync(
                () -> OpenCorasaDialogs.confirmationDialog("Confirmación", "¿Cancelar?", "No se podrá deshacer"));
        // If the future is already done after 300 ms, the dialog call returned without waiting for
        // the user.
        Thread.sleep(300);
        assertFalse(si.isDone(), "debe esperar al usuario");
        pulsar(ButtonType.OK);
        assertTrue(si.get(10, TimeUnit.SECONDS));

        // The second call passes a null detail text, and pressing CANCEL must yield false.
        CompletableFuture<Boolean> no = CompletableFuture.supplyAsync(
                () -> OpenCorasaDialogs.confirmationDialog("Confirmación", "¿Eliminar?", null));
        pulsar(ButtonType.CANCEL);
        assertFalse(no.get(10, TimeUnit.SECONDS));
    }

    @Test
    void comboConAutocompletadoDaElElementoElegido() throws Exception {
        // The whole scenario runs in one FX task because the combo and stage must be created and
        // used on the FX thread, and failed assertions surface through get.
        enFx(() -> {
            ComboBox<String> combo = new ComboBox<>();
            // The filter is a case-insensitive substring test, so "jal" matches only "Jalisco" and
            // the empty string matches every item.
            FxUtils.autoCompleteComboBoxPlus(combo, (t, item) -> item.toLowerCase().contains(t.toLowerCase()));
            // Los elementos se agregan después, como en el configurador.
            combo.getItems().addAll("Jalisco", "Nuevo León", "Nayarit");
            Stage stage = new Stage();
            stage.setScene(new Scene(new StackPane(combo), 300, 200));
            stage.show();

            escribir(combo, "jal");
            assertEquals(1, combo.getItems().size());
            combo.commitValue();
            assertEquals("Jalisco", FxUtils.getComboBoxValue(combo));
            combo.hide();
            // Hiding the popup restores the full list of three items while the value chosen from
            // the filtered list stays put.
            assertEquals(3, combo.getItems().size(), "al cerrar la lista vuelven todos los elementos");
            assertEquals("Jalisco", FxUtils.getComboBoxValue(combo));

            // "n" occurs in "Nuevo León" and "Nayarit" but not in "Jalisco", so two items remain
            // and the commit is ambiguous.
            escribir(combo, "n");
            assertEquals(2, combo.getItems().size());
            combo.commitValue();
            assertNull(FxUtils.getComboBoxValue(combo), "varias coincidencias no eligen ninguna");

            escribir(combo, "zzz");
            combo.commitValue();
            assertNull(combo.getValue());
            assertNull(FxUtils.getComboBoxValue(combo));

            // An empty filter matches all three items because contains("") is true.
            escribir(combo, "");
            assertEquals(3, combo.getItems().size());
            combo.getSelectionModel().select("Nayarit");
            // assertSame checks that the helper hands back the very instance held in the items
            // list.
            assertSame(combo.getItems().get(2), FxUtils.getComboBoxValue(combo));
            stage.close();
            return null;
        });
    }

    /**
     * Sets the editor text, then fires a KEY_RELEASED event with an arbitrary key so the combo's
     * key handling reruns the filter as if the user had typed.
     */
    private static void escribir(ComboBox<String> combo, String texto) {
        combo.getEditor().setText(texto);
        Event.fireEvent(combo.getEditor(), new KeyEvent(KeyEvent.KEY_RELEASED, "", "", KeyCode.A, false, false, false,
                false));
    }
}
