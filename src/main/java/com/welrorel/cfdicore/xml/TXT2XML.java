/*
 * Turns the TXT model of one invoice into a CFDI 4.0 DOM and signs it. getCFDi checks that there
 * is a comprobante and an issuer RFC, loads the private key and X.509 certificate stored under
 * that RFC, and only then calls construir. construir rebuilds the doc field and appends one child
 * per call to el, so the order of calls is the order of elements in the output and in the cadena.
 * Problems go into the errores list rather than being thrown, so one run reports them all, and
 * signing happens only when the list is still empty after construir. Every attribute goes through
 * at, which drops null and blank values, so required fields are checked afterwards with
 * hasAttribute.
 */
package com.welrorel.cfdicore.xml;

import java.io.File;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.nio.charset.StandardCharsets;
import java.security.PrivateKey;
import java.security.Signature;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.function.Function;

import org.apache.log4j.Logger;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

import com.welrorel.cfdicore.Crypto;
import com.welrorel.cfdicore.Util;
import com.welrorel.cfdicore.bd.DocumentosDAO;
import com.welrorel.cfdicore.bd.tablas.Documentos;
import com.welrorel.cfdicore.configuracion.cfdi.ConfiguracionEmpresaCFDi;
import com.welrorel.cfdicore.objects.Respuesta;
import com.welrorel.cfdicore.txt.TXT;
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

/**
 * Genera el CFDI 4.0 sellado de un TXT: comprobante, relacionados, emisor (la empresa), receptor, conceptos con sus
 * impuestos, impuestos del comprobante y los complementos Pagos 2.0 e impuestos locales; calcula la cadena original
 * (Anexo 20) y la sella con SHA256withRSA con el CSD de la empresa guardado en el almacén bajo su RFC.
 */
public class TXT2XML {

    private static final Logger logger = Logger.getLogger(TXT2XML.class);

    /**
     * Namespace URIs of the three vocabularies written here; the prefixes are bound on the root,
     * pago20 and implocal only when a complement uses them.
     */
    static final String CFDI = "http://www.sat.gob.mx/cfd/4";
    static final String PAGO20 = "http://www.sat.gob.mx/Pagos20";
    static final String IMPLOCAL = "http://www.sat.gob.mx/implocal";
    private static final String XSI = "http://www.w3.org/2001/XMLSchema-instance";
    private static final String XMLNS = "http://www.w3.org/2000/xmlns/";
    /**
     * Local date and time to the second, with no fraction or zone offset; used for Fecha and
     * FechaPago.
     */
    private static final DateTimeFormatter FECHA = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss");
    /**
     * Eight, four, four, four and twelve hex digits in either case; a related reference that does
     * not match is treated as a series and folio.
     */
    private static final String UUID = "[0-9a-fA-F]{8}-[0-9a-fA-F]{4}-[0-9a-fA-F]{4}-[0-9a-fA-F]{4}-[0-9a-fA-F]{12}";

    private final TXT txt;
    private final ConfiguracionEmpresaCFDi emisor;
    /**
     * Shared by every builder method, cleared at the start of getCFDi, and copied into the answer
     * so later calls cannot change a returned list.
     */
    private final List<String> errores = new ArrayList<>();
    /**
     * Replaced by construir on each call; getCFDi reads it only after construir ran with no
     * errors.
     */
    private Document doc;

    public TXT2XML(TXT txt, ConfiguracionEmpresaCFDi emisor) {
        this.txt = txt;
        this.emisor = emisor;
    }

