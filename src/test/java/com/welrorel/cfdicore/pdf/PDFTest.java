/*
 * Tests PDF output for stamped CFDI 4.0 XML. The compiled Jasper templates and the logo are copied
 * from the classpath into a temporary directory, and PDFBox reads the rendered text back for
 * checking. FactoryPDF.createPdfClass chooses the renderer from the comprobante Version, and
 * generar writes the file. Other tests stamp an image on every page and print to a printer that
 * does not exist. Each test gets its own @TempDir, so same-named files in different tests never
 * collide.
 */
package com.welrorel.cfdicore.pdf;

import static org.junit.jupiter.api.Assertions.*;

import java.awt.print.PrinterException;
import java.io.File;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

import org.apache.pdfbox.cos.COSName;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.text.PDFTextStripper;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.welrorel.cfdicore.pdf.facturas.v40.PDF40;

class PDFTest {

    /**
     * Stamp UUID written into the TimbreFiscalDigital and searched for in the rendered text.
     */
    static final String UUID = "6F1D2C3B-4A59-4E8F-9A7B-0C1D2E3F4A5B";

    @TempDir
    File dir;

    /**
     * Only Version varies, so one document can be accepted as 4.0 and rejected as 3.3. Totals: 2 ×
     * 250.00 + 1 × 500.00 = 1000.00 subtotal, plus 160.00 transferred tax gives 1160.00.
     */
    static String xmlImpresion(String version) {
        return "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n"
                + "<cfdi:Comprobante xmlns:cfdi=\"http://www.sat.gob.mx/cfd/4\" xmlns:tfd=\"http://www.sat.gob.mx/TimbreFiscalDigital\""
                + " Version=\"" + version + "\" Serie=\"A\" Folio=\"15\" Fecha=\"2024-05-01T10:00:00\" SubTotal=\"1000.00\" Total=\"1160.00\""
                + " Moneda=\"MXN\" TipoDeComprobante=\"I\" FormaPago=\"01\" MetodoPago=\"PUE\" LugarExpedicion=\"64000\" NoCertificado=\"30001000000500003416\" Sello=\"abc\">"
                + "<cfdi:Emisor Rfc=\"EKU9003173C9\" Nombre=\"ESCUELA KEMPER URGATE\" RegimenFiscal=\"601\"/>"
                + "<cfdi:Receptor Rfc=\"XAXX010101000\" Nombre=\"CLIENTE DE MOSTRADOR SA\" DomicilioFiscalReceptor=\"64000\" RegimenFiscalReceptor=\"616\" UsoCFDI=\"S01\"/>"
                + "<cfdi:Conceptos>"
                + "<cfdi:Concepto ClaveProdServ=\"01010101\" Cantidad=\"2\" ClaveUnidad=\"H87\" Descripcion=\"Tornillo de acero\" ValorUnitario=\"250.00\" Importe=\"500.00\" ObjetoImp=\"02\"/>"
                + "<cfdi:Concepto ClaveProdServ=\"01010101\" Cantidad=\"1\" ClaveUnidad=\"H87\" Descripcion=\"Tuerca\" ValorUnitario=\"500.00\" Importe=\"500.00\" ObjetoImp=\"02\"/>"
                + "</cfdi:Conceptos>"
                + "<cfdi:Impuestos TotalImpuestosTrasladados=\"160.00\"/>"
                + "<cfdi:Complemento><tfd:TimbreFiscalDigital Version=\"1.1\" UUID=\"" + UUID + "\" FechaTimbrado=\"2024-05-01T10:00:05\""
                + " RfcProvCertif=\"SAT970701NN3\" SelloCFD=\"abc\" NoCertificadoSAT=\"30001000000500003456\" SelloSAT=\"def\"/></cfdi:Complemento>"
                + "<cfdi:Addenda><EtiquetasPersonalizadas><Etiquetas nombre=\"FolioLocal\" valor=\"T-778\"/></EtiquetasPersonalizadas></cfdi:Addenda>"
                + "</cfdi:Comprobante>";
    }

