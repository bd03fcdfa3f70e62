/*
 * Tests the TXT layout: parsing a file into a Comprobante, validating it, writing it back and
 * reading it again. The round-trip tests compare written text with the source character for
 * character, so values that contain pipes, equals signs and newlines must survive both directions.
 * Other tests build a comprobante in code: a payment with the Pagos complement, and a government
 * invoice with local taxes. For the invoice, validar first fills in derived fields and later
 * reports the fields that are missing. Malformed input is expected as a failed Respuesta with one
 * detailed message per bad line, never as an exception.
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
import com.welrorel.cfdicore.bd.catalogos.c_UsoCFDI;
import com.welrorel.cfdicore.objects.Respuesta;
import com.welrorel.cfdicore.txt.Complementos.ImpuestosLocales.ImpuestosLocales;
import com.welrorel.cfdicore.txt.Complementos.ImpuestosLocales.TotalImpuestosLocales;
import com.welrorel.cfdicore.txt.Complementos.RecepcionPagos.PagoDocumentoRelacionado;
import com.welrorel.cfdicore.txt.Complementos.RecepcionPagos.PagosImpuestosTrasladados;
import com.welrorel.cfdicore.txt.Complementos.RecepcionPagos.PagosPadre;
import com.welrorel.cfdicore.txt.Complementos.RecepcionPagos.RecepcionPagos;
import com.welrorel.cfdicore.txt.Complementos.RecepcionPagos.RecepcionPagosTotales;
import com.welrorel.cfdicore.txt.comprobante.Comprobante;
import com.welrorel.cfdicore.txt.comprobante.DatosLocales;
import com.welrorel.cfdicore.txt.comprobante.Receptor;
import com.welrorel.cfdicore.txt.comprobante.Concepto.DetalleConcepto;
import com.welrorel.cfdicore.txt.comprobante.Concepto.ImpuestosConcepto;
import com.welrorel.cfdicore.txt.comprobante.Impuestos.Impuestos;
import com.welrorel.cfdicore.txt.comprobante.Impuestos.ImpuestosTrasladados;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.io.File;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.LocalDate;
import java.util.List;

import static org.junit.jupiter.api.Assertions.*;

class TXTTest {

    @TempDir
    Path dir;

    /**
     * Resolves a file under /txt on the test classpath; going through toURI turns an encoded URL
     * into a usable path.
     */
    private File recurso(String nombre) throws Exception {
        return new File(getClass().getResource("/txt/" + nombre).toURI());
    }

    /** Escribe el TXT en el directorio temporal y devuelve el texto escrito. */
    private String escribir(TXT txt, String nombre) throws Exception {
        // Writes and then reads back as UTF-8, so comparisons see exactly what escribirTXT
        // produced.
        File f = dir.resolve(nombre).toFile();
        txt.escribirTXT(f.getPath());
        return Files.readString(f.toPath(), StandardCharsets.UTF_8);
    }

    /**
     * Rereads a file that this test already wrote into its temporary directory.
     */
    private TXT releer(String nombre) throws Exception {
        return new TXT(dir.resolve(nombre).toFile(), false);
    }

    @Test
    void facturaSeLeeValidaYSeReescribeIgual() throws Exception {
        File f = recurso("factura.txt");
        TXT txt = new TXT(f, false);
        assertTrue(txt.getRespuesta().isExito(), txt.getRespuesta().toString());
        // A file that parsed cleanly must also pass validar.
        assertTrue(txt.validar().isExito(), txt.getRespuesta().toString());
        Comprobante c = txt.getComprobante();
        // A pipe and a newline inside descriptions come back as literal characters.
        assertEquals("Teclado 60|40 inalámbrico", c.getConceptos().get(0).getDescripcion());
        assertEquals("Instalación\nen sitio", c.getConceptos().get(1).getDescripcion());
        // The amount keeps the two decimals it was written with, so toPlainString gives "50.00"
        // and not "50".
        assertEquals("50.00", c.getConceptos().get(0).getValorUnitario().toPlainString());
        assertEquals("601", c.getReceptor().getRegimenFiscal().getC_RegimenFiscal());
        // An absent optional field stays null rather than becoming an empty string.
        assertNull(c.getReceptor().getTelefono());
        // The first write must reproduce the source exactly, and so must a second write after
        // rereading, so nothing drifts over two round trips.
        assertEquals(Files.readString(f.toPath()), escribir(txt, "A15.txt"));
        assertEquals(Files.readString(f.toPath()), escribir(releer("A15.txt"), "A15b.txt"));
    }

    @Test
    void complementoDePagosSeEscribeYSeLeeIgual() throws Exception {
        // Builds the payment comprobante field by field instead of reading it from a file.
        TXT txt = new TXT(true);
        Comprobante c = new Comprobante();
        DatosLocales dl = new DatosLocales();
        dl.setSerieFolio("P7");
        c.setDatosLocales(dl);
        Receptor r = new Receptor();
        r.setClaveCliente("C001");
        r.setRfc("EKU9003173C9");
        r.setNombre("ESCUELA KEMPER URGATE");
        r.setCodigoPostal("26015");
        r.setRegimenFiscal(new c_RegimenFiscal("601", null, true, true, null, null));
        r.setUsoCfdi(new c_UsoCFDI("CP01", null, true, true, null, null));
        c.setReceptor(r);
        DetalleConcepto d = new DetalleConcepto();
        d.setClaveProdServ(new c_ClaveProdServ("84111506", null, null, null, null));
        d.setCantidad(BigDecimal.ONE);
        d.setClaveUnidad(new c_ClaveUnidad("ACT", null, null, null, null));
        d.setDescripcion("Pago");
        d.setValorUnitario(BigDecimal.ZERO);
        d.setImporte(BigDecimal.ZERO);
        d.setObjetoImp(new c_ObjetoImp("01", null, null, null));
        c.setConceptos(List.of(d));
        // Type P with currency XXX and zero amounts; the paid figures live only in the complement.
        c.setClaveCfdi(new c_TipoDeComprobante("P", null, null, null));
        c.setMoneda(new c_Moneda("XXX", null, null, null, null));
        c.setSubtotal(BigDecimal.ZERO);
        c.setTotal(BigDecimal.ZERO);
        c.setExportacion("01");
        c.setLugarExpedicion("64000");
        c.setFechaEmision(LocalDate.of(2024, 6, 1).atTime(9, 0, 0));

        PagosPadre pp = new PagosPadre();
        RecepcionPagos p = new RecepcionPagos();
        p.setFechaPago(LocalDate.of(2024, 5, 31).atStartOfDay());
        p.setFormaPago(new c_FormaPago("03", null, null, null));
        p.setMoneda(new c_Moneda("MXN", null, null, null, null));
        p.setMonto(new BigDecimal("580.00"));
        // NumOperación contains both an equals sign and a pipe, to prove that separators inside
        // values are escaped.
        p.setNumOperación("OP=12|34");
        PagoDocumentoRelacionado doc = new PagoDocumentoRelacionado();
        doc.setIdDocumento("6F8E2A4C-1B3D-4E5F-8A9B-0C1D2E3F4A5B");
        doc.setSerie("A");
        doc.setFolio("15");
        doc.setMoneda(new c_Moneda("MXN", null, null, null, null));
        doc.setTipoCambio(BigDecimal.ONE);
        doc.setNumParcialidad(BigInteger.ONE);
        doc.setImpSaldoAnt(new BigDecimal("1160.00"));
        doc.setImpPagado(new BigDecimal("580.00"));
        doc.setImpSaldoInsoluto(new BigDecimal("580.00"));
        doc.setObjetoImp(new c_ObjetoImp("02", null, null, null));
        PagosImpuestosTrasladados t = new PagosImpuestosTrasladados();
        // The base keeps six decimals, and the reread value must still print as 500.000000.
        t.setBase(new BigDecimal("500.000000"));
        t.setImpuestoTraslado(new c_Impuesto("002", null, null, null, null));
        t.setTipoFactor("Tasa");
        t.setTasaCuota(new BigDecimal("0.160000"));
        t.setImporteTraslado(new BigDecimal("80.000000"));
        // The same tax object is attached both to the related document and to the payment.
        doc.addImpuestosTrasladados(t);
        p.addDocumentosRelacionados(doc);
        p.addImpuestosTrasladados(t);
        pp.addPagos(p);
        RecepcionPagosTotales tot = new RecepcionPagosTotales();
        // Totals: a 500.00 base at 16% gives 80.00 tax, and 500.00 + 80.00 = 580.00, the payment
        // amount.
        tot.setTotalTrasladosBaseIVA16(new BigDecimal("500.00"));
        tot.setTotalTrasladosImpuestoIVA16(new BigDecimal("80.00"));
        tot.setMontoTotalPagos(new BigDecimal("580.00"));
        pp.setRecepcionPagosTotales(tot);
        c.addComplementos(pp);
        txt.setComprobante(c);

        assertTrue(txt.validar().isExito(), txt.getRespuesta().toString());
        String texto = escribir(txt, "P7.txt");
        TXT leido = releer("P7.txt");
        assertTrue(leido.getRespuesta().isExito(), leido.getRespuesta().toString());
        RecepcionPagos pago = ((PagosPadre) leido.getComprobante().getComplementos().get(0)).getPagos().get(0);
        assertEquals("OP=12|34", pago.getNumOperación());
        assertEquals(LocalDate.of(2024, 5, 31).atStartOfDay(), pago.getFechaPago());
        assertEquals("500.000000", pago.getDocumentosRelacionados().get(0).getImpuestosTrasladados().get(0)
                .getBase().toPlainString());
        // Writing the reread comprobante must give the same text as the first write.
        assertEquals(texto, escribir(leido, "P7b.txt"));
    }

    /** Lo que arma la herramienta de facturación a gobierno: sin fecha, sin base de traslado ni CP/régimen. */
    private TXT facturaGobierno() {
        TXT txt = new TXT(true);
        Comprobante c = new Comprobante();
        DatosLocales dl = new DatosLocales();
        dl.setSerieFolio("G1");
        c.setDatosLocales(dl);
        Receptor r = new Receptor();
        r.setClaveCliente("EKU9003173C9");
        r.setRfc("EKU9003173C9");
        r.setNombre("ESCUELA KEMPER URGATE");
        r.setUsoCfdi(new c_UsoCFDI("G03", null, null, null, null, null));
        c.setReceptor(r);
        c.setClaveCfdi(new c_TipoDeComprobante("I", null, null, null));
        c.setFormaPago(new c_FormaPago("03", null, null, null));
        c.setMetodoPago(new c_MetodoPago("PUE", null, null, null));
        c.setMoneda(new c_Moneda("MXN", null, null, null, null));
        c.setSubtotal(new BigDecimal("1000.00"));
        c.setDescuento(new BigDecimal("0.00"));
        // 1000.00 subtotal − 0.00 discount + 160.00 IVA − 30.00 local retention = 1130.00.
        c.setTotal(new BigDecimal("1130.00"));
        c.setLugarExpedicion("64000");
        c.setExportacion("01");
        // The extra label is stored on the TXT, not on the Comprobante.
        txt.addEtiquetas(new DatosAdicionales("DESCUENTO", "AMORTIZACIÓN"));
        Impuestos im = new Impuestos();
        ImpuestosTrasladados it = new ImpuestosTrasladados();
        it.setTipoFactor("Tasa");
        it.setTasaCuota(new BigDecimal("0.160000"));
        it.setImpuestoTraslado(new c_Impuesto("002", null, null, null, null));
        it.setImporteTraslado(new BigDecimal("160.00"));
        // This document-level traslado has no base; validar is expected to derive 1000.00.
        im.addListaTrasladados(it);
        im.setTotalImpuestosTrasladados(new BigDecimal("160.00"));
        c.setImpuestos(im);
        DetalleConcepto d = new DetalleConcepto();
        d.setClaveProdServ(new c_ClaveProdServ("80101500", null, null, null, null));
        d.setClaveUnidad(new c_ClaveUnidad("E48", null, null, null, null));
        d.setCantidad(BigDecimal.ONE);
        d.setDescripcion("Estimación 3");
        d.setValorUnitario(new BigDecimal("1000.00"));
        d.setImporte(new BigDecimal("1000.00"));
        d.setDescuento(new BigDecimal("0.00"));
        ImpuestosConcepto ic = new ImpuestosConcepto();
        ic.setTipoImpuesto("Trasladado");
        ic.setBase(new BigDecimal("1000.00"));
        ic.setImpuesto(new c_Impuesto("002", null, null, null, null));
        ic.setTipoFactor("Tasa");
        ic.setTasaCuota(new BigDecimal("0.160000"));
        ic.setImporte(new BigDecimal("160.00"));
        d.addImpuestosConcepto(ic);
        d.setObjetoImp(new c_ObjetoImp("02", null, null, null));
        c.addConceptos(d);
        // Local-tax complement: a 3.00 rate on 1000.00 gives the 30.00 retention that is
        // subtracted from the total.
        TotalImpuestosLocales ils = new TotalImpuestosLocales();
        ImpuestosLocales il = new ImpuestosLocales();
        il.setTipoImpuesto("Retenido");
        il.setTasaImpuesto(new BigDecimal("3.00"));
        il.setNombreImpuesto("Obra pública");
        il.setImporteImpuesto(new BigDecimal("30.00"));
        ils.addImpuestosLocales(il);
        ils.setTotalImpuestosTrasladados(new BigDecimal("0.00"));
        ils.setTotalImpuestosRetenidos(new BigDecimal("30.00"));
        c.addComplementos(ils);
        txt.setComprobante(c);
        return txt;
    }

    @Test
    void validarCorrigeLoDeducibleYAlTimbrarPideCodigoPostalYRegimen() throws Exception {
        TXT txt = facturaGobierno();
        // validar on the built TXT fills the issue date and the traslado base, so it succeeds.
        assertTrue(txt.validar().isExito(), txt.getRespuesta().toString());
        assertNotNull(txt.getComprobante().getFechaEmision());
        assertEquals("1000.00", txt.getComprobante().getImpuestos().getListaTrasladados().get(0).getBase().toPlainString());

        escribir(txt, "G1.txt");
        // After the write and reread, validar fails with exactly two detailed errors, postal code
        // first and régimen second, and returns the same Respuesta object the TXT holds.
        TXT leido = new TXT(dir.resolve("G1.txt").toFile(), false);
        Respuesta r = leido.validar();
        assertSame(r, leido.getRespuesta());
        assertFalse(r.isExito());
        assertNotNull(r.getErrorGeneral());
        assertEquals(2, r.getErroresDetallados().size(), r.toString());
        assertTrue(r.getErroresDetallados().get(0).contains("REC codigoPostal"));
        assertTrue(r.getErroresDetallados().get(1).contains("REC regimenFiscal"));

        leido.getComprobante().getReceptor().setCodigoPostal("26015");
        leido.getComprobante().getReceptor().setRegimenFiscal(new c_RegimenFiscal("601", null, null, null, null, null));
        // A 1150.00 total conflicts with 1000.00 − 0.00 + 160.00 − 30.00 = 1130.00, which is the
        // only error left once postal code and régimen are set.
        leido.getComprobante().setTotal(new BigDecimal("1150.00"));
        r = leido.validar();
        assertEquals(List.of("El total (COMP total) 1150.00 no corresponde al subtotal menos descuento más traslados"
                + " menos retenciones: 1130.00."), r.getErroresDetallados());
    }

    @Test
    void lineasMalFormadasDanRespuestaFallidaSinExcepcion() throws Exception {
        Path f = dir.resolve("malo.txt");
        // Five bad lines, one error each, in file order: CIMP before any CONC, a subtotal that is
        // not a number, an unknown XYZ record, a REC field without '=', and an unknown field
        // color.
        Files.writeString(f, "DL|serieFolio=A1\nCIMP|tipo=Trasladado\nCOMP|tipo=I|subtotal=diez\nXYZ|a=1\n"
                + "REC|rfc\nREC|rfc=EKU9003173C9|color=rojo\n");
        TXT txt = new TXT(f.toFile(), true);
        Respuesta r = txt.getRespuesta();
        assertFalse(r.isExito());
        assertEquals(5, r.getErroresDetallados().size(), r.toString());
        // Error messages are prefixed with the line number counted from 1.
        assertTrue(r.getErroresDetallados().get(0).startsWith("Línea 2: CIMP debe ir después de un registro CONC"));
        assertTrue(r.getErroresDetallados().get(1).contains("subtotal no es un número"));
        assertTrue(r.getErroresDetallados().get(4).contains("color"));

        // The é is written as a single ISO-8859-1 byte, so full parsing fails, yet StaticTxt still
        // gets the serie-folio from the DL line.
        Files.write(f, "DL|serieFolio=A1\nREC|nombre=Jos\u00e9".getBytes(StandardCharsets.ISO_8859_1));
        assertFalse(new TXT(f.toFile(), true).getRespuesta().isExito());
        assertEquals("A1", new StaticTxt(f.toFile()).getSerieFolio());
    }

    @Test
    void staticTxtYCancelacion() throws Exception {
        // StaticTxt gives the serie-folio of the invoice file and of the cancellation file alike.
        assertEquals("A15", new StaticTxt(recurso("factura.txt")).getSerieFolio());
        assertEquals("A14", new StaticTxt(recurso("cancelacion.txt")).getSerieFolio());

        TXT txt = new TXT(recurso("cancelacion.txt"), true);
        assertTrue(txt.getRespuesta().isExito(), txt.getRespuesta().toString());
        // The cancellation file parses with confirmacion false, its comprobante and receptor are
        // read as well, and rewriting it must reproduce the file exactly.
        assertFalse(txt.getCancelacion().getConfirmacion());
        assertEquals("I", txt.getComprobante().getClaveCfdi().getC_TipoDeComprobante());
        assertEquals("compras@example.com", txt.getComprobante().getReceptor().getEmail());
        assertEquals(Files.readString(recurso("cancelacion.txt").toPath()), escribir(txt, "A14.txt"));
    }
}
