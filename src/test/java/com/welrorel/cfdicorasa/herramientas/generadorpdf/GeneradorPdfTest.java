/*
 * Tests the PDF generator window and task end to end. timbrado builds a stamped invoice: a test
 * seal goes into a keystore, the sealed XML comes from TXT2XML, and a local PAC stub stamps it.
 * The test opens the window and triggers generation with a template path that does not exist,
 * which must raise the missing-template dialog. It then sets a real template and reads the
 * controller's private properties by reflection. With those properties it runs GeneradorPdfTask
 * directly and checks the PDF text, then checks that a task with no output file returns false.
 */
package com.welrorel.cfdicorasa.herramientas.generadorpdf;

import static org.junit.jupiter.api.Assertions.*;

import com.welrorel.cfdicorasa.herramientas.Ventanas;
import com.welrorel.cfdicore.Crypto;
import com.welrorel.cfdicore.SelloPrueba;
import com.welrorel.cfdicore.bd.catalogos.c_RegimenFiscal;
import com.welrorel.cfdicore.configuracion.Series;
import com.welrorel.cfdicore.configuracion.cfdi.ConfiguracionEmpresaCFDi;
import com.welrorel.cfdicore.configuracion.cfdi.ConfiguracionSucursalCFDi;
import com.welrorel.cfdicore.objects.Respuesta;
import com.welrorel.cfdicore.pacs.Pacs;
import com.welrorel.cfdicore.txt.TXT;
import com.welrorel.cfdicore.xml.CFDiXML;
import com.welrorel.cfdicore.xml.TXT2XML;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.Map;

import javafx.application.Platform;
import javafx.fxml.FXMLLoader;
import javafx.scene.control.Button;
import javafx.scene.control.TextField;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.text.PDFTextStripper;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import stubs.PacStub;

/**
 * Generador de PDF: la ventana avisa si falta la plantilla; con sus rutas, la tarea escribe el PDF de un XML timbrado
 * por el PAC de prueba con factura.jasper (la salida sólo la da el diálogo "guardar como"). Corre con xvfb-run -a.
 */
class GeneradorPdfTest {

    static final String RFC = "EKU9003173C9", PASS = "12345678a";
    @TempDir
    File dir;

    /** El XML de factura.txt (serie G) sellado y timbrado por el PAC de prueba. */
    File timbrado(ConfiguracionEmpresaCFDi ce, ConfiguracionSucursalCFDi cs) throws Exception {
        // The first two files returned here go to importKey as its two source paths, under the
        // seal password. The keystore is protected with ks.
        File[] s = SelloPrueba.crear(dir, RFC, PASS);
        File keystore = new File(dir, "sellos.p12");
        assertTrue(Crypto.importKey(keystore, "ks", s[0].getPath(), s[1].getPath(), PASS, RFC));
        // ks is the same password passed to importKey and later to getCFDi.
        System.setProperty("keystore.password", "ks");
        TXT txt = new TXT(new File(getClass().getResource("/txt/factura.txt").toURI()), true);
        // The folio G7 belongs to serie G, which is registered on the branch. It names both G7.xml
        // and the PDF, and the PDF shows it as G-7.
        txt.getComprobante().getDatosLocales().setSerieFolio("G7");
        Respuesta sellado = new TXT2XML(txt, ce.getEmisor()).getCFDi(keystore, "ks");
        assertTrue(sellado.isExito(), sellado.toString());
        // The credential string joins the contract, account and password values that the test sets
        // on the branch for PROD.
        PacStub pac = new PacStub(0, 10, "C9:cuenta:secreto").start();
        try {
            // The property key includes PROD, the PAC name set on the branch, so stamping goes to
            // the stub's actual port.
            System.setProperty("pac.PROD.url", "http://127.0.0.1:" + pac.getPort() + "/pac");
            Respuesta r = Pacs.getInstance(ce, cs).enviarComprobante(sellado.getRespuesta().toString(), "G7");
            assertTrue(r.isExito(), r.toString());
            File xml = new File(dir, "G7.xml");
            Files.writeString(xml.toPath(), r.getRespuesta().toString());
            return xml;
        } finally {
            pac.stop();
        }
    }

