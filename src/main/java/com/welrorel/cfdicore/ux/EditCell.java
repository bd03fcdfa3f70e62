package com.welrorel.cfdicore.ux;

import java.util.Objects;
import javafx.event.Event;
import javafx.scene.control.TableCell;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TablePosition;
import javafx.scene.control.TableView;
import javafx.scene.control.TextField;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyEvent;
import javafx.util.StringConverter;
import javafx.util.converter.DefaultStringConverter;

/**
 * Celda de tabla editable con un campo de texto. La edición se confirma con Enter y también al salir de la celda
 * (dispara {@code onEditCommit} de la columna); Escape la cancela.
 */
public class EditCell<S, T> extends TableCell<S, T> {

    private final TextField campo = new TextField();
    private final StringConverter<T> convertidor;
    /** Hay una edición sin confirmar ni cancelar con Escape (la tabla puede cancelar antes de que el campo pierda el foco). */
    private boolean pendiente;

    public EditCell(StringConverter<T> convertidor) {
        this.convertidor = convertidor;
        campo.setOnAction(e -> {
            commitEdit(convertidor.fromString(campo.getText()));
            e.consume();
        });
        campo.focusedProperty().addListener((obs, antes, ahora) -> {
            if (!ahora && pendiente) {
                commitEdit(convertidor.fromString(campo.getText()));
            }
        });
        campo.addEventFilter(KeyEvent.KEY_PRESSED, e -> {
            if (e.getCode() == KeyCode.ESCAPE) {
                pendiente = false;
                cancelEdit();
                e.consume();
            }
        });
    }

    /** Celda de texto editable para cualquier tipo de fila. */
    public static <S> EditCell<S, String> createStringEditCell() {
        return new EditCell<>(new DefaultStringConverter());
    }

    @Override
    protected void updateItem(T item, boolean empty) {
        super.updateItem(item, empty);
        if (empty) {
            setText(null);
            setGraphic(null);
        } else if (isEditing()) {
            campo.setText(convertidor.toString(item));
            setText(null);
            setGraphic(campo);
        } else {
            setText(convertidor.toString(item));
            setGraphic(null);
        }
    }

    @Override
    public void startEdit() {
        super.startEdit();
        if (!isEditing()) {
            return;
        }
        pendiente = true;
        campo.setText(convertidor.toString(getItem()));
        setText(null);
        setGraphic(campo);
        campo.selectAll();
        campo.requestFocus();
    }

    @Override
    public void cancelEdit() {
        super.cancelEdit();
        setText(convertidor.toString(getItem()));
        setGraphic(null);
    }

    @Override
    public void commitEdit(T valor) {
        pendiente = false;
        if (!isEditing()) {
            // La tabla ya terminó la edición (p. ej. al hacer clic en otra celda) antes de que el campo perdiera el
            // foco: el cambio se entrega a la columna directamente.
            TableView<S> tabla = getTableView();
            TableColumn<S, T> columna = getTableColumn();
            if (tabla != null && columna != null && !isEmpty() && !Objects.equals(valor, getItem())) {
                Event.fireEvent(columna, new TableColumn.CellEditEvent<>(tabla,
                        new TablePosition<>(tabla, getIndex(), columna), TableColumn.editCommitEvent(), valor));
            }
            setText(convertidor.toString(valor));
            setGraphic(null);
            return;
        }
        super.commitEdit(valor);
        setGraphic(null);
    }
}
