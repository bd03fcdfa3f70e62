package com.welrorel.cfdicore.ux.converters;

import java.math.BigInteger;
import javafx.util.StringConverter;

/**
 * Convierte texto en {@link BigInteger} y viceversa (folios). El texto vacío o que no es un entero da null.
 */
public class BigIntegerConverter extends StringConverter<BigInteger> {

    @Override
    public String toString(BigInteger valor) {
        return valor == null ? "" : valor.toString();
    }

    @Override
    public BigInteger fromString(String texto) {
        if (texto == null || texto.isBlank()) {
            return null;
        }
        try {
            return new BigInteger(texto.trim());
        } catch (NumberFormatException e) {
            return null;
        }
    }
}
