/*
 * Turns an in-memory TXT into the ordered text lines of the TXT format. lineas creates a fresh
 * writer per call and chooses between a cancellation line and the full comprobante, then appends
 * one ETQ line per etiqueta. The private methods walk the comprobante tree depth-first, and each
 * add turns a LineaTxt into its text at once, so output order is exactly call order. Child lines
 * such as CIMP, TRAS, DOCREL or PIMPT carry no reference to their parent, so their position right
 * after it is what groups them.
 */
package com.welrorel.cfdicore.txt;

import com.welrorel.cfdicore.txt.Complementos.Complementos;
import com.welrorel.cfdicore.txt.Complementos.ImpuestosLocales.ImpuestosLocales;
import com.welrorel.cfdicore.txt.Complementos.ImpuestosLocales.TotalImpuestosLocales;
import com.welrorel.cfdicore.txt.Complementos.RecepcionPagos.PagoDocumentoRelacionado;
import com.welrorel.cfdicore.txt.Complementos.RecepcionPagos.PagosImpuestosRetenidos;
import com.welrorel.cfdicore.txt.Complementos.RecepcionPagos.PagosImpuestosTrasladados;
import com.welrorel.cfdicore.txt.Complementos.RecepcionPagos.PagosPadre;
import com.welrorel.cfdicore.txt.Complementos.RecepcionPagos.RecepcionPagos;
import com.welrorel.cfdicore.txt.Complementos.RecepcionPagos.RecepcionPagosTotales;
import com.welrorel.cfdicore.txt.comprobante.Comprobante;
import com.welrorel.cfdicore.txt.comprobante.ComprobanteRelacionado;
import com.welrorel.cfdicore.txt.comprobante.Receptor;
import com.welrorel.cfdicore.txt.comprobante.Concepto.DetalleConcepto;
import com.welrorel.cfdicore.txt.comprobante.Concepto.ImpuestosConcepto;
import com.welrorel.cfdicore.txt.comprobante.Impuestos.Impuestos;
import com.welrorel.cfdicore.txt.comprobante.Impuestos.ImpuestosRetenidos;
import com.welrorel.cfdicore.txt.comprobante.Impuestos.ImpuestosTrasladados;

import java.util.ArrayList;
import java.util.List;

import static com.welrorel.cfdicore.txt.TXT.clave;

/**
 * Convierte un {@link TXT} en las líneas del formato TXT; los campos nulos no se escriben.
 */
class EscritorTxt {

    /**
     * Filled in order by add and handed back as is by lineas; each writer serves a single call.
     */
    private final List<String> lineas = new ArrayList<>();

    static List<String> lineas(TXT txt) {
        EscritorTxt e = new EscritorTxt();
        Comprobante c = txt.getComprobante();
        // A cancellation takes precedence: when it is set, only the CANC line is written, and the
        // comprobante body (DL, COMP, REC, concepts, taxes, complements) is skipped even if
        // present. The comprobante, if any, only supplies the tipo and the receptor's email for
        // that line.
        if (txt.getCancelacion() != null) {
            Cancelacion k = txt.getCancelacion();
            e.add(new LineaTxt("CANC").put("serieFolio", k.getSerieFolio()).put("confirmacion", k.getConfirmacion())
                    .put("tipo", c == null ? null : clave(c.getClaveCfdi()))
                    .put("email", c == null || c.getReceptor() == null ? null : c.getReceptor().getEmail()));
        } else if (c != null) {
            // With neither cancellation nor comprobante, only the ETQ lines below are produced,
            // possibly none.
            e.comprobante(c);
        }
        // Etiquetas are written after everything else in both branches, one ETQ line each, in list
        // order.
        txt.getEtiquetas().forEach(d -> e.add(new LineaTxt("ETQ").put("nombre", d.getNombre()).put("valor", d.getValor())));
        return e.lineas;
    }

    private void add(LineaTxt l) {
        // The text is taken immediately, so the LineaTxt is not kept after it is added.
        lineas.add(l.texto());
    }

