/*
 * Checks a parsed TXT before it becomes a CFDI 4.0, and can first fill in values that can be
 * derived. corregir works in place on the comprobante: it sets a default date and currency,
 * normalises the receptor RFC and each tax rate, and computes missing transfer bases. validar
 * builds a fresh instance whose errores list collects one message per problem. comprobante hands
 * the receptor, each concepto, the taxes, local taxes and payments to their own methods, and
 * threads a running total through them. Running corregir first changes what validar sees; for
 * example, a lowercase RFC is uppercased so it can match RFC.
 */
package com.welrorel.cfdicore.txt;

import com.welrorel.cfdicore.bd.catalogos.c_Moneda;
import com.welrorel.cfdicore.txt.Complementos.Complementos;
import com.welrorel.cfdicore.txt.Complementos.ImpuestosLocales.ImpuestosLocales;
import com.welrorel.cfdicore.txt.Complementos.ImpuestosLocales.TotalImpuestosLocales;
import com.welrorel.cfdicore.txt.Complementos.RecepcionPagos.PagoDocumentoRelacionado;
import com.welrorel.cfdicore.txt.Complementos.RecepcionPagos.PagosPadre;
import com.welrorel.cfdicore.txt.Complementos.RecepcionPagos.RecepcionPagos;
import com.welrorel.cfdicore.txt.comprobante.Comprobante;
import com.welrorel.cfdicore.txt.comprobante.ComprobanteRelacionado;
import com.welrorel.cfdicore.txt.comprobante.Receptor;
import com.welrorel.cfdicore.txt.comprobante.Concepto.DetalleConcepto;
import com.welrorel.cfdicore.txt.comprobante.Concepto.ImpuestosConcepto;
import com.welrorel.cfdicore.txt.comprobante.Impuestos.Impuestos;
import com.welrorel.cfdicore.txt.comprobante.Impuestos.ImpuestosRetenidos;
import com.welrorel.cfdicore.txt.comprobante.Impuestos.ImpuestosTrasladados;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.time.LocalDateTime;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.regex.Pattern;

import static com.welrorel.cfdicore.txt.TXT.clave;

/**
 * Reglas de {@link TXT#validar()}: la corrección opcional de lo deducible y las revisiones de lo que un CFDI 4.0
 * necesita, con un mensaje por problema que nombra el registro y el campo del archivo.
 */
class ValidadorTxt {

    /**
     * Receptor RFC shape: three or four letters (Ñ and & allowed), six digits, then three letters
     * or digits. matches() requires the whole string to fit, so a lowercase RFC fails unless
     * corregir has uppercased it.
     */
    private static final Pattern RFC = Pattern.compile("[A-ZÑ&]{3,4}[0-9]{6}[A-Z0-9]{3}");
    /**
     * Exactly five digits, used for lugarExpedicion and for the receptor postal code.
     */
    private static final Pattern CP = Pattern.compile("[0-9]{5}");
    /**
     * Largest difference still accepted when comparing amounts, so rounding in the input does not
     * raise errors.
     */
    private static final BigDecimal TOLERANCIA = new BigDecimal("0.01");

    /**
     * Messages in the order the checks run; each validar call owns a new list, so instances are
     * never shared between runs.
     */
    private final List<String> errores = new ArrayList<>();

    // ---------- corrección ----------

