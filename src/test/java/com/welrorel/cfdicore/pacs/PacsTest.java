/*
 * Integration tests for Pacs, run against local PacStub and LicenciaStub HTTP servers whose URLs
 * are injected through system properties. iniciar runs once for the class. It creates a test seal
 * with SelloPrueba, imports it into a keystore, and builds the company configuration ce that every
 * test shares. The stubs also live for the whole class, so each test stamps under its own
 * serie-folio reference. Tests build a CFDI from a small TXT and seal it with TXT2XML, or hand the
 * TXT to the FEL Facturador path. They then check stamping, recovery, cancellation, credits, and
 * failures returned as Respuesta.
 */
package com.welrorel.cfdicore.pacs;

import static org.junit.jupiter.api.Assertions.*;

import com.welrorel.cfdicore.Crypto;
import com.welrorel.cfdicore.SelloPrueba;
import com.welrorel.cfdicore.Util;
import com.welrorel.cfdicore.bd.catalogos.c_RegimenFiscal;
import com.welrorel.cfdicore.configuracion.cfdi.ConfiguracionEmpresaCFDi;
import com.welrorel.cfdicore.configuracion.cfdi.ConfiguracionSucursalCFDi;
import com.welrorel.cfdicore.objects.Respuesta;
import com.welrorel.cfdicore.txt.TXT;
import com.welrorel.cfdicore.xml.AcuseXML;
import com.welrorel.cfdicore.xml.CFDiXML;
import com.welrorel.cfdicore.xml.TXT2XML;
import com.welrorel.cfdicorasa.tasks.ConsultaSaldoTask;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;
import javafx.application.Platform;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import stubs.LicenciaStub;
import stubs.PacStub;

class PacsTest {

    /**
     * RFC is the issuer of every document and the subject of the seal; PASS protects the test
     * private key.
     */
    static final String RFC = "EKU9003173C9", PASS = "12345678a";
    @TempDir
    static File dir;
    static File keystore;
    static PacStub pac;
    static LicenciaStub licencia;
    static ConfiguracionEmpresaCFDi ce;

    @BeforeAll
    static void iniciar() throws Exception {
        File[] s = SelloPrueba.crear(dir, RFC, PASS);
        keystore = new File(dir, "sellos.p12");
        // The keystore password given here is also published as the keystore.password system
        // property.
        assertTrue(Crypto.importKey(keystore, "ks", s[0].getPath(), s[1].getPath(), PASS, RFC));
        System.setProperty("keystore.password", "ks");
        ce = new ConfiguracionEmpresaCFDi(1, RFC, "ESCUELA KEMPER URGATE");
        ce.setRegimenFiscal(new c_RegimenFiscal("601", null, true, true, null, null));
        ce.setCp("64000");
        ce.setContraseñaSello(PASS);
        ce.setPFX(Crypto.getPFXString(s[0].getPath(), s[1].getPath(), PASS, "ks"));
        // Started once for the class and shared by all tests, which is why the credit test reads
        // the balance before stamping instead of assuming a starting value.
        pac = new PacStub(0, 10, "C1:cuenta:secreto").start();
        licencia = new LicenciaStub(0).start();
        // Both PAC names point at the same stub, so either PROD or FEL reaches it.
        System.setProperty("pac.PROD.url", "http://127.0.0.1:" + pac.getPort() + "/pac");
        System.setProperty("pac.FEL.url", "http://127.0.0.1:" + pac.getPort() + "/pac");
        System.setProperty("licencia.url", "http://127.0.0.1:" + licencia.getPort() + "/licencia");
    }

    @AfterAll
    static void detener() {
        pac.stop();
        licencia.stop();
    }

    /**
     * Registers one contract, account and password under the given PAC name; passing a different
     * contraseña lets a test provoke an authentication failure.
     */
    static ConfiguracionSucursalCFDi sucursal(String pac, String servicio, String contraseña) {
        ConfiguracionSucursalCFDi cs = new ConfiguracionSucursalCFDi(1, 1, "Matriz", "");
        cs.setPAC(pac);
        cs.setServicio(servicio);
        cs.setContratoCSD("C1", pac);
        cs.setCuentaCSD("cuenta", pac);
        cs.setContraseñaCSD(contraseña, pac);
        return cs;
    }

