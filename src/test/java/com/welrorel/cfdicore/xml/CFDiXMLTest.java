/*
 * Exercises CFDiXML on inline sample documents: a stamped version 4.0 invoice and a version 3.2
 * payroll receipt. Each is built from a string or from a file written to the JUnit temporary
 * directory, and getXml exposes the parsed CFDi model. One test attaches custom labels with
 * setEtiquetas, writes the document with escribirXML and reads it back. It checks that
 * leerXML(true) includes the labels, that leerXML(false) omits them, and that the cadena original
 * does not change. XmlPath and AcuseXML extract fields from a comprobante and from a cancellation
 * acknowledgement.
 */
package com.welrorel.cfdicore.xml;

import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.welrorel.cfdicore.xml.abstraccion.cfdi.CFDi;
import com.welrorel.cfdicore.xml.abstraccion.complemento.nomina.CFDiComplementoNomina;
import com.welrorel.cfdicore.xml.addendas.AddendaCFDi;

class CFDiXMLTest {

    /**
     * The same UUID is placed in the stamp and in the acknowledgement, so the tests can check that
     * it survives each path.
     */
    static final String UUID = "6F0AB22B-8C3E-4E1D-9A2B-0C1D2E3F4A5B";
    /**
     * A stamped 4.0 invoice with one concept carrying a 10% withholding and a 16% transfer at
     * document level. The total is 1000.00 + 160.00 - 100.00 = 1060.00.
     */
    static final String CFDI40 = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n"
            + "<cfdi:Comprobante xmlns:cfdi=\"http://www.sat.gob.mx/cfd/4\" xmlns:tfd=\"http://www.sat.gob.mx/TimbreFiscalDigital\""
            + " Version=\"4.0\" Serie=\"A\" Folio=\"15\" Fecha=\"2024-03-01T10:00:00\" FormaPago=\"03\" SubTotal=\"1000.00\""
            + " Moneda=\"MXN\" Total=\"1060.00\" TipoDeComprobante=\"I\" Exportacion=\"01\" MetodoPago=\"PUE\" LugarExpedicion=\"64000\">\n"
            + " <cfdi:Emisor Rfc=\"EKU9003173C9\" Nombre=\"ESCUELA KEMPER URGATE\" RegimenFiscal=\"601\"/>\n"
            + " <cfdi:Receptor Rfc=\"URE180429TM6\" Nombre=\"UNIVERSIDAD ROBOTICA ESPAÑOLA\" DomicilioFiscalReceptor=\"65000\""
            + " RegimenFiscalReceptor=\"601\" UsoCFDI=\"G03\"/>\n"
            + " <cfdi:Conceptos><cfdi:Concepto ClaveProdServ=\"01010101\" Cantidad=\"1\" ClaveUnidad=\"H87\" Descripcion=\"X\""
            + " ValorUnitario=\"1000.00\" Importe=\"1000.00\" ObjetoImp=\"02\"><cfdi:Impuestos><cfdi:Retenciones>"
            + "<cfdi:Retencion Base=\"1000.00\" Impuesto=\"001\" TipoFactor=\"Tasa\" TasaOCuota=\"0.100000\" Importe=\"100.00\"/>"
            + "</cfdi:Retenciones></cfdi:Impuestos></cfdi:Concepto></cfdi:Conceptos>\n"
            + " <cfdi:Impuestos TotalImpuestosRetenidos=\"100.00\" TotalImpuestosTrasladados=\"160.00\">"
            + "<cfdi:Retenciones><cfdi:Retencion Impuesto=\"001\" Importe=\"100.00\"/></cfdi:Retenciones>"
            + "<cfdi:Traslados><cfdi:Traslado Base=\"1000.00\" Impuesto=\"002\" TipoFactor=\"Tasa\" TasaOCuota=\"0.160000\" Importe=\"160.00\"/>"
            + "</cfdi:Traslados></cfdi:Impuestos>\n"
            + " <cfdi:Complemento><tfd:TimbreFiscalDigital Version=\"1.1\" UUID=\"" + UUID + "\" FechaTimbrado=\"2024-03-01T10:00:05\""
            + " RfcProvCertif=\"SPR190613I52\" SelloCFD=\"abc\" NoCertificadoSAT=\"30001000000500003456\" SelloSAT=\"def\"/></cfdi:Complemento>\n"
            + "</cfdi:Comprobante>";
    /**
     * A 3.2 document with lowercase attribute names, a receptor Domicilio and a payroll 1.1
     * complement but no stamp. Its deductions are 400.00 taxed plus 100.00 exempt.
     */
    static final String CFDI32 = "<cfdi:Comprobante xmlns:cfdi=\"http://www.sat.gob.mx/cfd/3\" xmlns:nomina=\"http://www.sat.gob.mx/nomina\""
            + " version=\"3.2\" serie=\"B\" folio=\"7\" fecha=\"2015-06-30T12:00:00\" formaDePago=\"Pago en una sola exhibición\""
            + " metodoDePago=\"02,03\" subTotal=\"5000.00\" total=\"4500.00\" tipoDeComprobante=\"egreso\">"
            + "<cfdi:Receptor rfc=\"PEPJ8001019Q8\" nombre=\"JUAN PEREZ\"><cfdi:Domicilio calle=\"Juarez\" noExterior=\"12\""
            + " codigoPostal=\"64000\" pais=\"México\"/></cfdi:Receptor>"
            + "<cfdi:Complemento><nomina:Nomina Version=\"1.1\" NumEmpleado=\"E1\" CURP=\"PEPJ800101HNLRRN09\" TipoRegimen=\"2\""
            + " FechaPago=\"2015-06-30\" FechaInicialPago=\"2015-06-16\" FechaFinalPago=\"2015-06-30\" CLABE=\"012345678901234567\""
            + " FechaInicioRelLaboral=\"2010-01-04\" SalarioDiarioIntegrado=\"350.50\">"
            + "<nomina:Percepciones TotalGravado=\"4000.00\" TotalExento=\"1000.00\"/>"
            + "<nomina:Deducciones TotalGravado=\"400.00\" TotalExento=\"100.00\"/></nomina:Nomina></cfdi:Complemento>"
            + "</cfdi:Comprobante>";