    static void corregir(TXT txt) {
        // Nothing is corrected for a cancellation or when there is no comprobante; everything
        // below changes the comprobante in place.
        Comprobante c = txt.getComprobante();
        if (c == null || txt.getCancelacion() != null) {
            return;
        }
        // The current time is cut to whole seconds, so the emission date carries no fractional
        // part.
        if (c.getFechaEmision() == null) {
            c.setFechaEmision(LocalDateTime.now().truncatedTo(ChronoUnit.SECONDS));
        }
        // Only the currency key is set; the other catalog fields are passed as null.
        if (c.getMoneda() == null) {
            c.setMoneda(new c_Moneda("MXN", null, null, null, null));
        }
        // Trimming and uppercasing here lets an RFC written as " xaxx010101000 " pass the RFC
        // pattern later.
        if (c.getReceptor() != null && c.getReceptor().getRfc() != null) {
            c.getReceptor().setRfc(c.getReceptor().getRfc().trim().toUpperCase());
        }
        for (DetalleConcepto d : c.getConceptos()) {
            for (ImpuestosConcepto i : d.getImpuestosConcepto()) {
                // Exento taxes lose their rate and amount, which is exactly what factor requires
                // of them; other rates with fewer than six decimals are padded, for example 0.16
                // becomes 0.160000, so HALF_UP never actually rounds here.
                if ("Exento".equals(i.getTipoFactor())) {
                    i.setTasaCuota(null);
                    i.setImporte(null);
                } else if (i.getTasaCuota() != null && i.getTasaCuota().scale() < 6) {
                    i.setTasaCuota(i.getTasaCuota().setScale(6, RoundingMode.HALF_UP));
                }
            }
        }
        if (c.getImpuestos() != null) {
            for (ImpuestosTrasladados t : c.getImpuestos().getListaTrasladados()) {
                if ("Exento".equals(t.getTipoFactor())) {
                    t.setTasaCuota(null);
                    t.setImporteTraslado(null);
                } else if (t.getTasaCuota() != null && t.getTasaCuota().scale() < 6) {
                    t.setTasaCuota(t.getTasaCuota().setScale(6, RoundingMode.HALF_UP));
                }
                // Runs after the Exento clearing above, so an Exento transfer (rate null) only
                // sums concept taxes that also have no rate; a base already given is never
                // overwritten.
                if (t.getBase() == null && t.getImpuestoTraslado() != null) {
                    t.setBase(baseConceptos(c, t));
                }
            }
        }
    }

    /** Suma de las bases de los traslados de los conceptos con el mismo impuesto y tasa (o ambos sin tasa). */
    private static BigDecimal baseConceptos(Comprobante c, ImpuestosTrasladados t) {
        // Concept taxes count only if they are transfers, have a base and use the same tax key.
        // Rates are compared with compareTo, so 0.16 and 0.160000 match.
        BigDecimal suma = BigDecimal.ZERO;
        for (DetalleConcepto d : c.getConceptos()) {
            for (ImpuestosConcepto i : d.getImpuestosConcepto()) {
                if ("Trasladado".equalsIgnoreCase(i.getTipoImpuesto()) && i.getBase() != null
                        && Objects.equals(clave(i.getImpuesto()), clave(t.getImpuestoTraslado()))
                        && (i.getTasaCuota() == null ? t.getTasaCuota() == null
                        : t.getTasaCuota() != null && i.getTasaCuota().compareTo(t.getTasaCuota()) == 0)) {
                    suma = suma.add(i.getBase());
                }
            }
        }
        // Example: matching bases 100 and 50.005 add up to 150.005, which HALF_UP rounds to
        // 150.01. With no match the result is 0.00, not null.
        return suma.setScale(2, RoundingMode.HALF_UP);
    }

    // ---------- validación ----------

    static List<String> validar(TXT txt, boolean paraTimbrar) {
        // Returns the messages; an empty list means no problem was found. paraTimbrar only adds
        // receptor checks.
        ValidadorTxt v = new ValidadorTxt();
        // A cancellation only needs its serie-folio; the comprobante is not checked in that case.
        if (txt.getCancelacion() != null) {
            v.falta(txt.getCancelacion().getSerieFolio(), "la serie-folio del comprobante a cancelar (CANC serieFolio)");
        } else if (txt.getComprobante() == null) {
            v.errores.add("El TXT no tiene comprobante ni cancelación.");
        } else {
            v.comprobante(txt.getComprobante(), paraTimbrar);
        }
        // Tag names are checked whatever the document kind.
        for (DatosAdicionales d : txt.getEtiquetas()) {
            v.falta(d.getNombre(), "el nombre de una etiqueta (ETQ nombre)");
        }
        return v.errores;
    }

    /**
     * Reports a value as missing if it is null or its text is blank, and returns true in that
     * case. Callers chain a format check behind !falta(...), so a missing value gives one message,
     * not two. BigDecimal text is never blank, so numbers only fail on null.
     */
    private boolean falta(Object valor, String que) {
        if (valor == null || valor.toString().trim().isEmpty()) {
            errores.add("Falta " + que + ".");
            return true;
        }
        return false;
    }

