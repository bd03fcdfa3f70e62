package com.welrorel.cfdicore.ux.converters;

import java.math.BigDecimal;
import javafx.util.StringConverter;

/**
 * Convierte texto en {@link BigDecimal} y viceversa para enlazar campos de texto con propiedades numéricas.
 * El texto vacío o que no es un número da null; acepta separadores de miles ("1,234.50") y el signo "$".
 */
public class BigDecimalConverter extends StringConverter<BigDecimal> {

    @Override
    public String toString(BigDecimal valor) {
        return valor == null ? "" : valor.toPlainString();
    }

    @Override
    public BigDecimal fromString(String texto) {
        if (texto == null || texto.isBlank()) {
            return null;
        }
        try {
            return new BigDecimal(texto.trim().replace(",", "").replace("$", ""));
        } catch (NumberFormatException e) {
            return null;
        }
    }
}
