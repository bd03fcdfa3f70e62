/*
 * Error, confirmation, about and feedback dialogs that can be requested from any thread. Error
 * traces are posted to the JavaFX thread without waiting. When Platform.runLater fails because the
 * toolkit is not running, the error falls back to a Swing dialog or to the log alone.
 * Confirmations go through FxDialogs.enHiloFx, so the caller blocks until the answer comes. The
 * about and feedback windows go through enFx, which does not wait. The feedback window sends mail
 * on a background thread and reports the result on the JavaFX thread.
 */
package com.welrorel.cfdicore.ux;

import com.welrorel.cfdicore.Servicios;
import com.welrorel.cfdicore.email.EmailEnvio;
import com.welrorel.cfdicore.objects.EmailObject;
import com.welrorel.cfdicore.objects.Respuesta;
import java.awt.GraphicsEnvironment;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.Optional;
import javafx.application.Platform;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.Scene;
import javafx.scene.control.Alert;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonType;
import javafx.scene.control.ChoiceBox;
import javafx.scene.control.Label;
import javafx.scene.control.TextArea;
import javafx.scene.control.TextField;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.VBox;
import javafx.scene.text.Font;
import javafx.scene.text.FontWeight;
import javafx.stage.Modality;
import javafx.stage.Stage;
import javafx.stage.Window;
import javax.swing.JOptionPane;
import javax.swing.JScrollPane;
import javax.swing.SwingUtilities;
import org.apache.log4j.Logger;

/**
 * Diálogos propios del programa: errores con su traza, confirmaciones, "Acerca de" y "Quejas y sugerencias".
 * Todos se pueden llamar desde cualquier hilo; la traza de error también antes de que arranque JavaFX.
 */
public final class OpenCorasaDialogs {

    private static final Logger logger = Logger.getLogger(OpenCorasaDialogs.class);

    private OpenCorasaDialogs() {
    }

    /** Muestra un error con su traza, sin ventana dueña. */
    public static void openStackTrace(String message, Throwable ex) {
        openStackTrace(null, message, ex);
    }

    /**
     * Muestra un error con su traza sin esperar a que se cierre. Si JavaFX aún no está iniciado, usa un diálogo de
     * Swing (que sí espera) o, sin pantalla, sólo lo registra en el log.
     */
    public static void openStackTrace(Window owner, String message, Throwable ex) {
        // The trace text is built on the calling thread before any hand-off, so the JavaFX alert
        // and the Swing fallback show the same text; a null ex gives an empty trace.
        String traza = traza(ex);
        try {
            // Platform.runLater throws IllegalStateException when the JavaFX toolkit has not
            // started, and that is what selects the fallback below.
            Platform.runLater(() -> mostrarTraza(owner, message, ex, traza));
        } catch (IllegalStateException e) {
            // Logged first, so the error is recorded even when no dialog can be shown.
            logger.error(message, ex);
            // Without a display Swing cannot open a window, so only the log entry remains.
            if (GraphicsEnvironment.isHeadless()) {
                return;
            }
            Runnable swing = () -> {
                javax.swing.JTextArea area = new javax.swing.JTextArea(traza, 15, 60);
                area.setEditable(false);
                // The message and a scrolling, read-only trace area are passed together as an
                // Object[] message, which JOptionPane stacks vertically.
                JOptionPane.showMessageDialog(null, new Object[]{message, new JScrollPane(area)}, "Error",
                        JOptionPane.ERROR_MESSAGE);
            };
            try {
                if (SwingUtilities.isEventDispatchThread()) {
                    swing.run();
                } else {
                    // invokeAndWait cannot be called from the event dispatch thread, so that case
                    // runs the dialog directly; from any other thread the caller blocks until the
                    // dialog closes.
                    SwingUtilities.invokeAndWait(swing);
                }
            } catch (Exception se) {
                // Failures of the Swing dialog are only logged, and the method still returns
                // normally.
                logger.error("No se pudo mostrar el error en pantalla.", se);
            }
        }
    }

