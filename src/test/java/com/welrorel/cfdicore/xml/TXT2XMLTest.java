/*
 * Builds comprobantes through the TXT model and converts them with TXT2XML into sealed CFDI 4.0
 * XML. A test certificate and key are generated once and imported into a PKCS#12 keystore shared
 * by every test, together with a static company configuration. Helpers assemble the header,
 * concepts and taxes from plain strings. verificarSello then checks that the Respuesta succeeded,
 * that the embedded Certificado matches the keystore, and that the Sello verifies under
 * SHA256withRSA over the cadena original. The tests cover the exact cadena original, decimal
 * limits, errors returned instead of thrown, and a Pagos 2.0 complement with totals.
 */
package com.welrorel.cfdicore.xml;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.Signature;
import java.security.cert.X509Certificate;
import java.time.LocalDateTime;
import java.util.Base64;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import com.welrorel.cfdicore.Crypto;
import com.welrorel.cfdicore.SelloPrueba;
import com.welrorel.cfdicore.bd.catalogos.*;
import com.welrorel.cfdicore.configuracion.cfdi.ConfiguracionEmpresaCFDi;
import com.welrorel.cfdicore.objects.Respuesta;
import com.welrorel.cfdicore.txt.TXT;
import com.welrorel.cfdicore.txt.Complementos.RecepcionPagos.*;
import com.welrorel.cfdicore.txt.comprobante.*;
import com.welrorel.cfdicore.txt.comprobante.Concepto.*;
import com.welrorel.cfdicore.txt.comprobante.Impuestos.*;
import com.welrorel.cfdicore.xml.abstraccion.Nodos;

class TXT2XMLTest {

    static final String RFC = "EKU9003173C9", PASS = "12345678a", UUID_REL = "5FB2822E-396D-4725-8521-CDC4BDD20CCF";
    @TempDir
    static File dir;
    static File keystore;
    static ConfiguracionEmpresaCFDi empresa;

    @BeforeAll
    static void sello() throws Exception {
        // The two files produced by SelloPrueba are imported under the alias "ks" for RFC. Every
        // later getCFDi call depends on importKey returning true.
        File[] s = SelloPrueba.crear(dir, RFC, PASS);
        keystore = new File(dir, "sellos.p12");
        assertTrue(Crypto.importKey(keystore, "ks", s[0].getPath(), s[1].getPath(), PASS, RFC));
        // The company RFC matches the sealed RFC. reportaLoQueFaltaSinLanzar shows that a
        // different RFC is reported as an error.
        empresa = new ConfiguracionEmpresaCFDi(1, RFC, "ESCUELA KEMPER URGATE");
        empresa.setRegimenFiscal(new c_RegimenFiscal("601", null, true, true, null, null));
        empresa.setCp("64000");
    }

    static BigDecimal d(String s) {
        return new BigDecimal(s);
    }

    /**
     * A tax catalog entry with only its code set, enough for the converter to write the Impuesto
     * attribute.
     */
    static c_Impuesto imp(String c) {
        return new c_Impuesto(c, null, true, true, null);
    }

    /**
     * The usage code is CP01 for payment ("P") receipts and G03 otherwise. A null cp leaves the
     * receptor without a fiscal postal code.
     */
    static Comprobante comprobante(String serieFolio, String tipo, String cp) {
        Comprobante c = new Comprobante();
        DatosLocales dl = new DatosLocales();
        dl.setSerieFolio(serieFolio);
        c.setDatosLocales(dl);
        c.setClaveCfdi(new c_TipoDeComprobante(tipo, null, null, null));
        c.setExportacion("01");
        Receptor r = new Receptor();
        r.setRfc("URE180429TM6");
        r.setNombre("UNIVERSIDAD ROBOTICA ESPAÑOLA");
        r.setCodigoPostal(cp);
        r.setRegimenFiscal(new c_RegimenFiscal("601", null, true, true, null, null));
        r.setUsoCfdi(new c_UsoCFDI(tipo.equals("P") ? "CP01" : "G03", null, true, true, null, null));
        c.setReceptor(r);
        return c;
    }