    /**
     * El CFDI sellado: en éxito {@code getRespuesta()} es el texto XML; si falta algo, éxito false con un mensaje
     * por problema en {@code getErroresDetallados()}.
     */
    public Respuesta getCFDi(File keystore, String password) throws Exception {
        errores.clear();
        Respuesta r = new Respuesta();
        Comprobante c = txt.getComprobante();
        // Both checks run, so a missing comprobante and a missing RFC are reported together.
        if (c == null) errores.add("El TXT no contiene un comprobante.");
        if (emisor == null || vacio(emisor.getRfc())) errores.add("La empresa emisora no tiene RFC.");
        PrivateKey llave = null;
        Certificate cert = null;
        // The keystore is read only after the checks above, since its lookup uses emisor.getRfc(),
        // which needs a non-null emisor.
        if (errores.isEmpty()) {
            llave = Crypto.getPrivateKey(keystore, password, emisor.getRfc());
            cert = Crypto.getCertificado(keystore, password, emisor.getRfc());
            // instanceof also fails for a null certificate, so one message covers a missing key, a
            // missing certificate or a certificate of another type.
            if (llave == null || !(cert instanceof X509Certificate)) {
                errores.add("No se encontró el sello (CSD) de " + emisor.getRfc() + " en el almacén de llaves.");
            }
        }
        if (errores.isEmpty()) {
            // The bytes of the certificate's serial number are read as ASCII characters and
            // trimmed to give the NoCertificado text.
            String noCertificado = new String(((X509Certificate) cert).getSerialNumber().toByteArray(),
                    StandardCharsets.US_ASCII).trim();
            construir(c, noCertificado);
        }
        // Checked again because construir adds its own messages; in that case nothing is signed
        // and no XML is returned.
        if (!errores.isEmpty()) {
            r.setExito(false);
            r.setErrorGeneral("No se pudo generar el XML del comprobante.");
            r.setErroresDetallados(new ArrayList<>(errores));
            logger.warn(r.toString());
            return r;
        }
        Element raiz = doc.getDocumentElement();
        // The cadena is taken from the finished tree before Sello and Certificado exist; neither
        // is in CadenaOriginal's list, so adding them afterwards leaves the signed text unchanged.
        Signature firma = Signature.getInstance("SHA256withRSA");
        firma.initSign(llave);
        firma.update(CadenaOriginal.generar(raiz).getBytes(StandardCharsets.UTF_8));
        raiz.setAttribute("Sello", Base64.getEncoder().encodeToString(firma.sign()));
        // Certificado holds the DER bytes of the certificate in Base64.
        raiz.setAttribute("Certificado", Base64.getEncoder().encodeToString(cert.getEncoded()));
        r.setExito(true);
        r.setRespuesta(Dom.texto(doc));
        return r;
    }

    private void construir(Comprobante c, String noCertificado) throws Exception {
        // A fresh document on every call, so a reused instance never carries nodes from an earlier
        // TXT.
        doc = Dom.nuevo();
        Element raiz = doc.createElementNS(CFDI, "cfdi:Comprobante");
        doc.appendChild(raiz);
        // The declarations go in the xmlns namespace so they appear on the root and the prefixes
        // of all child elements resolve to them.
        raiz.setAttributeNS(XMLNS, "xmlns:cfdi", CFDI);
        raiz.setAttributeNS(XMLNS, "xmlns:xsi", XSI);
        String esquemas = CFDI + " http://www.sat.gob.mx/sitio_internet/cfd/4/cfdv40.xsd";
        // Each complement namespace and its schema pair are added once, on the first complement of
        // that kind, in the order the complements appear; hasAttribute looks for the qualified
        // name just set.
        for (Complementos comp : c.getComplementos()) {
            if (comp instanceof PagosPadre && !raiz.hasAttribute("xmlns:pago20")) {
                raiz.setAttributeNS(XMLNS, "xmlns:pago20", PAGO20);
                esquemas += " " + PAGO20 + " http://www.sat.gob.mx/sitio_internet/cfd/Pagos/Pagos20.xsd";
            } else if (comp instanceof TotalImpuestosLocales && !raiz.hasAttribute("xmlns:implocal")) {
                raiz.setAttributeNS(XMLNS, "xmlns:implocal", IMPLOCAL);
                esquemas += " " + IMPLOCAL + " http://www.sat.gob.mx/sitio_internet/cfd/implocal/implocal.xsd";
            }
        }
        // Written after the loop because the string grows while the complements are scanned.
        raiz.setAttributeNS(XSI, "xsi:schemaLocation", esquemas);

        String tipo = clave(c.getClaveCfdi(), x -> x.getC_TipoDeComprobante());
        if (vacio(tipo)) errores.add("El comprobante no tiene tipo de comprobante (claveCfdi).");
        String serieFolio = c.getDatosLocales() == null ? null : c.getDatosLocales().getSerieFolio();
        String[] sf = Util.separarSerieFolio(serieFolio);
        String moneda = clave(c.getMoneda(), x -> x.getC_Moneda());
        // With no emission date, the current local time is used.
        LocalDateTime fecha = c.getFechaEmision() != null ? c.getFechaEmision() : LocalDateTime.now();
        at(raiz, "Version", "4.0");
        at(raiz, "Serie", sf[0]);
        at(raiz, "Folio", sf[1]);
        at(raiz, "Fecha", fecha.truncatedTo(ChronoUnit.SECONDS).format(FECHA));
        at(raiz, "FormaPago", clave(c.getFormaPago(), x -> x.getC_FormaPago()));
        at(raiz, "NoCertificado", noCertificado);
        at(raiz, "CondicionesDePago", c.getCondicionPago());
        // requerido only records a missing value; the null still reaches at, which writes nothing.
        at(raiz, "SubTotal", requerido(c.getSubtotal(), "SubTotal"));
        // A zero or negative discount is left out: 0.00 yields no Descuento attribute.
        at(raiz, "Descuento", positivo(c.getDescuento()));
        at(raiz, "Moneda", moneda == null ? "MXN" : moneda);
        // TipoCambio is left out only for currency XXX; a null currency, written as MXN, still
        // gets it when the TXT has one.
        if (!"XXX".equals(moneda)) at(raiz, "TipoCambio", c.getTipoCambio());
        at(raiz, "Total", requerido(c.getTotal(), "Total"));
        at(raiz, "TipoDeComprobante", tipo);
        at(raiz, "Exportacion", vacio(c.getExportacion()) ? "01" : c.getExportacion());
        at(raiz, "MetodoPago", clave(c.getMetodoPago(), x -> x.getC_MetodoPago()));
        // The company's postal code stands in when the TXT has none; the check below catches the
        // case where both are blank.
        at(raiz, "LugarExpedicion", vacio(c.getLugarExpedicion()) ? emisor.getCp() : c.getLugarExpedicion());
        if (!raiz.hasAttribute("LugarExpedicion")) errores.add("Falta el lugar de expedición (código postal).");

        // The order of these calls is the order of Comprobante's children, and so of their values
        // in the cadena.
        relacionados(raiz, c.getComprobanteRelacionado());

        Element em = el(raiz, CFDI, "cfdi:Emisor");
        at(em, "Rfc", emisor.getRfc());
        at(em, "Nombre", emisor.getRazonSocial());
        at(em, "RegimenFiscal", clave(emisor.getRegimenFiscal(), x -> x.getC_RegimenFiscal()));
        // Checked after writing because at drops blank values, so a blank name or regime shows up
        // as a missing attribute.
        if (!em.hasAttribute("Nombre") || !em.hasAttribute("RegimenFiscal")) {
            errores.add("La empresa emisora no tiene razón social o régimen fiscal.");
        }

        receptor(raiz, c.getReceptor());

        Element conceptos = el(raiz, CFDI, "cfdi:Conceptos");
        // An empty list still gets an empty cfdi:Conceptos element alongside the error.
        if (c.getConceptos().isEmpty()) errores.add("El comprobante no tiene conceptos.");
        for (DetalleConcepto dc : c.getConceptos()) concepto(conceptos, dc);

        impuestos(raiz, c.getImpuestos(), c.getConceptos());

        // Complements of any type other than these two add nothing inside cfdi:Complemento.
        if (!c.getComplementos().isEmpty()) {
            Element complemento = el(raiz, CFDI, "cfdi:Complemento");
            for (Complementos comp : c.getComplementos()) {
                if (comp instanceof PagosPadre) pagos(complemento, (PagosPadre) comp);
                else if (comp instanceof TotalImpuestosLocales) impuestosLocales(complemento, (TotalImpuestosLocales) comp);
            }
        }
    }