    private static void mostrarTraza(Window owner, String message, Throwable ex, String traza) {
        Alert alert = new Alert(Alert.AlertType.ERROR);
        if (owner != null) {
            alert.initOwner(owner);
        }
        alert.setTitle("Error");
        alert.setHeaderText(message);
        // Shows the exception message, or toString when the message is null, and leaves the
        // content empty when ex is null.
        alert.setContentText(ex == null ? null : (ex.getMessage() != null ? ex.getMessage() : ex.toString()));
        TextArea area = new TextArea(traza);
        area.setEditable(false);
        area.setMaxWidth(Double.MAX_VALUE);
        area.setMaxHeight(Double.MAX_VALUE);
        VBox.setVgrow(area, Priority.ALWAYS);
        // The full trace sits in the expandable section, so the collapsed alert shows only the
        // header and the message.
        alert.getDialogPane().setExpandableContent(new VBox(5, new Label("Traza del error:"), area));
        // Uses show rather than showAndWait, since this runs as a runLater task and the caller of
        // openStackTrace does not wait.
        alert.show();
    }

    private static String traza(Throwable ex) {
        // Returns an empty string for a null throwable, so callers may pass a null ex.
        if (ex == null) {
            return "";
        }
        StringWriter sw = new StringWriter();
        ex.printStackTrace(new PrintWriter(sw));
        return sw.toString();
    }

    /**
     * Pregunta al usuario y espera su respuesta, también desde un hilo que no es el de JavaFX.
     *
     * @return true si el usuario aceptó
     */
    public static boolean confirmationDialog(String title, String header, String content) {
        try {
            // enHiloFx runs the lambda directly on the JavaFX thread or waits for it from another
            // thread. It returns null when the wait is interrupted or the task fails, and rethrows
            // IllegalStateException when the toolkit is not running.
            Boolean r = FxDialogs.enHiloFx(() -> {
                Alert alert = new Alert(Alert.AlertType.CONFIRMATION);
                alert.setTitle(title);
                alert.setHeaderText(header);
                alert.setContentText(content);
                try {
                    // showAndWait throws IllegalStateException during animation or layout
                    // processing; that case is logged and counted as a refusal.
                    Optional<ButtonType> boton = alert.showAndWait();
                    return boton.isPresent() && boton.get() == ButtonType.OK;
                } catch (IllegalStateException e) {
                    logger.error("No se puede esperar una confirmación en este momento: " + header, e);
                    return false;
                }
            });
            // A null result from an interrupted wait or a failed task counts as not accepted, so
            // true comes back only for an OK click.
            return r != null && r;
        } catch (IllegalStateException e) {
            // When the toolkit has not started, the failure is logged and the answer is false.
            logger.error("JavaFX no está iniciado; no se pudo confirmar: " + header);
            return false;
        }
    }

    /** Abre la ventana "Acerca de" con los datos del programa; {@code version} puede ser null. */
    public static void openAboutBox(Window owner, String appName, String description, String version, String author,
            String email) throws IOException {
        // Does not wait: called off the JavaFX thread, the method returns before the window
        // appears.
        enFx(() -> {
            Label nombre = new Label(appName);
            nombre.setFont(Font.font(null, FontWeight.BOLD, 18));
            Label desc = new Label(description);
            desc.setWrapText(true);
            desc.setMaxWidth(420);
            // A null version is shown as "de desarrollo".
            VBox caja = new VBox(8, nombre, new Label("Versión: " + (version != null ? version : "de desarrollo")),
                    desc, new Label("Autor: " + author), new Label("Contacto: " + email));
            Alert alert = new Alert(Alert.AlertType.INFORMATION);
            if (owner != null) {
                alert.initOwner(owner);
            }
            alert.setTitle("Acerca de " + appName);
            alert.setHeaderText(null);
            alert.getDialogPane().setContent(caja);
            alert.show();
        });
    }