    /**
     * Numbers arrive as strings so their scale is kept, so "500.00" stays at two decimals in the
     * output.
     */
    static DetalleConcepto concepto(String clave, String unidad, String desc, String cant, String vu, String importe, String objeto) {
        DetalleConcepto dc = new DetalleConcepto();
        dc.setClaveProdServ(new c_ClaveProdServ(clave, null, null, null, null));
        dc.setClaveUnidad(new c_ClaveUnidad(unidad, null, null, null, null));
        dc.setDescripcion(desc);
        dc.setCantidad(d(cant));
        dc.setValorUnitario(d(vu));
        dc.setImporte(d(importe));
        dc.setObjetoImp(new c_ObjetoImp(objeto, null, null, null));
        return dc;
    }

    static ImpuestosConcepto impConcepto(String tipo, String impuesto, String tasa, String importe) {
        ImpuestosConcepto ic = new ImpuestosConcepto();
        ic.setTipoImpuesto(tipo);
        ic.setImpuesto(imp(impuesto));
        // Every concept tax uses a base of 1000.00, which matches the single concept's amount.
        ic.setBase(d("1000.00"));
        ic.setTipoFactor("Tasa");
        ic.setTasaCuota(d(tasa));
        ic.setImporte(d(importe));
        return ic;
    }

    /**
     * Two units at 500.00 give a subtotal of 1000.00, and 1000.00 + 160.00 - 100.00 = 1060.00. The
     * description contains a double space and a newline to test whitespace normalization.
     */
    static TXT factura(String cp) {
        Comprobante c = comprobante("A15", "I", cp);
        c.setFechaEmision(LocalDateTime.of(2024, 3, 1, 10, 0));
        c.setFormaPago(new c_FormaPago("03", null, null, null));
        c.setMetodoPago(new c_MetodoPago("PUE", null, null, null));
        c.setCondicionPago("CONTADO");
        c.setMoneda(new c_Moneda("MXN", null, null, null, null));
        c.setSubtotal(d("1000.00"));
        c.setTotal(d("1060.00"));
        c.setLugarExpedicion("64000");
        c.addComprobanteRelacionado(new ComprobanteRelacionado(new c_TipoRelacion("04", null, null, null), UUID_REL));
        DetalleConcepto dc = concepto("01010101", "H87", "Producto  de\n prueba", "2", "500.00", "1000.00", "02");
        dc.setClaveArticulo("ART-1");
        dc.setUnidad("Pieza");
        dc.addImpuestosConcepto(impConcepto("Trasladado", "002", "0.160000", "160.00"));
        dc.addImpuestosConcepto(impConcepto("Retenido", "001", "0.100000", "100.00"));
        c.addConceptos(dc);
        Impuestos im = new Impuestos();
        ImpuestosTrasladados it = new ImpuestosTrasladados();
        it.setImpuestoTraslado(imp("002"));
        it.setTipoFactor("Tasa");
        it.setTasaCuota(d("0.160000"));
        it.setImporteTraslado(d("160.00"));
        im.addListaTrasladados(it);
        ImpuestosRetenidos ir = new ImpuestosRetenidos();
        ir.setImpuestoRetencion(imp("001"));
        ir.setImporteRetencion(d("100.00"));
        im.addListaRetenidos(ir);
        im.setTotalImpuestosTrasladados(d("160.00"));
        im.setTotalImpuestosRetenidos(d("100.00"));
        c.setImpuestos(im);
        TXT txt = new TXT(true);
        txt.setComprobante(c);
        return txt;
    }

