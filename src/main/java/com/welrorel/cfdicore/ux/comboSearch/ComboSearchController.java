/*
 * Lets the user find an item of a ComboBox by its toString text in two ways. keyAction returns a
 * key handler that builds up typed characters in the combo's own properties map and selects the
 * first item that starts with that text, or else contains it. F3 and searchAction both open the
 * same modal dialog through buscar. The dialog filters a live view of the combo's items and, once
 * an item is confirmed, selects it in the combo.
 */
package com.welrorel.cfdicore.ux.comboSearch;

import java.util.Locale;
import java.util.Optional;
import javafx.application.Platform;
import javafx.collections.transformation.FilteredList;
import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.scene.control.ButtonType;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Dialog;
import javafx.scene.control.Label;
import javafx.scene.control.ListView;
import javafx.scene.control.TextField;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyEvent;
import javafx.scene.input.MouseButton;
import javafx.scene.layout.Priority;
import javafx.scene.layout.VBox;

/**
 * Búsqueda en los elementos de un combo. {@link #searchAction} abre un diálogo con un filtro de texto sobre los
 * elementos del combo y selecciona en él el elegido; {@link #keyAction} salta al elemento que empieza con lo que se
 * teclea sobre el combo y abre el mismo diálogo con F3.
 */
public final class ComboSearchController {

    /**
     * Keys into the combo's properties map, where the typed text and the time of the last key
     * persist between key events of that one combo.
     */
    private static final String TECLEADO = "comboSearch.tecleado";
    private static final String ULTIMA_TECLA = "comboSearch.ultimaTecla";
    /**
     * Keys typed less than this many milliseconds apart extend the same search text.
     */
    private static final long PAUSA_MS = 1000;

    private ComboSearchController() {
    }

    /** Manejador de teclas del combo: el texto tecleado seguido selecciona el primer elemento que coincide; F3 busca. */
    public static <T> EventHandler<KeyEvent> keyAction(Class<T> tipo, ComboBox<T> combo) {
        return e -> {
            if (e.getCode() == KeyCode.F3) {
                buscar(tipo, combo);
                return;
            }
            String letra = e.getText();
            // Keys with no text, such as arrows, or whose text is a control character leave the
            // search text and the selection unchanged.
            if (letra == null || letra.isEmpty() || Character.isISOControl(letra.charAt(0))) {
                return;
            }
            long ahora = System.currentTimeMillis();
            Object ultima = combo.getProperties().get(ULTIMA_TECLA);
            // Example: typing m then e 300 ms apart gives "me"; a key after a pause of 1000 ms or
            // more starts over with just that letter.
            String tecleado = ultima != null && ahora - (Long) ultima < PAUSA_MS
                    ? combo.getProperties().get(TECLEADO) + letra : letra;
            combo.getProperties().put(TECLEADO, tecleado);
            combo.getProperties().put(ULTIMA_TECLA, ahora);
            // Prefix matches win; only when there is none is the first item containing the text
            // chosen.
            T encontrado = primero(combo, tecleado, true);
            if (encontrado == null) {
                encontrado = primero(combo, tecleado, false);
            }
            if (encontrado != null) {
                combo.getSelectionModel().select(encontrado);
            }
        };
    }

    /** Manejador del botón de búsqueda: abre el diálogo y selecciona en el combo el elemento elegido. */
    public static <T> EventHandler<ActionEvent> searchAction(Class<T> tipo, ComboBox<T> combo) {
        return e -> buscar(tipo, combo);
    }

    /**
     * Returns the first item in list order whose lowercased toString starts with the lowercased
     * text, or contains it when alInicio is false; null items are skipped and no match gives null.
     */
    private static <T> T primero(ComboBox<T> combo, String texto, boolean alInicio) {
        String buscado = texto.toLowerCase(Locale.ROOT);
        for (T item : combo.getItems()) {
            if (item == null) {
                continue;
            }
            String s = item.toString().toLowerCase(Locale.ROOT);
            if (alInicio ? s.startsWith(buscado) : s.contains(buscado)) {
                return item;
            }
        }
        return null;
    }

    private static <T> void buscar(Class<T> tipo, ComboBox<T> combo) {
        String nombre = tipo.getSimpleName().replaceFirst("^c_", "");
        Dialog<T> dialogo = new Dialog<>();
        if (combo.getScene() != null) {
            dialogo.initOwner(combo.getScene().getWindow());
        }
        dialogo.setTitle("Buscar " + nombre);
        TextField filtro = new TextField();
        filtro.setPromptText("Texto a buscar");
        // A view over the combo's own list, so the dialog shows the current items without copying
        // them.
        FilteredList<T> filtrados = new FilteredList<>(combo.getItems());
        ListView<T> lista = new ListView<>(filtrados);
        lista.setPrefSize(460, 320);
        VBox.setVgrow(lista, Priority.ALWAYS);
        filtro.textProperty().addListener((obs, antes, texto) -> {
            String buscado = texto.trim().toLowerCase(Locale.ROOT);
            filtrados.setPredicate(item -> buscado.isEmpty()
                    || (item != null && item.toString().toLowerCase(Locale.ROOT).contains(buscado)));
            // Selecting the first remaining item after each change lets Enter or OK take the top
            // match at once.
            lista.getSelectionModel().selectFirst();
        });
        filtro.setOnAction(e -> {
            if (lista.getSelectionModel().getSelectedItem() != null) {
                dialogo.setResult(lista.getSelectionModel().getSelectedItem());
                dialogo.close();
            }
        });
        lista.setOnMouseClicked(e -> {
            if (e.getButton() == MouseButton.PRIMARY && e.getClickCount() == 2
                    && lista.getSelectionModel().getSelectedItem() != null) {
                dialogo.setResult(lista.getSelectionModel().getSelectedItem());
                dialogo.close();
            }
        });
        if (combo.getValue() != null) {
            lista.getSelectionModel().select(combo.getValue());
            lista.scrollTo(combo.getValue());
        }
        dialogo.getDialogPane().setContent(new VBox(8, new Label(nombre + ":"), filtro, lista));
        dialogo.getDialogPane().getButtonTypes().addAll(ButtonType.OK, ButtonType.CANCEL);
        // OK stays disabled while nothing is selected in the list.
        dialogo.getDialogPane().lookupButton(ButtonType.OK).disableProperty()
                .bind(lista.getSelectionModel().selectedItemProperty().isNull());
        // Any other button yields null, which showAndWait turns into an empty Optional, so the
        // combo keeps its value.
        dialogo.setResultConverter(b -> b == ButtonType.OK ? lista.getSelectionModel().getSelectedItem() : null);
        // Deferred so the focus request runs once the dialog is showing rather than before its
        // window exists.
        Platform.runLater(filtro::requestFocus);
        Optional<T> elegido = dialogo.showAndWait();
        elegido.ifPresent(item -> combo.getSelectionModel().select(item));
    }
}