    private void error(String mensaje) {
        errores.add(mensaje);
    }

    /**
     * True only when the gap is larger than TOLERANCIA: 100.00 against 100.01 passes, while 100.00
     * against 100.02 is an error.
     */
    private static boolean distinto(BigDecimal a, BigDecimal b) {
        return a.subtract(b).abs().compareTo(TOLERANCIA) > 0;
    }

    private void comprobante(Comprobante c, boolean paraTimbrar) {
        // The serie-folio lives in DatosLocales, so a missing DatosLocales block is reported as a
        // missing serie-folio.
        falta(c.getDatosLocales() == null ? null : c.getDatosLocales().getSerieFolio(), "la serie-folio (DL serieFolio)");
        String tipo = clave(c.getClaveCfdi());
        // The length test matters because contains alone would accept "IE" or "TN". falta runs
        // first, so tipo is never null by the time length() is called.
        if (!falta(tipo, "el tipo de comprobante (COMP tipo)") && (tipo.length() != 1 || !"IETNP".contains(tipo))) {
            error("El tipo de comprobante (COMP tipo) debe ser I, E, T, N o P: " + tipo + ".");
        }
        falta(c.getFechaEmision(), "la fecha de emisión (COMP fecha)");
        falta(clave(c.getMoneda()), "la moneda (COMP moneda)");
        falta(c.getSubtotal(), "el subtotal (COMP subtotal)");
        falta(c.getTotal(), "el total (COMP total)");
        falta(c.getExportacion(), "la clave de exportación (COMP exportacion)");
        if (!falta(c.getLugarExpedicion(), "el lugar de expedición (COMP lugarExpedicion)")
                && !CP.matcher(c.getLugarExpedicion()).matches()) {
            error("El lugar de expedición (COMP lugarExpedicion) debe ser un código postal de 5 dígitos.");
        }
        // Payment form and method are only required for I (ingreso) and E (egreso).
        if ("I".equals(tipo) || "E".equals(tipo)) {
            falta(clave(c.getFormaPago()), "la forma de pago (COMP formaPago)");
            // PPD with a payment form other than 99 is an error; a missing payment form was
            // already reported on the line above and is not reported again here.
            if (!falta(clave(c.getMetodoPago()), "el método de pago (COMP metodoPago)")
                    && "PPD".equals(clave(c.getMetodoPago())) && c.getFormaPago() != null
                    && !"99".equals(clave(c.getFormaPago()))) {
                error("Con método de pago PPD la forma de pago (COMP formaPago) debe ser 99.");
            }
        }
        // The tipo is passed down so the receptor can be held to usage CP01 when the comprobante
        // is a payment.
        receptor(c.getReceptor(), paraTimbrar, tipo);
        for (ComprobanteRelacionado r : c.getComprobanteRelacionado()) {
            falta(clave(r.getTipoRelacion()), "el tipo de relación del documento relacionado (CREL tipoRelacion)");
            falta(r.getComprobanteRelacionado(), "el folio o UUID del documento relacionado (CREL documento)");
        }
        if (c.getConceptos().isEmpty()) {
            error("El comprobante no tiene conceptos (CONC).");
        }
        // suma collects the concept amounts and becomes null for good once any concept returns
        // null, which turns off the subtotal comparison. This avoids a second, misleading error
        // for a concept already reported.
        BigDecimal suma = BigDecimal.ZERO;
        for (int n = 0; n < c.getConceptos().size(); n++) {
            BigDecimal importe = concepto(c.getConceptos().get(n), n + 1);
            suma = importe == null ? null : suma == null ? null : suma.add(importe);
        }
        // The expected total starts from the declared subtotal, not from suma, so a wrong subtotal
        // is reported once and does not also spoil the total check.
        BigDecimal total = c.getSubtotal();
        if (suma != null && c.getSubtotal() != null && distinto(suma, c.getSubtotal())) {
            error("El subtotal (COMP subtotal) " + c.getSubtotal().toPlainString()
                    + " no es la suma de los importes de los conceptos " + suma.toPlainString() + ".");
        }
        // Example: subtotal 1000 minus descuento 100, plus IVA transfers of 144, minus retentions
        // of 10, gives an expected total of 1034.
        if (total != null && c.getDescuento() != null) {
            total = total.subtract(c.getDescuento());
        }
        if (c.getImpuestos() != null) {
            total = impuestos(c.getImpuestos(), total);
        }
        boolean pagos = false;
        // Local taxes change the running total. A PagosPadre complement marks the payment
        // complement as present and is checked itself.
        for (Complementos co : c.getComplementos()) {
            if (co instanceof TotalImpuestosLocales) {
                total = impuestosLocales((TotalImpuestosLocales) co, total);
            } else if (co instanceof PagosPadre) {
                pagos = true;
                pagos((PagosPadre) co);
            }
        }
        // No comparison is made when the subtotal or the declared total is missing.
        if (total != null && c.getTotal() != null && distinto(total, c.getTotal())) {
            error("El total (COMP total) " + c.getTotal().toPlainString() + " no corresponde al subtotal menos descuento"
                    + " más traslados menos retenciones: " + total.toPlainString() + ".");
        }
        // A P comprobante must use currency XXX and carry at least one payment complement.
        if ("P".equals(tipo)) {
            if (!"XXX".equals(clave(c.getMoneda()))) {
                error("Un comprobante de pago lleva moneda XXX (COMP moneda).");
            }
            if (!pagos) {
                error("Un comprobante de pago debe llevar el complemento de pagos (PAGOS con al menos un PAGO).");
            }
        }
    }