    /** Un nodo cfdi:CfdiRelacionados por tipo de relación; una serie-folio local se cambia por el UUID del documento. */
    private void relacionados(Element raiz, List<ComprobanteRelacionado> lista) {
        // A null list adds no related nodes at all.
        if (lista == null) return;
        // Groups keep first-seen order: relations of types A, B, A give two CfdiRelacionados, the
        // first holding two UUIDs. Entries with no type share one group keyed by null and written
        // without TipoRelacion.
        Map<String, Element> porTipo = new LinkedHashMap<>();
        for (ComprobanteRelacionado cr : lista) {
            String tipo = clave(cr.getTipoRelacion(), x -> x.getC_TipoRelacion());
            // A null reference becomes empty, fails the pattern and is looked up as a series and
            // folio.
            String uuid = cr.getComprobanteRelacionado() == null ? "" : cr.getComprobanteRelacionado().trim();
            if (vacio(tipo)) errores.add("El comprobante relacionado " + uuid + " no tiene tipo de relación.");
            // uuidLocal gives the stored UUID, or the text itself with an error recorded, so
            // building continues either way.
            if (!uuid.matches(UUID)) uuid = uuidLocal(uuid);
            Element grupo = porTipo.computeIfAbsent(tipo, t -> {
                Element g = el(raiz, CFDI, "cfdi:CfdiRelacionados");
                at(g, "TipoRelacion", t);
                return g;
            });
            at(el(grupo, CFDI, "cfdi:CfdiRelacionado"), "UUID", uuid.toUpperCase());
        }
    }