    /**
     * Abre la ventana "Quejas y sugerencias": el texto se envía por correo a soporte ({@code soporte.para} de
     * {@link Servicios}) y se informa el resultado del envío.
     */
    public static void openQuejaSugerencia(Window owner) throws IOException {
        enFx(() -> {
            Stage stage = new Stage();
            if (owner != null) {
                stage.initOwner(owner);
                // Modal to the owner window only when an owner is given; without one the stage is
                // an independent window.
                stage.initModality(Modality.WINDOW_MODAL);
            }
            stage.setTitle("Quejas y sugerencias");
            ChoiceBox<String> tipo = new ChoiceBox<>();
            tipo.getItems().addAll("Queja", "Sugerencia");
            tipo.getSelectionModel().selectFirst();
            TextField contacto = new TextField();
            contacto.setPromptText("Nombre y correo o teléfono de contacto");
            TextArea texto = new TextArea();
            texto.setWrapText(true);
            texto.setPromptText("Escriba aquí su queja o sugerencia");
            VBox.setVgrow(texto, Priority.ALWAYS);
            Button enviar = new Button("Enviar");
            Button cancelar = new Button("Cancelar");
            cancelar.setOnAction(e -> stage.close());
            // Send stays disabled while the message text is empty. A bound property cannot be set
            // directly, which is why the click handler unbinds before calling setDisable.
            enviar.disableProperty().bind(texto.textProperty().isEmpty());
            enviar.setOnAction(e -> {
                EmailObject correo = new EmailObject();
                // The subject is the selected type plus the contact text, or "un usuario" when the
                // contact is blank.
                correo.setAsunto(tipo.getValue() + " de " + (contacto.getText().isBlank() ? "un usuario" : contacto.getText()));
                correo.setMensaje(texto.getText() + "\n\nContacto: " + contacto.getText());
                // The recipient is read from Servicios under the key soporte.para each time Send
                // is clicked, not when the window opens.
                correo.setPara(Servicios.get("soporte.para"));
                // Unbinding lets setDisable lock the button while the mail is being sent, which
                // blocks a second send.
                enviar.disableProperty().unbind();
                enviar.setDisable(true);
                // Sending runs off the JavaFX thread, so the window stays responsive during the
                // mail call. Results are posted back with runLater because controls may only be
                // touched on the JavaFX thread.
                Thread hilo = new Thread(() -> {
                    Respuesta r = new EmailEnvio().sendEmail(correo);
                    Platform.runLater(() -> {
                        // A null Respuesta or an isExito of false is treated as a failure.
                        if (r != null && r.isExito()) {
                            FxDialogs.messageDialog(stage, "Quejas y sugerencias", "Mensaje enviado",
                                    "Gracias, su " + tipo.getValue().toLowerCase() + " fue enviada a soporte.",
                                    Alert.AlertType.INFORMATION);
                            // messageDialog waits on the JavaFX thread until its alert is closed,
                            // so the window closes only after the user dismisses the confirmation.
                            stage.close();
                        } else {
                            // On failure the content joins getErrorGeneral and each detailed error
                            // on separate lines; a null Respuesta leaves the content empty.
                            FxDialogs.messageDialog(stage, "Quejas y sugerencias", "No se pudo enviar el mensaje",
                                    r == null ? null : r.getErrorGeneral() + "\n" + String.join("\n", r.getErroresDetallados()),
                                    Alert.AlertType.ERROR);
                            // Restoring the binding brings back the empty-text rule, so the user
                            // can edit and retry while the window stays open.
                            enviar.disableProperty().bind(texto.textProperty().isEmpty());
                        }
                    });
                }, "envio-queja-sugerencia");
                // Set as a daemon, so a pending send does not keep the JVM alive after the
                // application exits.
                hilo.setDaemon(true);
                hilo.start();
            });
            HBox botones = new HBox(8, cancelar, enviar);
            botones.setAlignment(Pos.CENTER_RIGHT);
            VBox raiz = new VBox(8, new Label("Tipo:"), tipo, new Label("Contacto:"), contacto,
                    new Label("Mensaje:"), texto, botones);
            raiz.setPadding(new Insets(12));
            stage.setScene(new Scene(raiz, 460, 380));
            stage.show();
        });
    }

    /** Ejecuta en el hilo de JavaFX sin esperar (las ventanas se abren también desde el menú de la bandeja). */
    private static void enFx(Runnable r) {
        // Runs inline on the JavaFX thread and queues the work otherwise. If the toolkit is not
        // running, Platform.runLater throws IllegalStateException, and that exception reaches the
        // caller.
        if (Platform.isFxApplicationThread()) {
            r.run();
        } else {
            Platform.runLater(r);
        }
    }
}