    private void receptor(Receptor r, boolean paraTimbrar, String tipo) {
        // Without a receptor the other receptor checks are skipped, since each needs its fields.
        if (r == null) {
            error("Falta el receptor (REC).");
            return;
        }
        if (!falta(r.getRfc(), "el RFC del receptor (REC rfc)") && !RFC.matcher(r.getRfc()).matches()) {
            error("El RFC del receptor (REC rfc) no tiene la estructura correcta: " + r.getRfc() + ".");
        }
        falta(r.getNombre(), "el nombre o razón social del receptor (REC nombre)");
        // CP01 is only required when the comprobante type is P; other types only need some usage
        // present.
        if (!falta(clave(r.getUsoCfdi()), "el uso del CFDI del receptor (REC usoCfdi)")
                && "P".equals(tipo) && !"CP01".equals(clave(r.getUsoCfdi()))) {
            error("Un comprobante de pago lleva uso del CFDI CP01 (REC usoCfdi).");
        }
        // Postal code and tax regime are required only when the call is for stamping
        // (paraTimbrar).
        if (paraTimbrar) {
            if (!falta(r.getCodigoPostal(), "el código postal del receptor (REC codigoPostal)")
                    && !CP.matcher(r.getCodigoPostal()).matches()) {
                error("El código postal del receptor (REC codigoPostal) debe tener 5 dígitos.");
            }
            falta(clave(r.getRegimenFiscal()), "el régimen fiscal del receptor (REC regimenFiscal)");
        }
    }