    static Pacs prod() throws Exception {
        return Pacs.getInstance(ce, sucursal("PROD", "Timbrador", "secreto"));
    }

    /**
     * Writes a one-concept ingreso TXT named after its reference and parses it, so a parse failure
     * stops the test here rather than surfacing later as a stamping error.
     */
    static TXT txt(String serieFolio) throws Exception {
        File f = new File(dir, serieFolio + ".txt");
        Files.writeString(f.toPath(), "DL|serieFolio=" + serieFolio + "\n"
                + "COMP|tipo=I|fecha=2024-05-10T10:15:30|formaPago=03|metodoPago=PUE|moneda=MXN|subtotal=100.00|total=100.00|exportacion=01|lugarExpedicion=64000\n"
                + "REC|rfc=URE180429TM6|nombre=UNIVERSIDAD ROBOTICA ESPAÑOLA|codigoPostal=65000|regimenFiscal=601|usoCfdi=G03\n"
                + "CONC|claveProdServ=01010101|claveUnidad=H87|descripcion=Producto|cantidad=1|valorUnitario=100.00|importe=100.00|objetoImp=01\n",
                StandardCharsets.UTF_8);
        TXT txt = new TXT(f, true);
        assertTrue(txt.getRespuesta().isExito(), txt.getRespuesta().toString());
        return txt;
    }

    /** El CFDI del TXT sellado por TXT2XML con el sello de prueba. */
    static String sellado(String serieFolio) throws Exception {
        Respuesta r = new TXT2XML(txt(serieFolio), ce.getEmisor()).getCFDi(keystore, "ks");
        assertTrue(r.isExito(), r.toString());
        return r.getRespuesta().toString();
    }

    /**
     * Parses the stamped XML carried in the Respuesta and takes the UUID from its first
     * TimbreFiscalDigital.
     */
    static String uuid(Respuesta r) throws Exception {
        assertTrue(r.isExito(), r.toString());
        return new CFDiXML(r.getRespuesta().toString()).getXml().getTimbreFiscalDigital().get(0).getUUID();
    }

    @Test
    void timbraElXmlSelladoYSeLeeSuUUID() throws Exception {
        Respuesta r = prod().enviarComprobante(sellado("A1"), "A1");
        // The UUID must be uppercase hex in groups of 8-4-4-4-12.
        assertTrue(uuid(r).matches("[0-9A-F]{8}(-[0-9A-F]{4}){3}-[0-9A-F]{12}"), r.getRespuesta().toString());
        // On success getErrorGeneral carries the remaining credits as an integer rather than an
        // error text.
        assertTrue(Util.isEntero(r.getErrorGeneral()), "créditos restantes: " + r.getErrorGeneral());
        // Serie "A" is what remains of serieFolio "A1" once it is split into serie and folio.
        assertEquals("A", new CFDiXML(r.getRespuesta().toString()).getXml().getSerie());
    }

    @Test
    void felFacturadorArmaYSellaElTxtConElPfxDeLaEmpresa() throws Exception {
        // The Facturador service receives the unsealed TXT; the issuer RFC in the result shows
        // that the XML was built and sealed from ce.
        Respuesta r = Pacs.getInstance(ce, sucursal("FEL", "Facturador", "secreto")).enviarComprobante(txt("F1"), "F1");
        assertNotNull(uuid(r));
        assertTrue(r.getRespuesta().toString().contains("Rfc=\"" + RFC + "\""));
    }

    @Test
    void laMismaReferenciaDosVecesDa307YSeRecupera() throws Exception {
        // The same sealed XML is sent twice under one reference: the second attempt must fail with
        // code 307, recovery by reference must return the first UUID, and an unknown reference
        // must fail.
        String xml = sellado("A2");
        String primero = uuid(prod().enviarComprobante(xml, "A2"));
        Respuesta otra = prod().enviarComprobante(xml, "A2");
        assertFalse(otra.isExito());
        assertTrue(otra.getErrorGeneral().contains("307"), otra.getErrorGeneral());
        assertEquals(primero, uuid(prod().recuperarComprobante("A2")));
        assertFalse(prod().recuperarComprobante("A999").isExito());
    }