    private void comprobante(Comprobante c) {
        // DL is optional and, when present, always comes before COMP.
        if (c.getDatosLocales() != null) {
            add(new LineaTxt("DL").put("serieFolio", c.getDatosLocales().getSerieFolio())
                    .put("impresora", c.getDatosLocales().getImpresora()));
        }
        // COMP is written whenever the comprobante is, even if all its fields are null; catalogue
        // values go through clave rather than being written directly.
        add(new LineaTxt("COMP").put("tipo", clave(c.getClaveCfdi())).put("fecha", c.getFechaEmision())
                .put("formaPago", clave(c.getFormaPago())).put("metodoPago", clave(c.getMetodoPago()))
                .put("condicionPago", c.getCondicionPago()).put("moneda", clave(c.getMoneda()))
                .put("tipoCambio", c.getTipoCambio()).put("subtotal", c.getSubtotal()).put("descuento", c.getDescuento())
                .put("total", c.getTotal()).put("exportacion", c.getExportacion())
                .put("lugarExpedicion", c.getLugarExpedicion()));
        Receptor r = c.getReceptor();
        if (r != null) {
            add(new LineaTxt("REC").put("claveCliente", r.getClaveCliente()).put("rfc", r.getRfc()).put("nombre", r.getNombre())
                    .put("codigoPostal", r.getCodigoPostal()).put("regimenFiscal", clave(r.getRegimenFiscal()))
                    .put("usoCfdi", clave(r.getUsoCfdi())).put("contacto", r.getContacto()).put("telefono", r.getTelefono())
                    .put("email", r.getEmail()).put("domicilio1", r.getDomicilio1()).put("domicilio2", r.getDomicilio2())
                    .put("domicilio3", r.getDomicilio3()));
        }
        // Related documents yield one CREL line each, and a null list writes nothing here.
        if (c.getComprobanteRelacionado() != null) {
            for (ComprobanteRelacionado cr : c.getComprobanteRelacionado()) {
                add(new LineaTxt("CREL").put("tipoRelacion", clave(cr.getTipoRelacion()))
                        .put("documento", cr.getComprobanteRelacionado()));
            }
        }
        if (c.getConceptos() != null) {
            for (DetalleConcepto d : c.getConceptos()) {
                add(new LineaTxt("CONC").put("claveArticulo", d.getClaveArticulo()).put("claveProdServ", clave(d.getClaveProdServ()))
                        .put("claveUnidad", clave(d.getClaveUnidad())).put("unidad", d.getUnidad())
                        .put("descripcion", d.getDescripcion()).put("cantidad", d.getCantidad())
                        .put("valorUnitario", d.getValorUnitario()).put("importe", d.getImporte())
                        .put("descuento", d.getDescuento()).put("objetoImp", clave(d.getObjetoImp())));
                // Each concept's tax lines follow it directly, so a concept with two taxes gives
                // CONC, CIMP, CIMP before the next CONC.
                for (ImpuestosConcepto i : d.getImpuestosConcepto()) {
                    add(new LineaTxt("CIMP").put("tipo", i.getTipoImpuesto()).put("impuesto", clave(i.getImpuesto()))
                            .put("base", i.getBase()).put("tipoFactor", i.getTipoFactor()).put("tasaCuota", i.getTasaCuota())
                            .put("importe", i.getImporte()));
                }
            }
        }
        Impuestos im = c.getImpuestos();
        if (im != null) {
            // The IMP header precedes all TRAS lines, which precede all RET lines; RET carries
            // only impuesto and importe.
            add(new LineaTxt("IMP").put("totalTrasladados", im.getTotalImpuestosTrasladados())
                    .put("totalRetenidos", im.getTotalImpuestosRetenidos()));
            for (ImpuestosTrasladados t : im.getListaTrasladados()) {
                add(new LineaTxt("TRAS").put("impuesto", clave(t.getImpuestoTraslado())).put("tipoFactor", t.getTipoFactor())
                        .put("tasaCuota", t.getTasaCuota()).put("base", t.getBase()).put("importe", t.getImporteTraslado()));
            }
            for (ImpuestosRetenidos t : im.getListaRetenidos()) {
                add(new LineaTxt("RET").put("impuesto", clave(t.getImpuestoRetencion())).put("importe", t.getImporteRetencion()));
            }
        }
        // Complements are written in list order; a type other than TotalImpuestosLocales or
        // PagosPadre produces no line.
        for (Complementos co : c.getComplementos()) {
            if (co instanceof TotalImpuestosLocales) {
                impuestosLocales((TotalImpuestosLocales) co);
            } else if (co instanceof PagosPadre) {
                pagos((PagosPadre) co);
            }
        }
    }

    private void impuestosLocales(TotalImpuestosLocales t) {
        // The IMPLOC header with both totals comes first, then one IMPLOCD line per detail.
        add(new LineaTxt("IMPLOC").put("totalTrasladados", t.getTotalImpuestosTrasladados())
                .put("totalRetenidos", t.getTotalImpuestosRetenidos()));
        for (ImpuestosLocales i : t.getImpuestosLocales()) {
            add(new LineaTxt("IMPLOCD").put("tipo", i.getTipoImpuesto()).put("nombre", i.getNombreImpuesto())
                    .put("tasa", i.getTasaImpuesto()).put("importe", i.getImporteImpuesto()));
        }
    }