    /**
     * Looks up a stamped document of this company by the series and folio split from the text; a
     * document not found, a document with no UUID, or a failed lookup each records an error and
     * returns the input unchanged.
     */
    private String uuidLocal(String serieFolio) {
        String[] sf = Util.separarSerieFolio(serieFolio);
        try {
            Documentos d = DocumentosDAO.getDocumento(sf[0], sf[1], emisor.getId_Empresa());
            if (d != null && d.getUUID() != null) return d.getUUID();
            errores.add("El comprobante relacionado '" + serieFolio + "' no es un UUID ni un documento timbrado de la empresa.");
        } catch (Exception e) {
            logger.error("Error al buscar el comprobante relacionado " + serieFolio, e);
            errores.add("No se pudo buscar el comprobante relacionado '" + serieFolio + "': " + e.getMessage());
        }
        return serieFolio;
    }

    private void receptor(Element raiz, Receptor r) {
        // Created before the null check, so an empty cfdi:Receptor is left in the tree when the
        // receptor is missing.
        Element re = el(raiz, CFDI, "cfdi:Receptor");
        if (r == null) {
            errores.add("El comprobante no tiene receptor.");
            return;
        }
        // The RFC is trimmed and uppercased, so " abc " becomes "ABC".
        at(re, "Rfc", r.getRfc() == null ? null : r.getRfc().trim().toUpperCase());
        at(re, "Nombre", r.getNombre());
        at(re, "DomicilioFiscalReceptor", r.getCodigoPostal());
        at(re, "RegimenFiscalReceptor", clave(r.getRegimenFiscal(), x -> x.getC_RegimenFiscal()));
        at(re, "UsoCFDI", clave(r.getUsoCfdi(), x -> x.getC_UsoCFDI()));
        // Checked after writing since at leaves out blank values; each missing field gets its own
        // message.
        for (String a : new String[]{"Rfc", "Nombre", "DomicilioFiscalReceptor", "RegimenFiscalReceptor", "UsoCFDI"}) {
            if (!re.hasAttribute(a)) errores.add("Falta el dato " + a + " del receptor.");
        }
    }

    private void concepto(Element conceptos, DetalleConcepto dc) {
        Element ce = el(conceptos, CFDI, "cfdi:Concepto");
        at(ce, "ClaveProdServ", clave(dc.getClaveProdServ(), x -> x.getC_ClaveProdServ()));
        at(ce, "NoIdentificacion", dc.getClaveArticulo());
        at(ce, "Cantidad", dc.getCantidad());
        at(ce, "ClaveUnidad", clave(dc.getClaveUnidad(), x -> x.getC_ClaveUnidad()));
        at(ce, "Unidad", dc.getUnidad());
        at(ce, "Descripcion", dc.getDescripcion());
        at(ce, "ValorUnitario", dc.getValorUnitario());
        at(ce, "Importe", dc.getImporte());
        at(ce, "Descuento", positivo(dc.getDescuento()));
        at(ce, "ObjetoImp", clave(dc.getObjetoImp(), x -> x.getC_ObjetoImp()));
        // NoIdentificacion, Unidad and Descuento are optional; the rest must have been written.
        for (String a : new String[]{"ClaveProdServ", "Cantidad", "ClaveUnidad", "Descripcion", "ValorUnitario", "Importe", "ObjetoImp"}) {
            if (!ce.hasAttribute(a)) errores.add("Falta el dato " + a + " del concepto '" + dc.getDescripcion() + "'.");
        }
        List<ImpuestosConcepto> tras = new ArrayList<>(), rets = new ArrayList<>();
        // Any type other than Retenido, in any case, is taken as a traslado, a null type included.
        for (ImpuestosConcepto ic : dc.getImpuestosConcepto()) {
            ("Retenido".equalsIgnoreCase(ic.getTipoImpuesto()) ? rets : tras).add(ic);
        }
        // No cfdi:Impuestos element when the concept has no tax lines.
        if (tras.isEmpty() && rets.isEmpty()) return;
        Element imp = el(ce, CFDI, "cfdi:Impuestos");
        // Traslados are always written before Retenciones, whatever the order of the input lines.
        for (List<ImpuestosConcepto> l : List.of(tras, rets)) {
            if (l.isEmpty()) continue;
            // Identity comparison tells the two lists apart even when their contents are equal.
            boolean traslado = l == tras;
            Element grupo = el(imp, CFDI, traslado ? "cfdi:Traslados" : "cfdi:Retenciones");
            for (ImpuestosConcepto ic : l) {
                Element t = el(grupo, CFDI, traslado ? "cfdi:Traslado" : "cfdi:Retencion");
                // Only the exact text Exento marks an exempt line, which then carries no
                // TasaOCuota or Importe.
                boolean exento = "Exento".equals(ic.getTipoFactor());
                at(t, "Base", ic.getBase());
                at(t, "Impuesto", clave(ic.getImpuesto(), x -> x.getC_Impuesto()));
                at(t, "TipoFactor", ic.getTipoFactor());
                if (!exento) {
                    at(t, "TasaOCuota", ic.getTasaCuota());
                    at(t, "Importe", ic.getImporte());
                }
            }
        }
    }

