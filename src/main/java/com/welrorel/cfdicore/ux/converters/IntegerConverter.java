package com.welrorel.cfdicore.ux.converters;

/**
 * Convierte texto en {@link Integer} y viceversa (hora, minuto, segundo). El texto vacío o que no es un entero da null.
 */
public class IntegerConverter extends ConvertidorNumero<Integer> {

    public IntegerConverter() {
        super(Integer::valueOf);
    }
}
