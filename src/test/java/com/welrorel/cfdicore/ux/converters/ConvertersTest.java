/*
 * Checks the BigDecimal, BigInteger and Integer string converters. Blank, malformed and
 * out-of-range text must give null instead of throwing. Valid text is trimmed, and for decimals a
 * currency sign and thousands separators are stripped. Formatting must print null as an empty
 * string and small values in plain notation.
 */
package com.welrorel.cfdicore.ux.converters;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.math.BigDecimal;
import java.math.BigInteger;
import org.junit.jupiter.api.Test;

class ConvertersTest {

    @Test
    void textoVacioOInvalidoDaNull() {
        // The input is used as the assertion message, so a failure names the offending text,
        // including null.
        for (String t : new String[]{null, "", "   ", "abc", "12x", "1.2.3"}) {
            assertNull(new BigDecimalConverter().fromString(t), t);
            assertNull(new BigIntegerConverter().fromString(t), t);
            assertNull(new IntegerConverter().fromString(t), t);
        }
        assertNull(new IntegerConverter().fromString("1.5"));
        assertNull(new BigIntegerConverter().fromString("1.5"));
        // The value exceeds Integer.MAX_VALUE (2147483647), so it must give null rather than
        // overflow.
        assertNull(new IntegerConverter().fromString("99999999999"));
    }

    @Test
    void textoValidoSeConvierte() {
        assertEquals(14, new IntegerConverter().fromString(" 14 "));
        assertEquals(new BigInteger("123456789012345678901234"),
                new BigIntegerConverter().fromString("123456789012345678901234"));
        // BigDecimal.equals compares scale, so "$1,234.50" must parse to exactly 1234.50 with two
        // decimals.
        assertEquals(new BigDecimal("1234.50"), new BigDecimalConverter().fromString("$1,234.50"));
        assertEquals(new BigDecimal("-3.2"), new BigDecimalConverter().fromString("-3.2"));
        assertEquals("", new BigDecimalConverter().toString(null));
        // 1E-5 must print in plain notation as "0.00001", not in scientific form.
        assertEquals("0.00001", new BigDecimalConverter().toString(new BigDecimal("1E-5")));
    }
}