    /**
     * Impuestos del comprobante, con los dos decimales de la moneda; la base de un traslado que no la trae es la suma de
     * las de sus conceptos.
     */
    private void impuestos(Element raiz, Impuestos imp, List<DetalleConcepto> conceptos) {
        // Neither a null Impuestos nor one with two empty lists adds a cfdi:Impuestos element.
        if (imp == null) return;
        List<ImpuestosRetenidos> rets = imp.getListaRetenidos() == null ? List.of() : imp.getListaRetenidos();
        List<ImpuestosTrasladados> tras = imp.getListaTrasladados() == null ? List.of() : imp.getListaTrasladados();
        if (rets.isEmpty() && tras.isEmpty()) return;
        Element ie = el(raiz, CFDI, "cfdi:Impuestos");
        if (!rets.isEmpty()) {
            // Without a total from the TXT, each amount is rounded to two decimals before adding:
            // 10.005 and 5.004 become 10.01 and 5.00, giving 15.01.
            at(ie, "TotalImpuestosRetenidos", dos(imp.getTotalImpuestosRetenidos() != null ? imp.getTotalImpuestosRetenidos()
                    : rets.stream().map(ImpuestosRetenidos::getImporteRetencion).filter(Objects::nonNull).map(TXT2XML::dos).reduce(BigDecimal.ZERO, BigDecimal::add)));
            Element g = el(ie, CFDI, "cfdi:Retenciones");
            for (ImpuestosRetenidos ir : rets) {
                Element e = el(g, CFDI, "cfdi:Retencion");
                at(e, "Impuesto", clave(ir.getImpuestoRetencion(), x -> x.getC_Impuesto()));
                // Per-line amounts are rounded to the same two decimals as the total.
                at(e, "Importe", dos(ir.getImporteRetencion()));
            }
        }
        if (!tras.isEmpty()) {
            // When every traslado is exempt there is no tax amount, so TotalImpuestosTrasladados
            // is left out.
            boolean gravados = tras.stream().anyMatch(t -> !"Exento".equals(t.getTipoFactor()));
            if (gravados) {
                at(ie, "TotalImpuestosTrasladados", dos(imp.getTotalImpuestosTrasladados() != null ? imp.getTotalImpuestosTrasladados()
                        : tras.stream().map(ImpuestosTrasladados::getImporteTraslado).filter(Objects::nonNull).map(TXT2XML::dos).reduce(BigDecimal.ZERO, BigDecimal::add)));
            }
            Element g = el(ie, CFDI, "cfdi:Traslados");
            for (ImpuestosTrasladados it : tras) {
                Element e = el(g, CFDI, "cfdi:Traslado");
                String impuesto = clave(it.getImpuestoTraslado(), x -> x.getC_Impuesto());
                boolean exento = "Exento".equals(it.getTipoFactor());
                // A base given in the TXT is rounded to two decimals; otherwise it is rebuilt from
                // the concepts.
                at(e, "Base", it.getBase() != null ? dos(it.getBase()) : baseConceptos(conceptos, impuesto, it));
                at(e, "Impuesto", impuesto);
                at(e, "TipoFactor", it.getTipoFactor());
                if (!exento) {
                    at(e, "TasaOCuota", it.getTasaCuota());
                    at(e, "Importe", dos(it.getImporteTraslado()));
                }
            }
        }
    }

    /**
     * Sums the bases of concept-level traslados that share the tax key, TipoFactor and rate,
     * comparing rates by value so 0.16 matches 0.160000, and rounds the sum to two decimals. Bases
     * 100.005 and 50 give 150.01, and no match gives 0.00, which is still written.
     */
    private static BigDecimal baseConceptos(List<DetalleConcepto> conceptos, String impuesto, ImpuestosTrasladados it) {
        return conceptos.stream().flatMap(dc -> dc.getImpuestosConcepto().stream())
                .filter(ic -> !"Retenido".equalsIgnoreCase(ic.getTipoImpuesto()))
                .filter(ic -> Objects.equals(impuesto, clave(ic.getImpuesto(), x -> x.getC_Impuesto())))
                .filter(ic -> Objects.equals(ic.getTipoFactor(), it.getTipoFactor()))
                .filter(ic -> ic.getTasaCuota() == null ? it.getTasaCuota() == null
                        : it.getTasaCuota() != null && ic.getTasaCuota().compareTo(it.getTasaCuota()) == 0)
                .map(ImpuestosConcepto::getBase).filter(Objects::nonNull)
                .reduce(BigDecimal.ZERO, BigDecimal::add).setScale(2, RoundingMode.HALF_UP);
    }

