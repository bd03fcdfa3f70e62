/*
 * Builds the TXT model from already split lines in one pass. Each line that is not blank or a
 * comment is parsed by LineaTxt, dispatched on its tag to fill the comprobante, cancellation,
 * tags, taxes and payment complements, and then checked for unread fields. Parent records set
 * cursor fields (conc, imp, impLoc, pagos, pago, doc), and later child lines attach to them, so
 * line order decides the shape of the tree. Any IllegalArgumentException from parsing or linking
 * becomes a numbered message in the caller's list and reading continues, so one call can report
 * many bad lines.
 */
package com.welrorel.cfdicore.txt;

import com.welrorel.cfdicore.bd.catalogos.c_ClaveProdServ;
import com.welrorel.cfdicore.bd.catalogos.c_ClaveUnidad;
import com.welrorel.cfdicore.bd.catalogos.c_FormaPago;
import com.welrorel.cfdicore.bd.catalogos.c_Impuesto;
import com.welrorel.cfdicore.bd.catalogos.c_MetodoPago;
import com.welrorel.cfdicore.bd.catalogos.c_Moneda;
import com.welrorel.cfdicore.bd.catalogos.c_ObjetoImp;
import com.welrorel.cfdicore.bd.catalogos.c_RegimenFiscal;
import com.welrorel.cfdicore.bd.catalogos.c_TipoDeComprobante;
import com.welrorel.cfdicore.bd.catalogos.c_TipoRelacion;
import com.welrorel.cfdicore.bd.catalogos.c_UsoCFDI;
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
import com.welrorel.cfdicore.txt.comprobante.DatosLocales;
import com.welrorel.cfdicore.txt.comprobante.Receptor;
import com.welrorel.cfdicore.txt.comprobante.Concepto.DetalleConcepto;
import com.welrorel.cfdicore.txt.comprobante.Concepto.ImpuestosConcepto;
import com.welrorel.cfdicore.txt.comprobante.Impuestos.Impuestos;
import com.welrorel.cfdicore.txt.comprobante.Impuestos.ImpuestosRetenidos;
import com.welrorel.cfdicore.txt.comprobante.Impuestos.ImpuestosTrasladados;

import java.util.List;

/**
 * Arma el modelo de un {@link TXT} a partir de sus líneas. Cada registro hijo se cuelga del último registro padre
 * leído (CIMP del último CONC, TRAS/RET de IMP, IMPLOCD de IMPLOC, PTOT/PAGO de PAGOS, DOCREL/PIMPT/PIMPR de PAGO,
 * DIMPT/DIMPR de DOCREL). Una línea errónea se anota y se sigue con la siguiente.
 */
class LectorTxt {

    /**
     * The document being filled; records call its setters directly as they arrive.
     */
    private final TXT txt;
    /**
     * Created lazily by comp(), so it stays null until some record needs it; the unico checks test
     * it for null before reading from it.
     */
    private Comprobante comp;
    /**
     * Last CONC read. It is never reset, so a CIMP attaches to the latest CONC even when other
     * records came in between.
     */
    private DetalleConcepto conc;
    /**
     * Set by IMP; the parent of TRAS and RET lines.
     */
    private Impuestos imp;
    /**
     * Replaced by each IMPLOC; IMPLOCD lines attach to the most recent one.
     */
    private TotalImpuestosLocales impLoc;
    /**
     * Set by PAGOS, which also clears pago and doc so children of one payments block never land in
     * another.
     */
    private PagosPadre pagos;
    /**
     * Set by PAGO, which clears doc; it is the parent of DOCREL, PIMPT and PIMPR.
     */
    private RecepcionPagos pago;
    /**
     * Set by DOCREL; the parent of DIMPT and DIMPR.
     */
    private PagoDocumentoRelacionado doc;

    LectorTxt(TXT txt) {
        this.txt = txt;
    }

