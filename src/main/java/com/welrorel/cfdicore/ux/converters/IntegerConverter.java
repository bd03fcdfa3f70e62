package com.welrorel.cfdicore.ux.converters;

import javafx.util.StringConverter;

/**
 * Convierte texto en {@link Integer} y viceversa (hora, minuto, segundo). El texto vacío o que no es un entero da null.
 */
public class IntegerConverter extends StringConverter<Integer> {

    @Override
    public String toString(Integer valor) {
        return valor == null ? "" : valor.toString();
    }

    @Override
    public Integer fromString(String texto) {
        if (texto == null || texto.isBlank()) {
            return null;
        }
        try {
            return Integer.valueOf(texto.trim());
        } catch (NumberFormatException e) {
            return null;
        }
    }
}
