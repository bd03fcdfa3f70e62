package com.welrorel.cfdicore.ux.converters;

import java.util.function.Function;
import javafx.util.StringConverter;

/**
 * Base de los convertidores de texto a número de este paquete: el texto vacío o que no se puede leer da null.
 */
abstract class ConvertidorNumero<T> extends StringConverter<T> {

    private final Function<String, T> leer;

    ConvertidorNumero(Function<String, T> leer) {
        this.leer = leer;
    }

    @Override
    public String toString(T valor) {
        return valor == null ? "" : valor.toString();
    }

    @Override
    public T fromString(String texto) {
        if (texto == null || texto.isBlank()) {
            return null;
        }
        try {
            return leer.apply(texto.trim());
        } catch (NumberFormatException e) {
            return null;
        }
    }
}