    /**
     * Lines are handled strictly in order because the parent cursors depend on it. Failures go
     * into the caller's list instead of being thrown, with at most one message per line.
     */
    void leer(List<String> lineas, List<String> errores) {
        for (int n = 0; n < lineas.size(); n++) {
            String s = lineas.get(n);
            // A UTF-8 byte order mark survives decoding as U+FEFF at the very start of the text,
            // so only the first line can carry it. Without stripping it, the first tag would match
            // no case.
            if (n == 0 && s.startsWith("\uFEFF")) {
                s = s.substring(1);
            }
            // Blank lines and #-comment lines are skipped but still counted by n, so the reported
            // numbers match the file.
            if (s.trim().isEmpty() || s.trim().startsWith("#")) {
                continue;
            }
            try {
                // The order is parse, attach, then check leftovers. registro consumes the fields
                // it knows, so sinSobrantes can only run after it; a record with an unknown field
                // is therefore already attached when its error is recorded.
                LineaTxt l = LineaTxt.leer(s);
                registro(l);
                l.sinSobrantes();
            } catch (IllegalArgumentException e) {
                // n is zero-based, so the third line of the file is reported as "Línea 3".
                errores.add("Línea " + (n + 1) + ": " + e.getMessage() + ".");
            }
        }
    }

    /**
     * Creates the Comprobante on first use and registers it on the TXT at once. Any record (DL,
     * REC, CONC, IMPLOC and others) can come first, and all of them share this one instance.
     */
    private Comprobante comp() {
        if (comp == null) {
            comp = new Comprobante();
            txt.setComprobante(comp);
        }
        return comp;
    }

    /**
     * Generic so the caller gets the parent back with its type and can chain the add call. It
     * throws when a child has no preceding parent, for example a TRAS before any IMP.
     */
    private static <T> T padre(T padre, String hijo, String etiquetaPadre) {
        if (padre == null) {
            throw new IllegalArgumentException(hijo + " debe ir después de un registro " + etiquetaPadre);
        }
        return padre;
    }

    /**
     * Rejects a second record of a kind the document holds only once; each caller computes
     * yaExiste from the current model.
     */
    private void unico(boolean yaExiste, String etiqueta) {
        if (yaExiste) {
            throw new IllegalArgumentException("el registro " + etiqueta + " está repetido");
        }
    }