    /** Revisa el concepto y devuelve su importe (null si falta). */
    private BigDecimal concepto(DetalleConcepto d, int n) {
        // q puts the 1-based position into each message, for example " del concepto 2".
        String q = " del concepto " + n;
        falta(clave(d.getClaveProdServ()), "la clave de producto o servicio" + q + " (CONC claveProdServ)");
        falta(clave(d.getClaveUnidad()), "la clave de unidad" + q + " (CONC claveUnidad)");
        falta(d.getDescripcion(), "la descripción" + q + " (CONC descripcion)");
        falta(clave(d.getObjetoImp()), "el objeto de impuesto" + q + " (CONC objetoImp)");
        // datos stays true only if quantity, unit value and amount are all present. The product
        // check and the returned amount depend on it.
        boolean datos = !falta(d.getCantidad(), "la cantidad" + q + " (CONC cantidad)");
        datos &= !falta(d.getValorUnitario(), "el valor unitario" + q + " (CONC valorUnitario)");
        datos &= !falta(d.getImporte(), "el importe" + q + " (CONC importe)");
        // Zero or negative quantities are errors even when the other amount checks pass.
        if (d.getCantidad() != null && d.getCantidad().signum() <= 0) {
            error("La cantidad" + q + " (CONC cantidad) debe ser mayor que cero.");
        }
        // Example: 3 × 33.333 = 99.999 against an importe of 100.00 differs by 0.001, so it is
        // accepted.
        if (datos && distinto(d.getCantidad().multiply(d.getValorUnitario()), d.getImporte())) {
            error("El importe" + q + " (CONC importe) no es cantidad por valor unitario.");
        }
        // Object-of-tax key 02 demands at least one CIMP line.
        if ("02".equals(clave(d.getObjetoImp())) && d.getImpuestosConcepto().isEmpty()) {
            error("El concepto " + n + " es objeto de impuesto (02) y no tiene impuestos (CIMP).");
        }
        for (ImpuestosConcepto i : d.getImpuestosConcepto()) {
            // Tax kind is compared ignoring case, while tipoFactor in factor must match exactly.
            if (!"Trasladado".equalsIgnoreCase(i.getTipoImpuesto()) && !"Retenido".equalsIgnoreCase(i.getTipoImpuesto())) {
                error("El tipo de un impuesto" + q + " (CIMP tipo) debe ser Trasladado o Retenido.");
            }
            falta(clave(i.getImpuesto()), "el impuesto de un impuesto" + q + " (CIMP impuesto)");
            falta(i.getBase(), "la base de un impuesto" + q + " (CIMP base)");
            // The label ends with the open parenthesis "(CIMP", which factor closes with the field
            // name, for example "(CIMP tipoFactor)".
            factor(i.getTipoFactor(), i.getTasaCuota(), i.getImporte(), "de un impuesto" + q + " (CIMP");
        }
        // A null return tells comprobante to stop summing concept amounts into the subtotal.
        return datos ? d.getImporte() : null;
    }

    private void factor(String tipoFactor, BigDecimal tasa, BigDecimal importe, String q) {
        // With no factor type the rate and amount checks make no sense, so they are skipped.
        if (falta(tipoFactor, "el tipo de factor " + q + " tipoFactor)")) {
            return;
        }
        // Exento must carry neither rate nor amount. corregir clears both when it runs first.
        if ("Exento".equals(tipoFactor)) {
            if (tasa != null || importe != null) {
                error("Un impuesto Exento no lleva tasa ni importe " + q + " tasaCuota, importe).");
            }
        } else if ("Tasa".equals(tipoFactor) || "Cuota".equals(tipoFactor)) {
            // Tasa and Cuota need both a rate and an amount; each missing one gets its own
            // message.
            falta(tasa, "la tasa o cuota " + q + " tasaCuota)");
            falta(importe, "el importe " + q + " importe)");
        } else {
            // Any other text, including a case variant such as "tasa", is reported together with
            // the value found.
            error("El tipo de factor " + q + " tipoFactor) debe ser Tasa, Cuota o Exento: " + tipoFactor + ".");
        }
    }

    private BigDecimal impuestos(Impuestos im, BigDecimal total) {
        BigDecimal tras = BigDecimal.ZERO;
        BigDecimal ret = BigDecimal.ZERO;
        // Transfers and retentions are summed over their present amounts only, so Exento transfers
        // (no amount) add nothing.
        for (ImpuestosTrasladados t : im.getListaTrasladados()) {
            falta(clave(t.getImpuestoTraslado()), "el impuesto de un traslado (TRAS impuesto)");
            falta(t.getBase(), "la base de un traslado (TRAS base)");
            factor(t.getTipoFactor(), t.getTasaCuota(), t.getImporteTraslado(), "de un traslado (TRAS");
            tras = t.getImporteTraslado() == null ? tras : tras.add(t.getImporteTraslado());
        }
        for (ImpuestosRetenidos r : im.getListaRetenidos()) {
            falta(clave(r.getImpuestoRetencion()), "el impuesto de una retención (RET impuesto)");
            falta(r.getImporteRetencion(), "el importe de una retención (RET importe)");
            ret = r.getImporteRetencion() == null ? ret : ret.add(r.getImporteRetencion());
        }
        // Declared totals are optional; they are compared to the sums only when given, within
        // TOLERANCIA.
        if (im.getTotalImpuestosTrasladados() != null && distinto(tras, im.getTotalImpuestosTrasladados())) {
            error("El total de traslados (IMP totalTrasladados) no es la suma de los traslados (TRAS importe).");
        }
        if (im.getTotalImpuestosRetenidos() != null && distinto(ret, im.getTotalImpuestosRetenidos())) {
            error("El total de retenciones (IMP totalRetenidos) no es la suma de las retenciones (RET importe).");
        }
        // Returns total + transfers − retentions, or null if the running total is already null.
        return total == null ? null : total.add(tras).subtract(ret);
    }

