package com.welrorel.cfdicore.ux.converters;

import java.math.BigDecimal;

/**
 * Convierte texto en {@link BigDecimal} y viceversa para enlazar campos de texto con propiedades numéricas.
 * El texto vacío o que no es un número da null; acepta separadores de miles ("1,234.50") y el signo "$".
 */
public class BigDecimalConverter extends ConvertidorNumero<BigDecimal> {

    public BigDecimalConverter() {
        super(t -> new BigDecimal(t.replace(",", "").replace("$", "")));
    }

    @Override
    public String toString(BigDecimal valor) {
        return valor == null ? "" : valor.toPlainString();
    }
}