    private void registro(LineaTxt l) {
        // Each case reads its known fields by name. Reading removes a field, so any field a case
        // does not request surfaces later as unknown. An absent field reads as null, or as false
        // for booleano.
        switch (l.etiqueta) {
            case "CANC": {
                unico(txt.getCancelacion() != null, "CANC");
                Cancelacion k = new Cancelacion();
                k.setSerieFolio(l.texto("serieFolio"));
                k.setConfirmacion(l.booleano("confirmacion"));
                txt.setCancelacion(k);
                String tipo = l.texto("tipo");
                String email = l.texto("email");
                // tipo and email are optional. When either is given, a Comprobante is also created
                // to carry DatosLocales with the same serie-folio plus the document type. comp()
                // must run before the bare comp field is used on the next line, since the field
                // may still be null.
                if (tipo != null || email != null) {
                    DatosLocales dl = new DatosLocales();
                    dl.setSerieFolio(k.getSerieFolio());
                    comp().setDatosLocales(dl);
                    comp.setClaveCfdi(tipoComprobante(tipo));
                    // A Receptor holding only the email is created only when email is present.
                    if (email != null) {
                        Receptor r = new Receptor();
                        r.setEmail(email);
                        comp.setReceptor(r);
                    }
                }
                break;
            }
            case "ETQ":
                // Tags are not checked for repetition and keep file order; name and value may each
                // be null.
                txt.addEtiquetas(new DatosAdicionales(l.texto("nombre"), l.texto("valor")));
                break;
            case "DL": {
                // Tests the comp field for null first, so that checking does not create a
                // Comprobante just to inspect it.
                unico(comp != null && comp.getDatosLocales() != null, "DL");
                DatosLocales dl = new DatosLocales();
                dl.setSerieFolio(l.texto("serieFolio"));
                dl.setImpresora(l.texto("impresora"));
                comp().setDatosLocales(dl);
                break;
            }
            case "COMP": {
                // There is no repetition check here. Every setter runs on the shared Comprobante,
                // so a field absent from this line is set to null.
                Comprobante c = comp();
                c.setClaveCfdi(tipoComprobante(l.texto("tipo")));
                c.setFechaEmision(l.fecha("fecha"));
                String k = l.texto("formaPago");
                // Catalog entries carry only the key; every other constructor argument is null.
                c.setFormaPago(k == null ? null : new c_FormaPago(k, null, null, null));
                k = l.texto("metodoPago");
                c.setMetodoPago(k == null ? null : new c_MetodoPago(k, null, null, null));
                c.setCondicionPago(l.texto("condicionPago"));
                c.setMoneda(moneda(l.texto("moneda")));
                c.setTipoCambio(l.decimal("tipoCambio"));
                c.setSubtotal(l.decimal("subtotal"));
                c.setDescuento(l.decimal("descuento"));
                c.setTotal(l.decimal("total"));
                c.setExportacion(l.texto("exportacion"));
                c.setLugarExpedicion(l.texto("lugarExpedicion"));
                break;
            }
            case "REC": {
                // Only one receptor is allowed per document.
                unico(comp != null && comp.getReceptor() != null, "REC");
                Receptor r = new Receptor();
                r.setClaveCliente(l.texto("claveCliente"));
                r.setRfc(l.texto("rfc"));
                r.setNombre(l.texto("nombre"));
                r.setCodigoPostal(l.texto("codigoPostal"));
                String k = l.texto("regimenFiscal");
                r.setRegimenFiscal(k == null ? null : new c_RegimenFiscal(k, null, null, null, null, null));
                k = l.texto("usoCfdi");
                r.setUsoCfdi(k == null ? null : new c_UsoCFDI(k, null, null, null, null, null));
                r.setContacto(l.texto("contacto"));
                r.setTelefono(l.texto("telefono"));
                r.setEmail(l.texto("email"));
                r.setDomicilio1(l.texto("domicilio1"));
                r.setDomicilio2(l.texto("domicilio2"));
                r.setDomicilio3(l.texto("domicilio3"));
                comp().setReceptor(r);
                break;
            }
            case "CREL": {
                String k = l.texto("tipoRelacion");
                // Any number of CREL lines may appear; each adds one related document.
                comp().addComprobanteRelacionado(new ComprobanteRelacionado(
                        k == null ? null : new c_TipoRelacion(k, null, null, null), l.texto("documento")));
                break;
            }
            case "CONC": {
                DetalleConcepto d = new DetalleConcepto();
                d.setClaveArticulo(l.texto("claveArticulo"));
                String k = l.texto("claveProdServ");
                d.setClaveProdServ(k == null ? null : new c_ClaveProdServ(k, null, null, null, null));
                k = l.texto("claveUnidad");
                d.setClaveUnidad(k == null ? null : new c_ClaveUnidad(k, null, null, null, null));
                d.setUnidad(l.texto("unidad"));
                d.setDescripcion(l.texto("descripcion"));
                d.setCantidad(l.decimal("cantidad"));
                d.setValorUnitario(l.decimal("valorUnitario"));
                d.setImporte(l.decimal("importe"));
                d.setDescuento(l.decimal("descuento"));
                d.setObjetoImp(objetoImp(l.texto("objetoImp")));
                comp().addConceptos(d);
                // Becomes the parent for the CIMP lines that follow.
                conc = d;
                break;
            }
            case "CIMP": {
                ImpuestosConcepto i = new ImpuestosConcepto();
                i.setTipoImpuesto(l.texto("tipo"));
                i.setImpuesto(impuesto(l.texto("impuesto")));
                i.setBase(l.decimal("base"));
                i.setTipoFactor(l.texto("tipoFactor"));
                i.setTasaCuota(l.decimal("tasaCuota"));
                i.setImporte(l.decimal("importe"));
                // Fields are read before the parent check. A malformed number in a CIMP with no
                // CONC is therefore reported as the number error, not the order error.
                padre(conc, "CIMP", "CONC").addImpuestosConcepto(i);
                break;
            }
            case "IMP": {
                // Only one IMP block is allowed; it becomes the parent for TRAS and RET.
                unico(comp != null && comp.getImpuestos() != null, "IMP");
                imp = new Impuestos();
                imp.setTotalImpuestosTrasladados(l.decimal("totalTrasladados"));
                imp.setTotalImpuestosRetenidos(l.decimal("totalRetenidos"));
                comp().setImpuestos(imp);
                break;
            }
            case "TRAS": {
                ImpuestosTrasladados t = new ImpuestosTrasladados();
                t.setImpuestoTraslado(impuesto(l.texto("impuesto")));
                t.setTipoFactor(l.texto("tipoFactor"));
                t.setTasaCuota(l.decimal("tasaCuota"));
                t.setBase(l.decimal("base"));
                t.setImporteTraslado(l.decimal("importe"));
                padre(imp, "TRAS", "IMP").addListaTrasladados(t);
                break;
            }
            case "RET": {
                ImpuestosRetenidos r = new ImpuestosRetenidos();
                r.setImpuestoRetencion(impuesto(l.texto("impuesto")));
                r.setImporteRetencion(l.decimal("importe"));
                padre(imp, "RET", "IMP").addListaRetenidos(r);
                break;
            }
            case "IMPLOC": {
                // Not checked for repetition: each IMPLOC adds another complement and replaces the
                // current parent for IMPLOCD.
                impLoc = new TotalImpuestosLocales();
                impLoc.setTotalImpuestosTrasladados(l.decimal("totalTrasladados"));
                impLoc.setTotalImpuestosRetenidos(l.decimal("totalRetenidos"));
                comp().addComplementos(impLoc);
                break;
            }
            case "IMPLOCD": {
                ImpuestosLocales i = new ImpuestosLocales();
                i.setTipoImpuesto(l.texto("tipo"));
                i.setNombreImpuesto(l.texto("nombre"));
                i.setTasaImpuesto(l.decimal("tasa"));
                i.setImporteImpuesto(l.decimal("importe"));
                padre(impLoc, "IMPLOCD", "IMPLOC").addImpuestosLocales(i);
                break;
            }
            case "PAGOS":
                pagos = new PagosPadre();
                // Clearing the cursors keeps PAGO-level and DOCREL-level children from attaching
                // to entries of an earlier PAGOS block.
                pago = null;
                doc = null;
                comp().addComplementos(pagos);
                break;
            case "PTOT": {
                // padre runs first, so a PTOT without PAGOS reports the order error. Uniqueness
                // holds per PAGOS block, because each PAGOS starts a new PagosPadre.
                unico(padre(pagos, "PTOT", "PAGOS").getRecepcionPagosTotales() != null, "PTOT");
                RecepcionPagosTotales t = new RecepcionPagosTotales();
                t.setTotalRetencionesIVA(l.decimal("totalRetencionesIVA"));
                t.setTotalRetencionesISR(l.decimal("totalRetencionesISR"));
                t.setTotalRetencionesIEPS(l.decimal("totalRetencionesIEPS"));
                t.setTotalTrasladosBaseIVA16(l.decimal("totalTrasladosBaseIVA16"));
                t.setTotalTrasladosImpuestoIVA16(l.decimal("totalTrasladosImpuestoIVA16"));
                t.setTotalTrasladosBaseIVA8(l.decimal("totalTrasladosBaseIVA8"));
                t.setTotalTrasladosImpuestoIVA8(l.decimal("totalTrasladosImpuestoIVA8"));
                t.setTotalTrasladosBaseIVA0(l.decimal("totalTrasladosBaseIVA0"));
                t.setTotalTrasladosImpuestoIVA0(l.decimal("totalTrasladosImpuestoIVA0"));
                t.setTotalTrasladosBaseIVAExento(l.decimal("totalTrasladosBaseIVAExento"));
                t.setMontoTotalPagos(l.decimal("montoTotalPagos"));
                pagos.setRecepcionPagosTotales(t);
                break;
            }
            case "PAGO": {
                RecepcionPagos p = new RecepcionPagos();
                p.setFechaPago(l.fecha("fechaPago"));
                String k = l.texto("formaPago");
                p.setFormaPago(k == null ? null : new c_FormaPago(k, null, null, null));
                p.setMoneda(moneda(l.texto("moneda")));
                p.setTipoCambio(l.decimal("tipoCambio"));
                p.setMonto(l.decimal("monto"));
                p.setNumOperación(l.texto("numOperacion"));
                p.setRfcEmisor(l.texto("rfcEmisor"));
                p.setNomBanco(l.texto("nomBanco"));
                p.setCtaOrdenante(l.texto("ctaOrdenante"));
                p.setRfcEmisorBen(l.texto("rfcEmisorBen"));
                p.setCtaBeneficiario(l.texto("ctaBeneficiario"));
                padre(pagos, "PAGO", "PAGOS").addPagos(p);
                pago = p;
                // A new payment clears doc, so any DIMPT or DIMPR after it needs its own DOCREL.
                doc = null;
                break;
            }
            case "DOCREL": {
                PagoDocumentoRelacionado d = new PagoDocumentoRelacionado();
                d.setIdDocumento(l.texto("idDocumento"));
                d.setSerie(l.texto("serie"));
                d.setFolio(l.texto("folio"));
                d.setMoneda(moneda(l.texto("moneda")));
                d.setTipoCambio(l.decimal("tipoCambio"));
                // Parsed as a whole number, so a value such as 1.0 is rejected.
                d.setNumParcialidad(l.entero("numParcialidad"));
                d.setImpSaldoAnt(l.decimal("impSaldoAnt"));
                d.setImpPagado(l.decimal("impPagado"));
                d.setImpSaldoInsoluto(l.decimal("impSaldoInsoluto"));
                d.setObjetoImp(objetoImp(l.texto("objetoImp")));
                padre(pago, "DOCREL", "PAGO").addDocumentosRelacionados(d);
                doc = d;
                break;
            }
            // Document-level and payment-level tax lines share the same builders and field names;
            // only the parent differs.
            case "DIMPT":
                padre(doc, "DIMPT", "DOCREL").addImpuestosTrasladados(trasladado(l));
                break;
            case "DIMPR":
                padre(doc, "DIMPR", "DOCREL").addImpuestosRetenidos(retenido(l));
                break;
            case "PIMPT":
                padre(pago, "PIMPT", "PAGO").addImpuestosTrasladados(trasladado(l));
                break;
            case "PIMPR":
                padre(pago, "PIMPR", "PAGO").addImpuestosRetenidos(retenido(l));
                break;
            default:
                // An unknown tag fails before sinSobrantes runs, so only this message is reported
                // for the line.
                throw new IllegalArgumentException("registro desconocido \"" + l.etiqueta + "\"");
        }
    }

