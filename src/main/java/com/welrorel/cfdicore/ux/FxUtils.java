package com.welrorel.cfdicore.ux;

import java.util.List;
import javafx.application.Platform;
import javafx.collections.FXCollections;
import javafx.collections.ListChangeListener;
import javafx.collections.ObservableList;
import javafx.scene.control.ComboBox;
import javafx.scene.control.ComboBoxBase;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyEvent;
import javafx.scene.text.Text;
import javafx.util.StringConverter;

/**
 * Utilerías para controles JavaFX: columnas de tabla ajustadas a su contenido, desplazamiento a las filas nuevas y
 * combos editables que filtran sus elementos mientras se escribe.
 */
public final class FxUtils {

    /** Decide si un elemento del combo coincide con el texto escrito. */
    @FunctionalInterface
    public interface AutoCompleteComparator<T> {
        boolean matches(String typedText, T item);
    }

    private static final String MAESTRA = "fxutils.maestra";
    private static final String FILTRADA = "fxutils.filtrada";
    private static final String FILTRANDO = "fxutils.filtrando";
    private static final int FILAS_MEDIDAS = 500;
    private static final double ANCHO_MAXIMO = 500;

    private FxUtils() {
    }

    /** Ajusta el ancho de cada columna a su encabezado y a su contenido cada vez que cambian las filas. */
    public static <T> void autoFitTable(TableView<T> tabla) {
        tabla.setColumnResizePolicy(TableView.UNCONSTRAINED_RESIZE_POLICY);
        alCambiarFilas(tabla, c -> Platform.runLater(() -> ajustarColumnas(tabla)));
        Platform.runLater(() -> ajustarColumnas(tabla));
    }

    private static <T> void ajustarColumnas(TableView<T> tabla) {
        Text medida = new Text();
        int filas = tabla.getItems() == null ? 0 : Math.min(tabla.getItems().size(), FILAS_MEDIDAS);
        for (TableColumn<T, ?> columna : tabla.getVisibleLeafColumns()) {
            double ancho = ancho(medida, columna.getText());
            for (int i = 0; i < filas; i++) {
                Object valor = columna.getCellData(i);
                if (valor != null) {
                    ancho = Math.max(ancho, ancho(medida, valor.toString()));
                }
            }
            columna.setPrefWidth(Math.min(ancho + 24, ANCHO_MAXIMO));
        }
    }

    private static double ancho(Text medida, String texto) {
        medida.setText(texto == null ? "" : texto);
        return medida.getLayoutBounds().getWidth();
    }

    /** Lleva la tabla a la última fila cada vez que se agregan filas. */
    public static <T> void addAutoScroll(TableView<T> tabla) {
        alCambiarFilas(tabla, c -> {
            boolean agregadas = false;
            while (c != null && c.next()) {
                agregadas |= c.wasAdded();
            }
            if (agregadas) {
                Platform.runLater(() -> {
                    if (!tabla.getItems().isEmpty()) {
                        tabla.scrollTo(tabla.getItems().size() - 1);
                    }
                });
            }
        });
    }

    /**
     * Escucha los cambios de la lista de filas, también cuando la tabla recibe otra lista; al cambiar de lista el
     * oyente recibe null. Las listas pueden cambiar fuera del hilo de JavaFX, por eso los oyentes usan runLater.
     */
    private static <T> void alCambiarFilas(TableView<T> tabla, ListChangeListener<T> oyente) {
        if (tabla.getItems() != null) {
            tabla.getItems().addListener(oyente);
        }
        tabla.itemsProperty().addListener((obs, anterior, nueva) -> {
            if (anterior != null) {
                anterior.removeListener(oyente);
            }
            if (nueva != null) {
                nueva.addListener(oyente);
            }
            oyente.onChanged(null);
        });
    }

