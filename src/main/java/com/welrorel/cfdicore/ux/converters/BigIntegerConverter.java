package com.welrorel.cfdicore.ux.converters;

import java.math.BigInteger;

/**
 * Convierte texto en {@link BigInteger} y viceversa (folios). El texto vacío o que no es un entero da null.
 */
public class BigIntegerConverter extends ConvertidorNumero<BigInteger> {

    public BigIntegerConverter() {
        super(BigInteger::new);
    }
}