    /**
     * Shared by DIMPT and PIMPT; it reads the same five field names a TRAS line does.
     */
    private static PagosImpuestosTrasladados trasladado(LineaTxt l) {
        PagosImpuestosTrasladados t = new PagosImpuestosTrasladados();
        t.setImpuestoTraslado(impuesto(l.texto("impuesto")));
        t.setTipoFactor(l.texto("tipoFactor"));
        t.setTasaCuota(l.decimal("tasaCuota"));
        t.setBase(l.decimal("base"));
        t.setImporteTraslado(l.decimal("importe"));
        return t;
    }

    /**
     * Shared by DIMPR and PIMPR. Unlike RET, which reads only impuesto and importe, it also reads
     * tipoFactor, tasaCuota and base.
     */
    private static PagosImpuestosRetenidos retenido(LineaTxt l) {
        PagosImpuestosRetenidos r = new PagosImpuestosRetenidos();
        r.setImpuestoRetenido(impuesto(l.texto("impuesto")));
        r.setTipoFactor(l.texto("tipoFactor"));
        r.setTasaCuota(l.decimal("tasaCuota"));
        r.setBase(l.decimal("base"));
        r.setImporteRetenido(l.decimal("importe"));
        return r;
    }

    /**
     * These wrappers keep null as null: an absent field stays null instead of becoming a catalog
     * entry with a null key.
     */
    private static c_TipoDeComprobante tipoComprobante(String k) {
        return k == null ? null : new c_TipoDeComprobante(k, null, null, null);
    }

    private static c_Moneda moneda(String k) {
        return k == null ? null : new c_Moneda(k, null, null, null, null);
    }

    private static c_ObjetoImp objetoImp(String k) {
        return k == null ? null : new c_ObjetoImp(k, null, null, null);
    }

    private static c_Impuesto impuesto(String k) {
        return k == null ? null : new c_Impuesto(k, null, null, null, null);
    }
}