    /** pago20:Pagos; las retenciones de cada pago (RetencionP) se agrupan por impuesto. */
    private void pagos(Element complemento, PagosPadre pp) {
        Element pe = el(complemento, PAGO20, "pago20:Pagos");
        at(pe, "Version", "2.0");
        RecepcionPagosTotales t = pp.getRecepcionPagosTotales();
        // Without totals the error is recorded and no pago20:Totales element is written; the
        // payments are still built.
        if (t == null) {
            errores.add("El complemento de pagos no tiene totales.");
        } else {
            Element te = el(pe, PAGO20, "pago20:Totales");
            // Each optional total is rounded to two decimals, and a null one is left out by at.
            at(te, "TotalRetencionesIVA", dos(t.getTotalRetencionesIVA()));
            at(te, "TotalRetencionesISR", dos(t.getTotalRetencionesISR()));
            at(te, "TotalRetencionesIEPS", dos(t.getTotalRetencionesIEPS()));
            at(te, "TotalTrasladosBaseIVA16", dos(t.getTotalTrasladosBaseIVA16()));
            at(te, "TotalTrasladosImpuestoIVA16", dos(t.getTotalTrasladosImpuestoIVA16()));
            at(te, "TotalTrasladosBaseIVA8", dos(t.getTotalTrasladosBaseIVA8()));
            at(te, "TotalTrasladosImpuestoIVA8", dos(t.getTotalTrasladosImpuestoIVA8()));
            at(te, "TotalTrasladosBaseIVA0", dos(t.getTotalTrasladosBaseIVA0()));
            at(te, "TotalTrasladosImpuestoIVA0", dos(t.getTotalTrasladosImpuestoIVA0()));
            at(te, "TotalTrasladosBaseIVAExento", dos(t.getTotalTrasladosBaseIVAExento()));
            // MontoTotalPagos is the one required total.
            at(te, "MontoTotalPagos", dos(requerido(t.getMontoTotalPagos(), "MontoTotalPagos")));
        }
        // An empty list leaves pago20:Pagos with only its Totales, plus the error.
        if (pp.getPagos().isEmpty()) errores.add("El complemento de pagos no tiene pagos.");
        for (RecepcionPagos p : pp.getPagos()) {
            Element pa = el(pe, PAGO20, "pago20:Pago");
            String monedaP = clave(p.getMoneda(), x -> x.getC_Moneda());
            at(pa, "FechaPago", p.getFechaPago() == null ? null : p.getFechaPago().format(FECHA));
            at(pa, "FormaDePagoP", clave(p.getFormaPago(), x -> x.getC_FormaPago()));
            at(pa, "MonedaP", monedaP);
            // A missing exchange rate defaults to 1 only for payments in MXN; other currencies
            // without one get no TipoCambioP.
            at(pa, "TipoCambioP", p.getTipoCambio() == null && "MXN".equals(monedaP) ? BigDecimal.ONE : p.getTipoCambio());
            at(pa, "Monto", p.getMonto());
            at(pa, "NumOperacion", p.getNumOperación());
            at(pa, "RfcEmisorCtaOrd", p.getRfcEmisor());
            at(pa, "NomBancoOrdExt", p.getNomBanco());
            at(pa, "CtaOrdenante", p.getCtaOrdenante());
            at(pa, "RfcEmisorCtaBen", p.getRfcEmisorBen());
            at(pa, "CtaBeneficiario", p.getCtaBeneficiario());
            // NumOperacion and the bank and account fields are optional.
            for (String a : new String[]{"FechaPago", "FormaDePagoP", "MonedaP", "Monto"}) {
                if (!pa.hasAttribute(a)) errores.add("Falta el dato " + a + " de un pago.");
            }
            // Each payment's related documents come before its ImpuestosP.
            for (PagoDocumentoRelacionado d : p.getDocumentosRelacionados()) docto(pa, d);
            impuestosP(pa, p);
        }
    }