    /** Lee el XML sellado y verifica su Sello con su Certificado sobre la cadena original. */
    static CFDiXML verificarSello(Respuesta r) throws Exception {
        // r.toString() is the failure message, so the reported errors show up when the conversion
        // fails.
        assertTrue(r.isExito(), r.toString());
        CFDiXML xml = new CFDiXML(r.getRespuesta().toString());
        Element raiz = docDe(xml);
        X509Certificate cert = (X509Certificate) Crypto.getCertificado(keystore, "ks", RFC);
        // The Certificado attribute must be the Base64 of the DER-encoded certificate stored in
        // the keystore.
        assertEquals(Base64.getEncoder().encodeToString(cert.getEncoded()), raiz.getAttribute("Certificado"));
        Signature s = Signature.getInstance("SHA256withRSA");
        s.initVerify(cert.getPublicKey());
        // The cadena original is rebuilt by CFDiXML from the sealed XML, so verification proves
        // the seal covers the same fields that were written.
        s.update(xml.getCadenaOriginal().getBytes(StandardCharsets.UTF_8));
        assertTrue(s.verify(Base64.getDecoder().decode(raiz.getAttribute("Sello"))));
        return xml;
    }

    static Element docDe(CFDiXML xml) throws Exception {
        // Reparses the document text, with labels included, into a DOM so the tests can read
        // attributes and namespaces directly.
        return Dom.leer(new org.xml.sax.InputSource(new java.io.StringReader(xml.leerXML(true)))).getDocumentElement();
    }

    @Test
    void facturaSelladaConCadenaOriginalDelAnexo20() throws Exception {
        // Passes the Emisor taken from the configuration, while the other tests pass the whole
        // configuration.
        Respuesta r = new TXT2XML(factura("65000"), empresa.getEmisor()).getCFDi(keystore, "ks");
        CFDiXML xml = verificarSello(r);
        assertEquals(TXT2XML.CFDI, docDe(xml).getNamespaceURI());
        // "A15" must split into serie A and folio 15, the description's runs of whitespace must
        // collapse to single spaces, and the string must open and close with "||".
        assertEquals("||4.0|A|15|2024-03-01T10:00:00|03|" + SelloPrueba.NO_CERTIFICADO + "|CONTADO|1000.00|MXN|1060.00|I|01|PUE|64000"
                + "|04|" + UUID_REL + "|EKU9003173C9|ESCUELA KEMPER URGATE|601"
                + "|URE180429TM6|UNIVERSIDAD ROBOTICA ESPAÑOLA|65000|601|G03"
                + "|01010101|ART-1|2|H87|Pieza|Producto de prueba|500.00|1000.00|02"
                + "|1000.00|002|Tasa|0.160000|160.00|1000.00|001|Tasa|0.100000|100.00"
                + "|001|100.00|100.00|1000.00|002|Tasa|0.160000|160.00|160.00||", xml.getCadenaOriginal());
    }

    @Test
    void ningunImporteConMasDeSeisDecimales() throws Exception {
        // Como lo deja "Recalcular" del visor: base por tasa sin redondear.
        TXT txt = factura("65000");
        // Eight decimals must come out as "160.000000", at most six.
        txt.getComprobante().getConceptos().get(0).getImpuestosConcepto().get(0).setImporte(d("160.00000000"));
        // Los del comprobante llevan los dos decimales de la moneda.
        txt.getComprobante().getImpuestos().getListaRetenidos().get(0).setImporteRetencion(d("100.004567"));
        // Seven decimals in a document-level base must come out at the currency's two:
        // 1000.0012345 becomes "1000.00".
        txt.getComprobante().getImpuestos().getListaTrasladados().get(0).setBase(d("1000.0012345"));
        Element raiz = docDe(verificarSello(new TXT2XML(txt, empresa).getCFDi(keystore, "ks")));
        NodeList traslados = raiz.getElementsByTagNameNS(TXT2XML.CFDI, "Traslado");
        assertEquals("160.000000", ((Element) traslados.item(0)).getAttribute("Importe"));
        assertEquals("1000.00", ((Element) traslados.item(traslados.getLength() - 1)).getAttribute("Base"));
        // In document order the concept's Retencion is item 0, so item 1 is the document-level
        // one, and its grandparent is the comprobante's Impuestos element.
        Element retencion = (Element) raiz.getElementsByTagNameNS(TXT2XML.CFDI, "Retencion").item(1);
        Element impuestos = (Element) retencion.getParentNode().getParentNode();
        // The rounded withholding amount must equal TotalImpuestosRetenidos as written, so both
        // are formatted the same way.
        assertEquals(impuestos.getAttribute("TotalImpuestosRetenidos"), retencion.getAttribute("Importe"));
    }

