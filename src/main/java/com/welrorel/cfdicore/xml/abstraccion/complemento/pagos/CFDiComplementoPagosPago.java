/*
 * Wraps one Pago element of a pagos complement and reads its payment data through Nodos at call
 * time. FechaPago is read with Nodos.fechaHora into a LocalDateTime, unlike the payroll FechaPago,
 * which Nodos.fecha reads as a LocalDate. Amount is a BigDecimal, and the account and operation
 * fields are plain text.
 */
package com.welrorel.cfdicore.xml.abstraccion.complemento.pagos;

import java.math.BigDecimal;
import java.time.LocalDateTime;

import org.w3c.dom.Element;

import com.welrorel.cfdicore.xml.abstraccion.Nodos;

/** Un pago10:Pago o pago20:Pago. */
public class CFDiComplementoPagosPago {

    private final Element e;

    public CFDiComplementoPagosPago(Element pago) {
        this.e = pago;
    }

    public LocalDateTime getFechaPago() {
        return Nodos.fechaHora(e, "FechaPago");
    }

    public String getFormaDePagoP() {
        return Nodos.texto(e, "FormaDePagoP");
    }

    public BigDecimal getMonto() {
        return Nodos.decimal(e, "Monto");
    }

    public String getNumOperacion() {
        return Nodos.texto(e, "NumOperacion");
    }

    public String getRfcEmisorCtaOrd() {
        return Nodos.texto(e, "RfcEmisorCtaOrd");
    }

    public String getCtaOrdenante() {
        return Nodos.texto(e, "CtaOrdenante");
    }

    public String getRfcEmisorCtaBen() {
        return Nodos.texto(e, "RfcEmisorCtaBen");
    }

    public String getCtaBeneficiario() {
        return Nodos.texto(e, "CtaBeneficiario");
    }
}