    private void docto(Element pago, PagoDocumentoRelacionado d) {
        Element de = el(pago, PAGO20, "pago20:DoctoRelacionado");
        at(de, "IdDocumento", d.getIdDocumento());
        at(de, "Serie", d.getSerie());
        at(de, "Folio", d.getFolio());
        at(de, "MonedaDR", clave(d.getMoneda(), x -> x.getC_Moneda()));
        // Passed as a String, so at writes it as it is instead of cutting it to six decimals as it
        // does with BigDecimal values.
        at(de, "EquivalenciaDR", d.getTipoCambio() == null ? null : d.getTipoCambio().toPlainString()); // admite 10 decimales
        at(de, "NumParcialidad", d.getNumParcialidad());
        // Balances go through importeDR instead of at's six-decimal rule.
        at(de, "ImpSaldoAnt", importeDR(d.getImpSaldoAnt()));
        at(de, "ImpPagado", importeDR(d.getImpPagado()));
        at(de, "ImpSaldoInsoluto", importeDR(d.getImpSaldoInsoluto()));
        at(de, "ObjetoImpDR", clave(d.getObjetoImp(), x -> x.getC_ObjetoImp()));
        for (String a : new String[]{"IdDocumento", "MonedaDR", "NumParcialidad", "ImpSaldoAnt", "ImpPagado", "ImpSaldoInsoluto", "ObjetoImpDR"}) {
            if (!de.hasAttribute(a)) errores.add("Falta el dato " + a + " de un documento relacionado del pago.");
        }
        List<PagosImpuestosRetenidos> rets = d.getImpuestosRetenidos();
        List<PagosImpuestosTrasladados> tras = d.getImpuestosTrasladados();
        // No pago20:ImpuestosDR when the document has neither kind of tax.
        if (rets.isEmpty() && tras.isEmpty()) return;
        Element ie = el(de, PAGO20, "pago20:ImpuestosDR");
        if (!rets.isEmpty()) {
            Element g = el(ie, PAGO20, "pago20:RetencionesDR");
            for (PagosImpuestosRetenidos r : rets) {
                impuestoDR(el(g, PAGO20, "pago20:RetencionDR"), r.getBase(), clave(r.getImpuestoRetenido(), x -> x.getC_Impuesto()),
                        r.getTipoFactor(), r.getTasaCuota(), r.getImporteRetenido());
            }
        }
        if (!tras.isEmpty()) {
            Element g = el(ie, PAGO20, "pago20:TrasladosDR");
            for (PagosImpuestosTrasladados t : tras) {
                impuestoDR(el(g, PAGO20, "pago20:TrasladoDR"), t.getBase(), clave(t.getImpuestoTraslado(), x -> x.getC_Impuesto()),
                        t.getTipoFactor(), t.getTasaCuota(), t.getImporteTraslado());
            }
        }
    }

    /**
     * Shared by RetencionDR and TrasladoDR, which take the same five attributes; Exento in any
     * case leaves out the rate and the amount.
     */
    private void impuestoDR(Element e, BigDecimal base, String impuesto, String tipoFactor, BigDecimal tasa, BigDecimal importe) {
        at(e, "BaseDR", base);
        at(e, "ImpuestoDR", impuesto);
        at(e, "TipoFactorDR", tipoFactor);
        if (!"Exento".equalsIgnoreCase(tipoFactor)) {
            at(e, "TasaOCuotaDR", tasa);
            at(e, "ImporteDR", importe);
        }
    }

    /**
     * Retentions are merged by tax key and their amounts added: two of the same tax for 10 and
     * 5.50 give one RetencionP of 15.50, and lines with no amount are skipped. Traslados are not
     * merged and give one TrasladoP each.
     */
    private void impuestosP(Element pago, RecepcionPagos p) {
        Map<String, BigDecimal> rets = new LinkedHashMap<>();
        for (PagosImpuestosRetenidos r : p.getImpuestosRetenidos()) {
            if (r.getImporteRetenido() != null) {
                rets.merge(clave(r.getImpuestoRetenido(), x -> x.getC_Impuesto()), r.getImporteRetenido(), BigDecimal::add);
            }
        }
        List<PagosImpuestosTrasladados> tras = p.getImpuestosTrasladados();
        if (rets.isEmpty() && tras.isEmpty()) return;
        Element ie = el(pago, PAGO20, "pago20:ImpuestosP");
        if (!rets.isEmpty()) {
            Element g = el(ie, PAGO20, "pago20:RetencionesP");
            rets.forEach((impuesto, importe) -> {
                Element e = el(g, PAGO20, "pago20:RetencionP");
                at(e, "ImpuestoP", impuesto);
                at(e, "ImporteP", importe);
            });
        }
        if (!tras.isEmpty()) {
            Element g = el(ie, PAGO20, "pago20:TrasladosP");
            for (PagosImpuestosTrasladados t : tras) {
                Element e = el(g, PAGO20, "pago20:TrasladoP");
                at(e, "BaseP", t.getBase());
                at(e, "ImpuestoP", clave(t.getImpuestoTraslado(), x -> x.getC_Impuesto()));
                at(e, "TipoFactorP", t.getTipoFactor());
                if (!"Exento".equalsIgnoreCase(t.getTipoFactor())) {
                    at(e, "TasaOCuotaP", t.getTasaCuota());
                    at(e, "ImporteP", t.getImporteTraslado());
                }
            }
        }
    }