    private void pagos(PagosPadre p) {
        // PAGOS has no fields and marks the start of the payments complement; PTOT follows only
        // when totals are set.
        add(new LineaTxt("PAGOS"));
        RecepcionPagosTotales t = p.getRecepcionPagosTotales();
        if (t != null) {
            add(new LineaTxt("PTOT").put("totalRetencionesIVA", t.getTotalRetencionesIVA())
                    .put("totalRetencionesISR", t.getTotalRetencionesISR()).put("totalRetencionesIEPS", t.getTotalRetencionesIEPS())
                    .put("totalTrasladosBaseIVA16", t.getTotalTrasladosBaseIVA16())
                    .put("totalTrasladosImpuestoIVA16", t.getTotalTrasladosImpuestoIVA16())
                    .put("totalTrasladosBaseIVA8", t.getTotalTrasladosBaseIVA8())
                    .put("totalTrasladosImpuestoIVA8", t.getTotalTrasladosImpuestoIVA8())
                    .put("totalTrasladosBaseIVA0", t.getTotalTrasladosBaseIVA0())
                    .put("totalTrasladosImpuestoIVA0", t.getTotalTrasladosImpuestoIVA0())
                    .put("totalTrasladosBaseIVAExento", t.getTotalTrasladosBaseIVAExento())
                    .put("montoTotalPagos", t.getMontoTotalPagos()));
        }
        for (RecepcionPagos r : p.getPagos()) {
            // The payment number is written under numOperacion, without the accent that the getter
            // name has.
            add(new LineaTxt("PAGO").put("fechaPago", r.getFechaPago()).put("formaPago", clave(r.getFormaPago()))
                    .put("moneda", clave(r.getMoneda())).put("tipoCambio", r.getTipoCambio()).put("monto", r.getMonto())
                    .put("numOperacion", r.getNumOperación()).put("rfcEmisor", r.getRfcEmisor()).put("nomBanco", r.getNomBanco())
                    .put("ctaOrdenante", r.getCtaOrdenante()).put("rfcEmisorBen", r.getRfcEmisorBen())
                    .put("ctaBeneficiario", r.getCtaBeneficiario()));
            for (PagoDocumentoRelacionado d : r.getDocumentosRelacionados()) {
                add(new LineaTxt("DOCREL").put("idDocumento", d.getIdDocumento()).put("serie", d.getSerie())
                        .put("folio", d.getFolio()).put("moneda", clave(d.getMoneda())).put("tipoCambio", d.getTipoCambio())
                        .put("numParcialidad", d.getNumParcialidad()).put("impSaldoAnt", d.getImpSaldoAnt())
                        .put("impPagado", d.getImpPagado()).put("impSaldoInsoluto", d.getImpSaldoInsoluto())
                        .put("objetoImp", clave(d.getObjetoImp())));
                // Document-level taxes follow their DOCREL directly, transferred before withheld.
                trasladados("DIMPT", d.getImpuestosTrasladados());
                retenidos("DIMPR", d.getImpuestosRetenidos());
            }
            // Payment-level taxes come only after all of this payment's documents. The order for
            // one payment is PAGO, then DOCREL with its DIMPT and DIMPR lines for each document,
            // then the PIMPT lines, then the PIMPR lines.
            trasladados("PIMPT", r.getImpuestosTrasladados());
            retenidos("PIMPR", r.getImpuestosRetenidos());
        }
    }

    /**
     * Shared by both levels: the fields are the same, so only the tag tells a document-level line
     * (DIMPT) from a payment-level one (PIMPT).
     */
    private void trasladados(String etiqueta, List<PagosImpuestosTrasladados> lista) {
        for (PagosImpuestosTrasladados i : lista) {
            add(new LineaTxt(etiqueta).put("impuesto", clave(i.getImpuestoTraslado())).put("tipoFactor", i.getTipoFactor())
                    .put("tasaCuota", i.getTasaCuota()).put("base", i.getBase()).put("importe", i.getImporteTraslado()));
        }
    }

    private void retenidos(String etiqueta, List<PagosImpuestosRetenidos> lista) {
        // Works like trasladados for withheld taxes: DIMPR or PIMPR with the same field names, and
        // no line at all for an empty list.
        for (PagosImpuestosRetenidos i : lista) {
            add(new LineaTxt(etiqueta).put("impuesto", clave(i.getImpuestoRetenido())).put("tipoFactor", i.getTipoFactor())
                    .put("tasaCuota", i.getTasaCuota()).put("base", i.getBase()).put("importe", i.getImporteRetenido()));
        }
    }
}