    private BigDecimal impuestosLocales(TotalImpuestosLocales t, BigDecimal total) {
        for (ImpuestosLocales i : t.getImpuestosLocales()) {
            // Only "Trasladado" in any case adds to the total; every other kind, including an
            // invalid one already reported, is subtracted.
            boolean tras = "Trasladado".equalsIgnoreCase(i.getTipoImpuesto());
            if (!tras && !"Retenido".equalsIgnoreCase(i.getTipoImpuesto())) {
                error("El tipo de un impuesto local (IMPLOCD tipo) debe ser Trasladado o Retenido.");
            }
            falta(i.getNombreImpuesto(), "el nombre de un impuesto local (IMPLOCD nombre)");
            falta(i.getTasaImpuesto(), "la tasa de un impuesto local (IMPLOCD tasa)");
            // A missing amount leaves the total unchanged; a null total stays null.
            if (!falta(i.getImporteImpuesto(), "el importe de un impuesto local (IMPLOCD importe)") && total != null) {
                total = tras ? total.add(i.getImporteImpuesto()) : total.subtract(i.getImporteImpuesto());
            }
        }
        return total;
    }

    /**
     * An empty payment complement gives one error; each payment and each related document is then
     * checked, with 1-based positions in the messages.
     */
    private void pagos(PagosPadre p) {
        if (p.getPagos().isEmpty()) {
            error("El complemento de pagos (PAGOS) no tiene pagos (PAGO).");
        }
        for (int n = 0; n < p.getPagos().size(); n++) {
            RecepcionPagos r = p.getPagos().get(n);
            String q = " del pago " + (n + 1);
            falta(r.getFechaPago(), "la fecha" + q + " (PAGO fechaPago)");
            falta(clave(r.getFormaPago()), "la forma de pago" + q + " (PAGO formaPago)");
            falta(clave(r.getMoneda()), "la moneda" + q + " (PAGO moneda)");
            falta(r.getMonto(), "el monto" + q + " (PAGO monto)");
            // A payment without related documents is an error, but its own fields are still
            // checked.
            if (r.getDocumentosRelacionados().isEmpty()) {
                error("El pago " + (n + 1) + " no tiene documentos relacionados (DOCREL).");
            }
            for (PagoDocumentoRelacionado d : r.getDocumentosRelacionados()) {
                String qd = " de un documento" + q;
                falta(d.getIdDocumento(), "el UUID" + qd + " (DOCREL idDocumento)");
                falta(clave(d.getMoneda()), "la moneda" + qd + " (DOCREL moneda)");
                falta(d.getNumParcialidad(), "el número de parcialidad" + qd + " (DOCREL numParcialidad)");
                falta(clave(d.getObjetoImp()), "el objeto de impuesto" + qd + " (DOCREL objetoImp)");
                // The balance check needs all three amounts, just like the concept amount check.
                boolean datos = !falta(d.getImpSaldoAnt(), "el saldo anterior" + qd + " (DOCREL impSaldoAnt)");
                datos &= !falta(d.getImpPagado(), "el importe pagado" + qd + " (DOCREL impPagado)");
                datos &= !falta(d.getImpSaldoInsoluto(), "el saldo insoluto" + qd + " (DOCREL impSaldoInsoluto)");
                // Example: previous balance 1000.00 minus 400.00 paid must leave 600.00, give or
                // take 0.01.
                if (datos && distinto(d.getImpSaldoAnt().subtract(d.getImpPagado()), d.getImpSaldoInsoluto())) {
                    error("El saldo insoluto" + qd + " (DOCREL impSaldoInsoluto) no es saldo anterior menos importe pagado.");
                }
            }
        }
    }
}