    /** implocal:ImpuestosLocales 1.0: retenciones locales y después traslados locales (tasa en porcentaje). */
    private void impuestosLocales(Element complemento, TotalImpuestosLocales til) {
        // Missing totals default to zero, so TotaldeRetenciones and TotaldeTraslados are always
        // written, at least as 0.00.
        Element ie = el(complemento, IMPLOCAL, "implocal:ImpuestosLocales");
        at(ie, "version", "1.0");
        at(ie, "TotaldeRetenciones", dos(til.getTotalImpuestosRetenidos() == null ? BigDecimal.ZERO : til.getTotalImpuestosRetenidos()));
        at(ie, "TotaldeTraslados", dos(til.getTotalImpuestosTrasladados() == null ? BigDecimal.ZERO : til.getTotalImpuestosTrasladados()));
        List<ImpuestosLocales> lista = til.getImpuestosLocales() == null ? List.of() : til.getImpuestosLocales();
        // Two passes over the same list write every retention first and every traslado after, each
        // as its own element directly under ImpuestosLocales; any type other than Retenido counts
        // as a traslado.
        for (boolean retenido : new boolean[]{true, false}) {
            for (ImpuestosLocales il : lista) {
                if ("Retenido".equalsIgnoreCase(il.getTipoImpuesto()) != retenido) continue;
                Element e = el(ie, IMPLOCAL, retenido ? "implocal:RetencionesLocales" : "implocal:TrasladosLocales");
                at(e, retenido ? "ImpLocRetenido" : "ImpLocTrasladado", il.getNombreImpuesto());
                // The rate stays a percentage and is rounded to two decimals, as is the amount.
                at(e, retenido ? "TasadeRetencion" : "TasadeTraslado", dos(il.getTasaImpuesto()));
                at(e, "Importe", dos(il.getImporteImpuesto()));
            }
        }
    }

    /**
     * Appends at the end of the parent, so the order of calls fixes the order of children in the
     * output and in the cadena.
     */
    private Element el(Element padre, String ns, String nombre) {
        Element e = doc.createElementNS(ns, nombre);
        padre.appendChild(e);
        return e;
    }

    /**
     * Pone el atributo sólo si hay valor (espacios normalizados). Un BigDecimal va sin notación científica y con seis
     * decimales a lo más, los que admite el CFDI: un importe del TXT como 48.00000000 se escribe 48.000000.
     */
    private static void at(Element e, String nombre, Object valor) {
        if (valor == null) return;
        // A BigDecimal with six or fewer decimals is kept exactly, so 1.5 stays 1.5, and
        // toPlainString writes 1E+3 as 1000. Other values use their toString with whitespace
        // collapsed, so " A   B " becomes "A B".
        String s = valor instanceof BigDecimal ? seis((BigDecimal) valor).toPlainString() : valor.toString().trim().replaceAll("\\s+", " ");
        // A value that is blank after trimming leaves the attribute out, just as null does.
        if (!s.isEmpty()) e.setAttribute(nombre, s);
    }

    private <T> T requerido(T valor, String nombre) {
        // Only records the gap; the value is returned unchanged so building goes on.
        if (valor == null) errores.add("Falta el dato " + nombre + " del comprobante.");
        return valor;
    }

    private static BigDecimal positivo(BigDecimal v) {
        return v != null && v.signum() > 0 ? v : null;
    }

    /**
     * Importe de un documento relacionado sin los ceros de más (dos decimales al menos): el SAT no admite más decimales
     * que los de MonedaDR, y un saldo calculado del total guardado en la base llega con seis (132.000000 da 132.00).
     */
    private static BigDecimal importeDR(BigDecimal v) {
        // Strips zeros, then restores at least two decimals: 12.50 gives 12.5 then 12.50, 100
        // gives 1E+2 then 100.00, and 100.125 keeps its three.
        BigDecimal s = v == null ? null : v.stripTrailingZeros();
        return s == null || s.scale() >= 2 ? s : s.setScale(2);
    }

    private static BigDecimal seis(BigDecimal v) {
        // Only values with more than six decimals are rounded, half up: 0.1234567 becomes
        // 0.123457.
        return v.scale() > 6 ? v.setScale(6, RoundingMode.HALF_UP) : v;
    }

    private static BigDecimal dos(BigDecimal v) {
        // A null passes through, so optional amounts can be rounded and then dropped by at.
        return v == null ? null : v.setScale(2, RoundingMode.HALF_UP);
    }

    private static <T> String clave(T catalogo, Function<T, String> f) {
        // Returns null for a null catalog entry, so at leaves the attribute out.
        return catalogo == null ? null : f.apply(catalogo);
    }

    private static boolean vacio(String s) {
        return s == null || s.isBlank();
    }
}