    /**
     * Creates the parent folders, then copies a resource from /assets/SistemFiles on the classpath
     * over any existing file; a missing resource fails the test with a message instead of a
     * NullPointerException.
     */
    File recurso(String nombre, File destino) throws Exception {
        destino.getParentFile().mkdirs();
        try (InputStream in = getClass().getResourceAsStream("/assets/SistemFiles/" + nombre)) {
            assertNotNull(in, nombre + " no está en el classpath (la compila el build)");
            Files.copy(in, destino.toPath(), StandardCopyOption.REPLACE_EXISTING);
        }
        return destino;
    }

    /**
     * Extracts the text of all pages; try-with-resources closes the document even if extraction
     * fails.
     */
    static String texto(File pdf) throws Exception {
        try (PDDocument doc = PDDocument.load(pdf)) {
            return new PDFTextStripper().getText(doc);
        }
    }

    @Test
    void generaElPdfDesdeElXmlDeImpresion() throws Exception {
        File xml = new File(dir, "A15P.xml");
        Files.write(xml.toPath(), xmlImpresion("4.0").getBytes(StandardCharsets.UTF_8));
        recurso("logo.png", new File(dir, "logo.png"));
        File original = new File(dir, "Pdf/A15.pdf");
        PDF p = FactoryPDF.createPdfClass(xml, original);
        assertTrue(p instanceof PDF40);
        // Renders with the original template; the two trailing arguments are passed as null.
        p.generar(xml, recurso("factura.jasper", new File(dir, "Plantillas/factura.jasper")), null, null);
        String t = texto(original);
        // "A-15" is expected as serie and folio joined by a hyphen, and the addenda label as name
        // colon value.
        for (String s : new String[]{UUID, "CLIENTE DE MOSTRADOR SA", "1160.00", "ORIGINAL", "A-15", "Tornillo de acero", "Tuerca", "FolioLocal: T-778"}) {
            assertTrue(t.contains(s), s + " no está en:\n" + t);
        }

        File copia = new File(dir, "PdfC/A15c.pdf");
        // PDF40 is built directly rather than through the factory; the copy template must mark its
        // output COPIA.
        new PDF40(copia).generar(xml, recurso("facturaC.jasper", new File(dir, "Plantillas/facturaC.jasper")), null, null);
        assertTrue(texto(copia).contains("COPIA"));
    }