    /**
     * JUnit injects a fresh empty directory into this field for each test.
     */
    @TempDir
    File dir;

    /**
     * Writes UTF-8 bytes so the accented and ñ characters in the samples read back unchanged.
     */
    File escribir(String nombre, String texto) throws Exception {
        File f = new File(dir, nombre);
        Files.write(f.toPath(), texto.getBytes(StandardCharsets.UTF_8));
        return f;
    }

    @Test
    void leeUnCfdi40TimbradoConTotalesYReceptor() throws Exception {
        CFDiXML xml = new CFDiXML(escribir("a.xml", CFDI40));
        CFDi c = xml.getXml();
        assertEquals("4.0", c.getVersion());
        assertEquals(UUID, c.getTimbreFiscalDigital().get(0).getUUID());
        assertEquals(LocalDateTime.of(2024, 3, 1, 10, 0, 5), c.getTimbreFiscalDigital().get(0).getFechaTimbrado());
        assertEquals(LocalDateTime.of(2024, 3, 1, 10, 0), c.getFechaEmision());
        assertEquals(new BigDecimal("1060.00"), c.getTotal());
        assertEquals("03", c.getFormaDePago());
        assertEquals("PUE", c.getMetodoDePago());
        assertEquals("URE180429TM6", c.getReceptor().getReceptorRfc());
        assertEquals("UNIVERSIDAD ROBOTICA ESPAÑOLA", c.getReceptor().getReceptorNombre());
        assertEquals(new BigDecimal("160.00"), c.getImpuestos().getTotalImpuestosTrasladados());
        assertEquals("002", c.getImpuestos().getTrasladados().get(0).getImpuesto());
        assertEquals(1, c.getImpuestos().getRetenciones().size());
        // The rate keeps its six decimals from the XML, and since BigDecimal.equals compares
        // scale, 0.1 would not match.
        assertEquals(new BigDecimal("0.100000"), c.getConceptos().get(0).getImpuestos().getRetenciones().get(0).getTasaOCuota());
        // Complements absent from the document come back as null, unlike the stamp list, which is
        // empty when missing (see the 3.2 test).
        assertNull(c.getNomina());
        assertNull(c.getPagos());
        assertNull(c.getEtiquetas());
        // el timbre no entra en la cadena original del comprobante
        assertFalse(xml.getCadenaOriginal().contains(UUID));
        // A root element other than a Comprobante must make the constructor throw.
        assertThrows(Exception.class, () -> new CFDiXML("<Acuse/>"));
    }

    @Test
    void leeCfdi32ConDomicilioYNomina11() throws Exception {
        CFDi c = new CFDiXML(CFDI32).getXml();
        assertEquals("3.2", c.getVersion());
        assertEquals("Pago en una sola exhibición", c.getFormaDePago());
        assertEquals("02,03", c.getMetodoDePago());
        assertEquals("Juarez", c.getReceptor().getDomicilio().getCalle());
        assertTrue(c.getTimbreFiscalDigital().isEmpty());
        CFDiComplementoNomina n = c.getNomina().get(0);
        assertEquals("1.1", n.getVersion());
        assertEquals("PEPJ800101HNLRRN09", n.getReceptor().getCurp());
        // The receptor's CLABE attribute is read as the bank account.
        assertEquals("012345678901234567", n.getReceptor().getCuentaBancaria());
        assertEquals(LocalDate.of(2010, 1, 4), n.getReceptor().getFechaInicioRelLaboral());
        assertEquals(new BigDecimal("1000.00"), n.getPercepciones().getTotalExento());
        // Other deductions are the sum of the taxed and exempt deduction totals: 400.00 + 100.00 =
        // 500.00.
        assertEquals(new BigDecimal("500.00"), n.getDeducciones().getTotalOtrasDeducciones());
        assertNull(n.getOtrosPagosList());
    }