    @Test
    void generaElPdfDelXmlTimbradoConLaPlantilla() throws Exception {
        Ventanas.iniciar();
        ConfiguracionEmpresaCFDi ce = new ConfiguracionEmpresaCFDi(41, RFC, "ESCUELA KEMPER URGATE");
        ce.setRegimenFiscal(new c_RegimenFiscal("601", null, true, true, null, null));
        ce.setCp("64000");
        ConfiguracionSucursalCFDi cs = new ConfiguracionSucursalCFDi(1, 41, "Matriz", "Matriz");
        cs.addSerie(new Series(1, 1, "G"));
        // The contract, account and password for PROD match the credential string the PAC stub is
        // started with in timbrado.
        cs.setPAC("PROD");
        cs.setContratoCSD("C9", "PROD");
        cs.setCuentaCSD("cuenta", "PROD");
        cs.setContraseñaCSD("secreto", "PROD");
        ce.addSucursal(cs);
        File xml = timbrado(ce, cs);
        File jasper = new File(dir, "Plantillas/factura.jasper");
        jasper.getParentFile().mkdirs();
        Files.copy(getClass().getResourceAsStream("/assets/SistemFiles/factura.jasper"), jasper.toPath());
        // The logo goes in the temp root, beside the Plantillas folder rather than inside it.
        Files.copy(getClass().getResourceAsStream("/assets/SistemFiles/logo.png"), new File(dir, "logo.png").toPath());

        FXMLLoader loader = Ventanas.abrir("/fxml/GeneradorPdf.fxml");
        Map<String, Object> ns = loader.getNamespace();
        // The controls are set and fired on the FX thread through runLater, so the test thread
        // stays free to wait for the dialog the click raises.
        Platform.runLater(() -> {
            ((TextField) ns.get("XmlTxt")).setText(xml.getPath());
            ((TextField) ns.get("plantillaTxt")).setText(new File(dir, "noExiste.jasper").getPath());
            ((Button) ns.get("generar")).fire();
        });
        assertTrue(Ventanas.dialogo().startsWith("No se ha encontrado la plantilla |"));

        // enFx waits for the FX thread to apply the new path. That ensures the properties read
        // next already hold it.
        Ventanas.enFx(() -> {
            ((TextField) ns.get("plantillaTxt")).setText(jasper.getPath());
            return null;
        });
        // The task takes the window's own properties object, including the template path just set,
        // instead of building a new one.
        Field f = GeneradorPdfController.class.getDeclaredField("properties");
        f.setAccessible(true);
        GeneradorPdfProperties props = (GeneradorPdfProperties) f.get(loader.getController());
        // The output lies in a Pdf subfolder that the test never creates.
        File pdf = new File(dir, "Pdf/G7.pdf");
        GeneradorPdfTask task = new GeneradorPdfTask(props, pdf, ce, cs);
        // run executes the task on the test thread, so get returns its result without waiting.
        task.run();
        assertEquals(Boolean.TRUE, task.get());
        String uuid = new CFDiXML(Files.readString(xml.toPath())).getXml().getTimbreFiscalDigital().get(0).getUUID();
        try (PDDocument doc = PDDocument.load(pdf)) {
            String texto = new PDFTextStripper().getText(doc);
            // Each string must appear in the extracted text: the UUID, the issuer name, the total,
            // the formatted serie-folio, and a description containing a pipe.
            for (String s : new String[]{uuid, "ESCUELA KEMPER URGATE", "278.40", "G-7", "Teclado 60|40 inalámbrico"}) {
                assertTrue(texto.contains(s), s + " no está en:\n" + texto);
            }
        }

        // With no output file and no configurations, the task must report FALSE rather than throw.
        GeneradorPdfTask sinArchivo = new GeneradorPdfTask(props, null, null, null);
        sinArchivo.run();
        assertEquals(Boolean.FALSE, sinArchivo.get());
    }
}
