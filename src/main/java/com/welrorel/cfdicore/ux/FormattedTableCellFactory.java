/*
 * Builds table cells for a column: each cell shows its item through the configured Format, or
 * through toString when no Format is set, and is aligned according to the configured
 * TextAlignment. Alignment is fixed when call creates a cell, while the format field is read on
 * every update.
 */
package com.welrorel.cfdicore.ux;

import java.text.Format;
import javafx.geometry.Pos;
import javafx.scene.control.TableCell;
import javafx.scene.control.TableColumn;
import javafx.scene.text.TextAlignment;
import javafx.util.Callback;

/**
 * Fábrica de celdas de tabla que muestran su valor con un {@link Format} (p. ej. moneda) y la alineación dada.
 */
public class FormattedTableCellFactory<S, T> implements Callback<TableColumn<S, T>, TableCell<S, T>> {

    private TextAlignment alignment = TextAlignment.LEFT;
    private Format format;

    public void setAlignment(TextAlignment alignment) {
        this.alignment = alignment;
    }

    public void setFormat(Format format) {
        this.format = format;
    }

    @Override
    public TableCell<S, T> call(TableColumn<S, T> columna) {
        TableCell<S, T> celda = new TableCell<S, T>() {
            @Override
            protected void updateItem(T item, boolean empty) {
                super.updateItem(item, empty);
                // Null items show as blank instead of the text "null", and empty rows clear text
                // left behind by a reused cell.
                if (empty || item == null) {
                    setText(null);
                } else if (format != null) {
                    // Format.format throws IllegalArgumentException when the item type does not
                    // fit the format, for example a String given to a NumberFormat.
                    setText(format.format(item));
                } else {
                    setText(item.toString());
                }
            }
        };
        celda.setTextAlignment(alignment);
        // Maps the text alignment to the cell's Pos; LEFT and JUSTIFY both fall to CENTER_LEFT.
        switch (alignment) {
            case RIGHT:
                celda.setAlignment(Pos.CENTER_RIGHT);
                break;
            case CENTER:
                celda.setAlignment(Pos.CENTER);
                break;
            default:
                celda.setAlignment(Pos.CENTER_LEFT);
        }
        return celda;
    }
}