    /**
     * Takes alternating name and value arguments, so the count must be even, or nv[i + 1] throws
     * ArrayIndexOutOfBoundsException.
     */
    static AddendaCFDi.EtiquetasPersonalizadas etiquetas(String... nv) {
        AddendaCFDi.EtiquetasPersonalizadas ep = new AddendaCFDi.EtiquetasPersonalizadas();
        ep.etiquetas = new ArrayList<>();
        for (int i = 0; i < nv.length; i += 2) {
            AddendaCFDi.Etiquetas e = new AddendaCFDi.Etiquetas();
            e.nombre = nv[i];
            e.valor = nv[i + 1];
            ep.etiquetas.add(e);
        }
        return ep;
    }

    @Test
    void etiquetasEnElXmlDeImpresionYDeVuelta() throws Exception {
        CFDiXML xml = new CFDiXML(escribir("a.xml", CFDI40));
        xml.setEtiquetas(etiquetas("FolioLocal", "X1"));
        // The second call replaces the first label set instead of appending to it, so three labels
        // remain and the first value is A15, not X1.
        xml.setEtiquetas(etiquetas("FolioLocal", "A15", "claveCliente", "C-01", "DESCUENTO", "AMORTIZACIÓN"));
        assertEquals("C-01", xml.getXml().getEtiquetas().etiquetas.get(1).valor);
        File print = new File(dir, "A15P.xml");
        xml.escribirXML(print);

        CFDiXML leido = new CFDiXML(print);
        List<AddendaCFDi.Etiquetas> ets = leido.getXml().getEtiquetas().etiquetas;
        assertEquals(3, ets.size());
        assertEquals("FolioLocal", ets.get(0).nombre);
        assertEquals("A15", ets.get(0).valor);
        assertEquals("AMORTIZACIÓN", ets.get(2).valor);
        assertEquals(UUID, leido.getXml().getTimbreFiscalDigital().get(0).getUUID());
        // Adding the labels must leave the cadena original unchanged, and the stamp must survive
        // the write and read.
        assertEquals(xml.getCadenaOriginal(), leido.getCadenaOriginal());

        // With true, the text carries an EtiquetasPersonalizadas element. With false it is
        // omitted, so reparsing that text gives null labels.
        String bd = leido.leerXML(true);
        assertTrue(bd.contains("<EtiquetasPersonalizadas><Etiquetas nombre=\"FolioLocal\" valor=\"A15\"/>"), bd);
        assertNull(new CFDiXML(leido.leerXML(false)).getXml().getEtiquetas());
        // XmlPath reads the label-bearing text from a stream, which shows the extra element does
        // not disturb its lookups.
        XmlPath path = new XmlPath(new ByteArrayInputStream(bd.getBytes(StandardCharsets.UTF_8)));
        assertEquals("4.0", path.getCFDiVersion());
        assertEquals("65000", path.getReceptorCP());
        assertEquals("601", path.getReceptorRegimen());
        assertEquals("A", path.getSerie());
    }

    @Test
    void xmlPathEnCfdi32YEnAcuse() throws Exception {
        XmlPath p32 = new XmlPath(escribir("b.xml", CFDI32));
        assertEquals("3.2", p32.getCFDiVersion());
        // The receptor postal code comes back null for 3.2 even though its Domicilio has a
        // codigoPostal.
        assertNull(p32.getReceptorCP());
        // The acknowledgement has two Folios elements plus a Folio element carrying the first UUID
        // as an attribute. Only the two UUID elements must be returned, in document order.
        String acuse = "<?xml version=\"1.0\" encoding=\"utf-8\"?><Acuse xmlns=\"http://cancelacfd.sat.gob.mx\" Fecha=\"2024-03-02T09:00:00\""
                + " RfcEmisor=\"EKU9003173C9\"><Folios><UUID>" + UUID + "</UUID><EstatusUUID>201</EstatusUUID></Folios>"
                + "<Folios><UUID>11111111-2222-3333-4444-555555555555</UUID><EstatusUUID>201</EstatusUUID></Folios>"
                + "<Folio UUID=\"" + UUID + "\"/></Acuse>";
        File f = escribir("acuseA15.xml", acuse);
        XmlPath pa = new XmlPath(f);
        // A document that is not a comprobante gives a null version instead of an exception.
        assertNull(pa.getCFDiVersion());
        AcuseXML a = new AcuseXML(f);
        assertArrayEquals(new String[]{UUID, "11111111-2222-3333-4444-555555555555"}, a.getUUIDAcuse());
        // getAcuse must return the stored file text exactly as written.
        assertEquals(acuse, a.getAcuse());
    }
}