    @Test
    void elPdfDeUnPagoListaSusPagosYDocumentosSinNull() throws Exception {
        String uuidDr = "AB12CD34-0000-4000-8000-00000000F015";
        // Turns the ingreso into a payment by dropping FormaPago and MetodoPago, setting type P,
        // declaring the pago20 namespace and inserting two Pago nodes for one document.
        // Parcialidad 2: 2320.00 prior balance minus 1740.00 paid leaves 580.00. Parcialidad 3 has
        // no Serie or Folio and pays the remaining 580.00, leaving 0.00.
        String pago = xmlImpresion("4.0").replace(" FormaPago=\"01\" MetodoPago=\"PUE\"", "")
                .replace("TipoDeComprobante=\"I\"", "TipoDeComprobante=\"P\"")
                .replace("xmlns:tfd=", "xmlns:pago20=\"http://www.sat.gob.mx/Pagos20\" xmlns:tfd=")
                .replace("<cfdi:Complemento>", "<cfdi:Complemento><pago20:Pagos Version=\"2.0\">"
                        + "<pago20:Pago FechaPago=\"2024-05-20T00:00:00\" FormaDePagoP=\"03\" MonedaP=\"MXN\" Monto=\"1740.00\">"
                        + "<pago20:DoctoRelacionado IdDocumento=\"" + uuidDr + "\" Serie=\"A\" Folio=\"15\" NumParcialidad=\"2\""
                        + " ImpSaldoAnt=\"2320.00\" ImpPagado=\"1740.00\" ImpSaldoInsoluto=\"580.00\"/></pago20:Pago>"
                        + "<pago20:Pago FechaPago=\"2024-05-21T00:00:00\" FormaDePagoP=\"01\" MonedaP=\"MXN\" Monto=\"580.00\">"
                        + "<pago20:DoctoRelacionado IdDocumento=\"" + uuidDr + "\" NumParcialidad=\"3\""
                        + " ImpSaldoAnt=\"580.00\" ImpPagado=\"580.00\" ImpSaldoInsoluto=\"0.00\"/></pago20:Pago></pago20:Pagos>");
        File xml = new File(dir, "P7.xml");
        Files.write(xml.toPath(), pago.getBytes(StandardCharsets.UTF_8));
        File pdf = new File(dir, "P7.pdf");
        FactoryPDF.createPdfClass(xml, pdf).generar(xml, recurso("factura.jasper", new File(dir, "Plantillas/factura.jasper")), null, null);
        String t = texto(pdf);
        // Missing optional attributes must never print as the word null; the expected rows show
        // "-" for the second document's serie and folio.
        assertFalse(t.contains("null"), t);
        for (String s : new String[]{"Pago 1 Fecha: 2024-05-20T00:00:00 Forma de pago: 03 Moneda: MXN Monto: 1740.00",
                uuidDr + " | A-15 | 2 | 2320.00 | 1740.00 | 580.00", "Pago 2 Fecha: 2024-05-21T00:00:00 Forma de pago: 01",
                uuidDr + " | - | 3 | 580.00 | 580.00 | 0.00", UUID}) {
            // Runs of spaces are collapsed so that the checks do not depend on the template's
            // column padding.
            assertTrue(t.replaceAll(" +", " ").contains(s), s + " no está en:\n" + t);
        }
    }

    @Test
    void versionSinRepresentacionSeRechaza() throws Exception {
        File xml = new File(dir, "v33.xml");
        Files.write(xml.toPath(), xmlImpresion("3.3").getBytes(StandardCharsets.UTF_8));
        // Version 3.3 has no renderer, so the factory must reject it with an
        // IllegalArgumentException whose message names the version.
        Exception e = assertThrows(IllegalArgumentException.class, () -> FactoryPDF.createPdfClass(xml, new File(dir, "x.pdf")));
        assertTrue(e.getMessage().contains("3.3"));
    }

    @Test
    void agregaLaImagenATodasLasPaginas() throws Exception {
        File f = new File(dir, "A15.pdf");
        // Two blank pages, so the stamping has more than one page to cover.
        try (PDDocument doc = new PDDocument()) {
            doc.addPage(new PDPage());
            doc.addPage(new PDPage());
            doc.save(f);
        }
        // agregarImagen rewrites the same file; exactly one image XObject per page proves the
        // image is neither missing nor duplicated on any page.
        new PDF40(f).agregarImagen(getClass().getResource("/PDF/cancelado.png"));
        try (PDDocument doc = PDDocument.load(f)) {
            for (PDPage pagina : doc.getPages()) {
                int imagenes = 0;
                for (COSName n : pagina.getResources().getXObjectNames()) {
                    if (pagina.getResources().isImageXObject(n)) imagenes++;
                }
                assertEquals(1, imagenes);
            }
        }
    }

    @Test
    void imprimirEnImpresoraInexistenteFalla() throws Exception {
        File f = new File(dir, "A15.pdf");
        try (PDDocument doc = new PDDocument()) {
            doc.addPage(new PDPage());
            doc.save(f);
        }
        // Printing to a named printer that does not exist must throw PrinterException with that
        // name in its message.
        Exception e = assertThrows(PrinterException.class, () -> new PDF40(f).Imprimir("Impresora que no existe", 1));
        assertTrue(e.getMessage().contains("Impresora que no existe"));
    }
}