    @Test
    void cancelacionConAcuseYUnaSegundaDa819() throws Exception {
        String uuid = uuid(prod().enviarComprobante(sellado("A3"), "A3"));
        // One pipe-separated line per document, with the UUID first, then the 7 field, the issuer
        // RFC and the total.
        List<String> entrada = List.of(uuid + "|7|" + RFC + "|100.00");
        Respuesta r = prod().cancelarComprobante(entrada);
        assertTrue(r.isExito(), r.toString());
        File acuse = new File(dir, "acuseA3.xml");
        // AcuseXML reads from a file, so the acuse text is written to disk first.
        Files.writeString(acuse.toPath(), r.getRespuesta().toString());
        assertArrayEquals(new String[]{uuid}, new AcuseXML(acuse).getUUIDAcuse());
        Respuesta otra = prod().cancelarComprobante(entrada);
        assertFalse(otra.isExito());
        // A repeated cancellation must fail with 819, and the acuse fetched afterwards must equal
        // the one returned by the first cancellation.
        assertTrue(otra.getErrorGeneral().contains("819"), otra.getErrorGeneral());
        assertEquals(r.getRespuesta(), prod().acuseComprobante(uuid).getRespuesta());
        // An all-zero UUID that was never stamped cannot be cancelled.
        assertFalse(prod().cancelarComprobante(List.of("00000000-0000-0000-0000-000000000000|7|" + RFC + "|1.00")).isExito());
    }

    @Test
    void losCreditosBajanUnoPorTimbre() throws Exception {
        // The JavaFX toolkit is started before ConsultaSaldoTask is used; Platform.startup throws
        // IllegalStateException when the toolkit already runs in this JVM, and that case is
        // ignored.
        try {
            Platform.startup(() -> { });
        } catch (IllegalStateException yaIniciado) {
        }
        ConfiguracionSucursalCFDi cs = sucursal("PROD", "Timbrador", "secreto");
        ConsultaSaldoTask antes = new ConsultaSaldoTask(ce, cs);
        // Calling run directly executes the task on this thread, so get does not wait.
        antes.run();
        long n = antes.get();
        assertTrue(n > 0);
        // Example: with 10 credits before, the stamp must report "9", and a fresh balance query
        // must also return 9.
        assertEquals(String.valueOf(n - 1), prod().enviarComprobante(sellado("A4"), "A4").getErrorGeneral());
        ConsultaSaldoTask despues = new ConsultaSaldoTask(ce, cs);
        despues.run();
        assertEquals(n - 1, despues.get());
    }

    @Test
    void credencialesMalasYServidorCaidoFallanSinExcepcion() throws Exception {
        // A wrong password must come back as a failed Respuesta that mentions 401, not as an
        // exception.
        Respuesta r = Pacs.getInstance(ce, sucursal("PROD", "Timbrador", "otra")).comprobantesRestantes();
        assertFalse(r.isExito());
        assertTrue(r.getErrorGeneral().contains("401"), r.getErrorGeneral());
        // Unlike network and authentication failures, an unknown PAC name is expected to throw
        // from getInstance.
        assertThrows(Exception.class, () -> Pacs.getInstance(ce, sucursal("OTRO", "Timbrador", "secreto")));
        String url = System.getProperty("pac.PROD.url");
        try {
            // Nothing listens on port 1; the finally block restores the stub URL so that later
            // tests still reach it.
            System.setProperty("pac.PROD.url", "http://127.0.0.1:1/pac");
            assertFalse(prod().comprobantesRestantes().isExito());
        } finally {
            System.setProperty("pac.PROD.url", url);
        }
    }

    @Test
    void laLicenciaSeRechazaYSinServidorTambien() {
        // The licence stub rejects this RFC and product pair, and its message must name both.
        Respuesta r = Util.curlValidateServer(RFC, "TIMBRADORPROD");
        assertFalse(r.isExito());
        assertTrue(r.getErrorGeneral().contains(RFC) && r.getErrorGeneral().contains("TIMBRADORPROD"), r.getErrorGeneral());
        String url = System.getProperty("licencia.url");
        try {
            System.setProperty("licencia.url", "http://127.0.0.1:1/licencia");
            assertFalse(Util.curlValidateServer(RFC, "FACTURADORFEL").isExito());
        } finally {
            System.setProperty("licencia.url", url);
        }
    }
}