    /**
     * Hace editable el combo y, mientras se escribe, muestra sólo los elementos que coinciden según el comparador.
     * Al confirmar el texto (Enter o al salir del combo) el valor es el elemento cuyo texto es igual al escrito, o el
     * único que coincide, o null. Los elementos pueden agregarse al combo después de esta llamada.
     */
    public static <T> void autoCompleteComboBoxPlus(ComboBox<T> combo, AutoCompleteComparator<T> comparador) {
        combo.setEditable(true);
        combo.getProperties().put(MAESTRA, combo.getItems());
        combo.itemsProperty().addListener((obs, anterior, nueva) -> {
            if (nueva != combo.getProperties().get(FILTRADA)) {
                combo.getProperties().put(MAESTRA, nueva);
            }
        });
        combo.setConverter(new StringConverter<T>() {
            @Override
            public String toString(T item) {
                return item == null ? "" : item.toString();
            }

            @Override
            public T fromString(String texto) {
                if (texto == null || texto.isBlank()) {
                    return null;
                }
                T unico = null;
                int coincidencias = 0;
                for (T item : maestra(combo)) {
                    if (item == null) {
                        continue;
                    }
                    if (item.toString().equalsIgnoreCase(texto.trim())) {
                        return item;
                    }
                    if (comparador.matches(texto, item)) {
                        unico = item;
                        coincidencias++;
                    }
                }
                return coincidencias == 1 ? unico : null;
            }
        });
        combo.getEditor().addEventHandler(KeyEvent.KEY_RELEASED, e -> {
            KeyCode k = e.getCode();
            if (k.isNavigationKey() || k.isModifierKey() || k.isFunctionKey() || k == KeyCode.ENTER
                    || k == KeyCode.ESCAPE || k == KeyCode.TAB) {
                return;
            }
            filtrar(combo, comparador);
        });
        combo.addEventHandler(ComboBoxBase.ON_HIDDEN, e -> restaurar(combo));
        combo.focusedProperty().addListener((obs, antes, ahora) -> {
            if (!ahora) {
                restaurar(combo);
            }
        });
    }

    /** Vuelve a mostrar todos los elementos al cerrar la lista o al salir del combo. */
    private static <T> void restaurar(ComboBox<T> combo) {
        if (combo.getProperties().get(FILTRANDO) == null && combo.getItems() != maestra(combo)) {
            cambiarElementos(combo, maestra(combo));
        }
    }

    private static <T> void filtrar(ComboBox<T> combo, AutoCompleteComparator<T> comparador) {
        String texto = combo.getEditor().getText();
        ObservableList<T> lista = maestra(combo);
        if (texto != null && !texto.isEmpty()) {
            lista = FXCollections.observableArrayList();
            for (T item : maestra(combo)) {
                if (item != null && comparador.matches(texto, item)) {
                    lista.add(item);
                }
            }
            combo.getProperties().put(FILTRADA, lista);
        }
        combo.getProperties().put(FILTRANDO, Boolean.TRUE);
        try {
            combo.hide();
            cambiarElementos(combo, lista);
            if (!lista.isEmpty() && combo.getScene() != null) {
                combo.show();
            }
        } finally {
            combo.getProperties().remove(FILTRANDO);
        }
    }

    /** Cambia los elementos del combo conservando el texto escrito y la posición del cursor. */
    private static <T> void cambiarElementos(ComboBox<T> combo, ObservableList<T> lista) {
        String texto = combo.getEditor().getText();
        int cursor = combo.getEditor().getCaretPosition();
        combo.setItems(lista);
        combo.getEditor().setText(texto);
        combo.getEditor().positionCaret(Math.min(cursor, texto == null ? 0 : texto.length()));
    }

    @SuppressWarnings("unchecked")
    private static <T> ObservableList<T> maestra(ComboBox<T> combo) {
        Object m = combo.getProperties().get(MAESTRA);
        return m != null ? (ObservableList<T>) m : combo.getItems();
    }

    /**
     * El elemento realmente elegido en el combo (también en uno con autocompletado), o null si el valor o el texto
     * escrito no corresponde a ninguno de sus elementos.
     */
    public static <T> T getComboBoxValue(ComboBox<T> combo) {
        List<T> elementos = maestra(combo);
        // The selected item first: a selection listener runs before the combo takes it as its value.
        T valor = combo.getSelectionModel().getSelectedItem();
        if (valor == null || !elementos.contains(valor)) {
            valor = combo.getValue();
        }
        if ((valor == null || !elementos.contains(valor)) && combo.isEditable() && combo.getConverter() != null) {
            valor = combo.getConverter().fromString(combo.getEditor().getText());
        }
        if (valor == null || !elementos.contains(valor)) {
            return null;
        }
        return valor;
    }
}
