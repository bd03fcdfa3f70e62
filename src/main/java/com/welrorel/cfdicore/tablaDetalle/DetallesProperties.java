/*
 * Builds and shows, in one constructor call, a non-modal window that summarizes a Respuesta. The
 * window has a coloured result line, the general message, and a read-only text area with the
 * detailed messages joined one per line. Nothing is kept after construction; the window and its
 * Close button handle the rest.
 */
package com.welrorel.cfdicore.tablaDetalle;

import com.welrorel.cfdicore.Util;
import com.welrorel.cfdicore.objects.Respuesta;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.Scene;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.TextArea;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.VBox;
import javafx.stage.Stage;
import javafx.stage.Window;

/**
 * Ventana de detalle de una operación: muestra el resultado de una {@link Respuesta}, su mensaje general y sus
 * mensajes detallados. Se abre al construirse; debe crearse en el hilo de JavaFX.
 */
public class DetallesProperties {

    public DetallesProperties(Window owner, String titulo, Respuesta respuesta) {
        Stage stage = new Stage();
        // With a null owner the window is left unowned, so it is not tied to any parent window.
        if (owner != null) {
            stage.initOwner(owner);
        }
        stage.setTitle(titulo);
        stage.getIcons().add(Util.getLogoCorasa());

        // A null respuesta yields the no-information text and the red colour, because the colour
        // test below also requires a non-null respuesta.
        Label resultado = new Label(respuesta == null ? "Sin información de la operación."
                : respuesta.isExito() ? "Resultado: correcto" : "Resultado: con errores");
        resultado.setStyle("-fx-font-weight: bold; -fx-text-fill: "
                + (respuesta != null && respuesta.isExito() ? "green" : "firebrick") + ";");
        Label general = new Label(respuesta == null || respuesta.getErrorGeneral() == null ? ""
                : respuesta.getErrorGeneral());
        general.setWrapText(true);
        TextArea detalles = new TextArea(respuesta == null ? "" : String.join("\n", respuesta.getErroresDetallados()));
        detalles.setEditable(false);
        detalles.setWrapText(true);
        // Lets the details area take all extra height when the window is resized.
        VBox.setVgrow(detalles, Priority.ALWAYS);
        Button cerrar = new Button("Cerrar");
        // As the cancel button, pressing Escape fires this action and closes the window.
        cerrar.setCancelButton(true);
        cerrar.setOnAction(e -> stage.close());
        HBox botones = new HBox(cerrar);
        botones.setAlignment(Pos.CENTER_RIGHT);

        VBox raiz = new VBox(8, resultado, general, new Label("Detalle:"), detalles, botones);
        raiz.setPadding(new Insets(10));
        stage.setScene(new Scene(raiz, 640, 420));
        // show() does not block, so the constructor returns while the window is still open.
        stage.show();
    }
}
