/*
 * Unit tests for ValidacionesRegex and the static Conversion helpers that need no database. Each
 * test builds inputs and checks the boolean or mapped code returned. Null, empty or unknown inputs
 * are expected to give false or null rather than throw.
 */
package com.welrorel.cfdicore;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

class ValidacionesRegexTest {

    private final ValidacionesRegex r = new ValidacionesRegex();

    @Test
    void rfc() {
        assertTrue(r.isRFC("XAXX010101000"));
        assertTrue(r.isRFC("AAA010101AAA"));
        assertTrue(r.isRFC("MOÑA850229AB1"));
        assertFalse(r.isRFC(null));
        assertFalse(r.isRFC("xaxx010101000"));
        // The date part 011301 carries month 13, so an otherwise well-shaped RFC with an
        // impossible date must be rejected.
        assertFalse(r.isRFC("AAA011301AAA"));
        // Only two leading letters, so the value is one character short and must fail.
        assertFalse(r.isRFC("AA010101AAA"));
    }

    @Test
    void correoYFechaDeCatalogo() {
        // The leading space shows the address is accepted even with surrounding whitespace, while
        // a domain with no dot fails.
        assertTrue(r.isCorreo(" ventas@empresa.com.mx"));
        assertFalse(r.isCorreo("ventas@empresa"));
        assertFalse(r.isCorreo(""));
        assertFalse(r.isCorreo(null));
        assertTrue(r.isFechaCatExcel("01/07/2017"));
        assertFalse(r.isFechaCatExcel("2017-07-01"));
    }

    @Test
    void cuentasSegunFormaDePago() {
        // The account format depends on the payment code. With "03" an 18-digit value passes and a
        // 5-digit one fails. With "99" any text passes, and a null code always fails.
        assertTrue(r.isCuentaOrdenante("03", "012345678901234567"));
        assertFalse(r.isCuentaOrdenante("03", "12345"));
        assertTrue(r.isCuentaOrdenante("04", "1234567890123456"));
        assertTrue(r.isCuentaBeneficiario("05", "MONEDERO_123"));
        assertFalse(r.isCuentaBeneficiario("06", "1234567890"));
        assertFalse(r.isCuentaOrdenante("01", "1234567890"));
        assertTrue(r.isCuentaBeneficiario("99", "cualquiera"));
        assertFalse(r.isCuentaOrdenante(null, "1234567890"));
    }

    @Test
    void conversionDeCfdi3() {
        assertEquals("I", Conversion.getClaveCFDI("ingreso"));
        assertEquals("E", Conversion.getClaveCFDI("Egreso"));
        assertNull(Conversion.getClaveCFDI("otro"));
        assertEquals("03", Conversion.getFormaPago("Transferencia Electrónica de Fondos"));
        assertEquals("28", Conversion.getFormaPago("Tarjeta de débito"));
        // A bare number is accepted and padded to two digits, so "2" gives "02".
        assertEquals("02", Conversion.getFormaPago("2"));
        assertEquals("NA", Conversion.getFormaPago("No identificado"));
        assertNull(Conversion.getFormaPago("trueque"));
    }
}