    @Test
    void reportaLoQueFaltaSinLanzar() throws Exception {
        // Without the receptor postal code, getCFDi returns a failed Respuesta whose detailed
        // errors name DomicilioFiscalReceptor, instead of throwing.
        Respuesta r = new TXT2XML(factura(null), empresa).getCFDi(keystore, "ks");
        assertFalse(r.isExito());
        assertTrue(r.getErroresDetallados().stream().anyMatch(e -> e.contains("DomicilioFiscalReceptor")), r.toString());
        // A company whose RFC has no seal in the keystore must fail, and the first error must
        // mention that RFC.
        ConfiguracionEmpresaCFDi otra = new ConfiguracionEmpresaCFDi(2, "AAA010101AAA", "OTRA");
        r = new TXT2XML(factura("65000"), otra).getCFDi(keystore, "ks");
        assertFalse(r.isExito());
        assertTrue(r.getErroresDetallados().get(0).contains("AAA010101AAA"));
    }

    @Test
    void complementoDePagos20ConTotales() throws Exception {
        // A payment receipt with currency XXX, zero totals and one concept whose ObjetoImp is
        // "01".
        Comprobante c = comprobante("P7", "P", "65000");
        c.setMoneda(new c_Moneda("XXX", null, null, null, null));
        c.setSubtotal(BigDecimal.ZERO);
        c.setTotal(BigDecimal.ZERO);
        c.addConceptos(concepto("84111506", "ACT", "Pago", "1", "0", "0", "01"));
        RecepcionPagos p = new RecepcionPagos();
        p.setFechaPago(LocalDateTime.of(2024, 3, 5, 0, 0));
        p.setFormaPago(new c_FormaPago("03", null, null, null));
        p.setMoneda(new c_Moneda("MXN", null, null, null, null));
        p.setMonto(d("1160.00"));
        p.setNumOperación("OP-1");
        PagoDocumentoRelacionado dr = new PagoDocumentoRelacionado();
        dr.setIdDocumento(UUID_REL);
        dr.setSerie("A");
        dr.setFolio("15");
        dr.setMoneda(new c_Moneda("MXN", null, null, null, null));
        dr.setTipoCambio(BigDecimal.ONE);
        dr.setNumParcialidad(BigInteger.ONE);
        dr.setImpSaldoAnt(d("1160.00"));
        dr.setImpPagado(d("1160.00"));
        dr.setImpSaldoInsoluto(d("0.00"));
        dr.setObjetoImp(new c_ObjetoImp("02", null, null, null));
        // The same 16% transfer is attached once to the related document and once to the payment
        // itself.
        for (Object o : new Object[]{dr, p}) {
            PagosImpuestosTrasladados t = new PagosImpuestosTrasladados();
            t.setBase(d("1000.000000"));
            t.setImpuestoTraslado(imp("002"));
            t.setTipoFactor("Tasa");
            t.setTasaCuota(d("0.160000"));
            t.setImporteTraslado(d("160.000000"));
            if (o == dr) dr.addImpuestosTrasladados(t); else p.addImpuestosTrasladados(t);
        }
        // Two withholdings, 40.000000 + 66.667000 = 106.667000, which the test expects to come out
        // as a single RetencionP.
        for (String[] ret : new String[][]{{"0.040000", "40.000000"}, {"0.066667", "66.667000"}}) {
            PagosImpuestosRetenidos pr = new PagosImpuestosRetenidos();
            pr.setBase(d("1000.000000"));
            pr.setImpuestoRetenido(imp("002"));
            pr.setTipoFactor("Tasa");
            pr.setTasaCuota(d(ret[0]));
            pr.setImporteRetenido(d(ret[1]));
            p.addImpuestosRetenidos(pr);
        }
        p.addDocumentosRelacionados(dr);
        PagosPadre pp = new PagosPadre();
        pp.addPagos(p);
        RecepcionPagosTotales tot = new RecepcionPagosTotales();
        // The totals are given with six decimals but must be written with two: 106.667000 becomes
        // "106.67" and 1000.000000 becomes "1000.00".
        tot.setTotalRetencionesIVA(d("106.667000"));
        tot.setTotalTrasladosBaseIVA16(d("1000.000000"));
        tot.setTotalTrasladosImpuestoIVA16(d("160.000000"));
        tot.setMontoTotalPagos(d("1160.00"));
        pp.setRecepcionPagosTotales(tot);
        c.addComplementos(pp);
        TXT txt = new TXT(true);
        txt.setComprobante(c);

        CFDiXML xml = verificarSello(new TXT2XML(txt, empresa).getCFDi(keystore, "ks"));
        Element raiz = docDe(xml);
        assertEquals("XXX", raiz.getAttribute("Moneda"));
        // No TipoCambio may be written when the currency is XXX.
        assertFalse(raiz.hasAttribute("TipoCambio"));
        // comprobante() never sets LugarExpedicion, so the 64000 here comes from the company's
        // postal code.
        assertEquals("64000", raiz.getAttribute("LugarExpedicion"));
        Element pagos = (Element) raiz.getElementsByTagNameNS("*", "Pagos").item(0);
        assertEquals(TXT2XML.PAGO20, pagos.getNamespaceURI());
        Element totales = Nodos.hijo(pagos, "Totales");
        assertEquals("1160.00", totales.getAttribute("MontoTotalPagos"));
        assertEquals("1000.00", totales.getAttribute("TotalTrasladosBaseIVA16"));
        assertEquals("106.67", totales.getAttribute("TotalRetencionesIVA"));
        Element pago = Nodos.hijo(pagos, "Pago");
        BigDecimal pagado = BigDecimal.ZERO;
        // Each related document must satisfy ImpSaldoAnt - ImpPagado = ImpSaldoInsoluto (1160.00 -
        // 1160.00 = 0.00). The ImpPagado values are summed for the check against Monto below.
        for (Element doc : Nodos.hijos(pago, "DoctoRelacionado")) {
            pagado = pagado.add(d(doc.getAttribute("ImpPagado")));
            assertEquals(0, d(doc.getAttribute("ImpSaldoAnt")).subtract(d(doc.getAttribute("ImpPagado")))
                    .compareTo(d(doc.getAttribute("ImpSaldoInsoluto"))));
            // Amounts at the related-document level keep six decimals, unlike the totals.
            assertEquals("160.000000", ((Element) doc.getElementsByTagNameNS("*", "TrasladoDR").item(0)).getAttribute("ImporteDR"));
        }
        assertEquals(0, pagado.compareTo(d(pago.getAttribute("Monto"))));
        NodeList retP = pago.getElementsByTagNameNS("*", "RetencionP");
        assertEquals(1, retP.getLength());
        assertEquals("106.667000", ((Element) retP.item(0)).getAttribute("ImporteP"));
        // The fragment fixes the order of the Pagos fields in the cadena original: version and
        // totals first, then the payment, the related document and the taxes.
        assertTrue(xml.getCadenaOriginal().contains("|2.0|106.67|1000.00|160.00|1160.00|2024-03-05T00:00:00|03|MXN|1|1160.00|OP-1|"
                + UUID_REL + "|A|15|MXN|1|1|1160.00|1160.00|0.00|02|1000.000000|002|Tasa|0.160000|160.000000|002|106.667000|"));
        // Reading back returns the operation number set through setNumOperación, whose name has an
        // accent, from getNumOperacion, whose name has none.
        assertEquals("OP-1", xml.getXml().getPagos().get(0).getPagos().get(0).getNumOperacion());
    }
}
