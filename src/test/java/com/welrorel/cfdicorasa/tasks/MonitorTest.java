/*
 * Drives the folder monitor of the main application end to end. @BeforeAll starts local stubs for
 * the PAC, license, backup and SMTP services and points system properties at them. It imports a
 * test seal into the configured keystore and writes a configuration with one company and branch
 * for serie MON, whose folders all sit under a temp directory, then starts one
 * DirectoryWatcherCFDi on the pending folder. soltar drops a TXT atomically into that folder and
 * returns the new row from the shared properties. The ordered tests reuse the invoice and UUID
 * stamped first, for its payment, rejection, cancellation and acuse recovery. They then check
 * startup with no license, a missing database, a second monitor, and a slow mail server.
 */
package com.welrorel.cfdicorasa.tasks;

import static org.junit.jupiter.api.Assertions.*;

import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.GreenMailUtil;
import com.icegreen.greenmail.util.ServerSetupTest;
import com.welrorel.cfdicorasa.CfdiCorasaApp;
import com.welrorel.cfdicorasa.CfdiCorasaProperties;
import com.welrorel.cfdicorasa.MainTable;
import com.welrorel.cfdicorasa.SysTray;
import com.welrorel.cfdicorasa.herramientas.Ventanas;
import com.welrorel.cfdicore.Crypto;
import com.welrorel.cfdicore.SelloPrueba;
import com.welrorel.cfdicore.bd.AcusesDAO;
import com.welrorel.cfdicore.bd.BDTest;
import com.welrorel.cfdicore.bd.CfdiDAO;
import com.welrorel.cfdicore.bd.ClientesDAO;
import com.welrorel.cfdicore.bd.DocumentosDAO;
import com.welrorel.cfdicore.bd.PagosDAO;
import com.welrorel.cfdicore.bd.catalogos.c_RegimenFiscal;
import com.welrorel.cfdicore.bd.tablas.Documentos;
import com.welrorel.cfdicore.bd.tablas.Pagos;
import com.welrorel.cfdicore.configuracion.Series;
import com.welrorel.cfdicore.configuracion.cfdi.ConfiguracionCFDi;
import com.welrorel.cfdicore.configuracion.cfdi.ConfiguracionEmpresaCFDi;
import com.welrorel.cfdicore.configuracion.cfdi.ConfiguracionSucursalCFDi;
import com.welrorel.cfdicore.objects.Respuesta;
import com.welrorel.cfdicore.xml.CFDiXML;

import java.io.File;
import java.io.InputStream;
import java.math.BigDecimal;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.FutureTask;

import javafx.application.Platform;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonType;
import javafx.scene.control.DialogPane;
import javafx.stage.Window;
import javax.mail.Multipart;
import javax.mail.internet.MimeMessage;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;
import org.junit.jupiter.api.io.TempDir;

import stubs.DropBoxStub;
import stubs.LicenciaStub;
import stubs.PacStub;

/**
 * El monitor de carpetas de punta a punta, detrás de la licencia: un DirectoryWatcherCFDi sobre la carpeta de
 * pendientes (como lo crea IniciarMonitoresTask) con el PAC, el respaldo y el SMTP (GreenMail) en el proceso,
 * MariaDB (cfdicorasa en 127.0.0.1, corasa/corasa), un sello de prueba en el keystore y Sistema/config.xml hecho
 * aquí. Las pruebas van en orden: la cancelación y el reenvío usan la factura timbrada en la primera.
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class MonitorTest {

    /**
     * PUERTO is passed both to the application port and to the enable flags of the company and
     * branch.
     */
    static final String RFC = "EKU9003173C9", PASS = "12345678a", PUERTO = "12312", S = "MON";
    /** Empresa y sucursal propias, para no dar con las que otras pruebas dejan en la configuración compartida. */
    static final int ID = 41;
    /**
     * Folios are the current milliseconds mod 100000000, so reruns against the same database get
     * new ones; for example 1715600123456 gives 123456. Later tests add small offsets to it.
     */
    static final String FOLIO = String.valueOf(System.currentTimeMillis() % 100000000L);
    @TempDir
    static File dir;
    static File pend, cfdi, print, pdfO, pdfC, errores, procesados, nube;
    static GreenMail smtp;
    static PacStub pac;
    static LicenciaStub licencia;
    static DropBoxStub dropbox;
    /**
     * The watcher appends one row per processed file to this object's registros list, and soltar
     * counts on that.
     */
    static CfdiCorasaProperties properties = new CfdiCorasaProperties();
    static DirectoryWatcherCFDi watcher;
    static String uuid;
    static ConfiguracionEmpresaCFDi ce;

    @BeforeAll
    static void iniciar() throws Exception {
        Ventanas.iniciar();
        // The SMTP server uses a free port, and a user is registered for each sender.
        smtp = new GreenMail(ServerSetupTest.SMTP.dynamicPort());
        smtp.setUser("facturas@empresa.example", "facturas@empresa.example", "secreto");
        smtp.setUser("alertas@empresa.example", "alertas@empresa.example", "alertas");
        smtp.start();
        // The credential string matches the contract, account and password set on the branch for
        // PROD.
        pac = new PacStub(0, 100, "C1:cuenta:secreto").start();
        licencia = new LicenciaStub(0).start();
        nube = new File(dir, "nube");
        // The backup stub stores uploads under the nube folder, where the first test looks for the
        // backup.
        dropbox = new DropBoxStub(0, nube.toPath(), "token-prueba").start();
        // Each service URL points at a local stub. All these properties are cleared in @AfterAll.
        System.setProperty("pac.PROD.url", "http://127.0.0.1:" + pac.getPort() + "/pac");
        System.setProperty("licencia.url", "http://127.0.0.1:" + licencia.getPort() + "/licencia");
        System.setProperty("dropbox.url", "http://127.0.0.1:" + dropbox.getPort() + "/dropbox");
        System.setProperty("dropbox.token", "token-prueba");
        System.setProperty("soporte.smtp", "127.0.0.1");
        System.setProperty("soporte.puerto", String.valueOf(smtp.getSmtp().getPort()));

        ConfiguracionCFDi c = BDTest.configurar();
        File[] sello = SelloPrueba.crear(dir, RFC, PASS);
        // The keystore's folder must exist before importKey writes to it.
        ConfiguracionCFDi.getKeyStore().getAbsoluteFile().getParentFile().mkdirs();
        assertTrue(Crypto.importKey(ConfiguracionCFDi.getKeyStore(), ConfiguracionCFDi.getPassword(),
                sello[0].getPath(), sello[1].getPath(), PASS, RFC));

        File plantillas = new File(dir, "Plantillas");
        // Templates go into Plantillas and images into the temp root. REPLACE_EXISTING lets a
        // rerun in the same place overwrite them.
        for (String n : new String[]{"factura.jasper", "facturaC.jasper", "logo.png", "pieo_.png", "piec_.png"}) {
            try (InputStream in = MonitorTest.class.getResourceAsStream("/assets/SistemFiles/" + n)) {
                assertNotNull(in, n + " no está en el classpath (la compila el build)");
                File f = new File(n.endsWith(".jasper") ? plantillas : dir, n);
                f.getParentFile().mkdirs();
                Files.copy(in, f.toPath(), StandardCopyOption.REPLACE_EXISTING);
            }
        }

        c.setPuertoApp(PUERTO);
        ce = new ConfiguracionEmpresaCFDi(ID, RFC, "ESCUELA KEMPER URGATE");
        ce.setHabilitarEmpresa(true, PUERTO);
        ce.setRegimenFiscal(new c_RegimenFiscal("601", null, true, true, null, null));
        ce.setCp("64000");
        ce.setContraseñaSello(PASS);
        ce.setCorregirTXT(true);
        ConfiguracionSucursalCFDi cs = new ConfiguracionSucursalCFDi(ID, ID, "Matriz", "");
        cs.setHabilitarSucursal(true, PUERTO);
        cs.addSerie(new Series(ID, ID, S));
        cs.setPAC("PROD");
        cs.setServicio("Timbrador");
        cs.setContratoCSD("C1", "PROD");
        cs.setCuentaCSD("cuenta", "PROD");
        cs.setContraseñaCSD("secreto", "PROD");
        pend = carpeta("pendientes");
        cfdi = carpeta("cfdi");
        print = carpeta("print");
        pdfO = carpeta("pdf");
        pdfC = carpeta("pdfc");
        errores = carpeta("errores");
        procesados = carpeta("procesados");
        // Both invoices (I) and payments (P) use the same folders and templates.
        for (String t : new String[]{"I", "P"}) {
            cs.setTxtPendientes(pend.getPath(), t);
            cs.setTxtCfdi(cfdi.getPath(), t);
            cs.setTxtXmlPrint(print.getPath(), t);
            cs.setTxtPdfO(pdfO.getPath(), t);
            cs.setTxtPdfC(pdfC.getPath(), t);
            cs.setTxtErrores(errores.getPath(), t);
            cs.setTxtProcesados(procesados.getPath(), t);
            cs.setTxtPlantillaO(new File(plantillas, "factura.jasper").getPath(), t);
            cs.setTxtPlantillaC(new File(plantillas, "facturaC.jasper").getPath(), t);
        }
        cs.setRemitente("facturas@empresa.example");
        cs.setContraseña("secreto");
        cs.setSmtp("127.0.0.1");
        cs.setPuerto(smtp.getSmtp().getPort());
        cs.setCifrado("Ninguno");
        // #SF# becomes the serie-folio, as the first test shows by finding the mail titled Factura
        // plus the folio.
        cs.setAsunto("Factura #SF#");
        cs.setMensaje("Le enviamos su factura #SF#.");
        // This receiver gets the error mail checked in the third test.
        cs.setReceptor("errores@empresa.example");
        cs.setAdjuntoAdicional("");
        // A cash-sale invoice attaches its XML and original PDF, the two attachments the first
        // test expects.
        cs.setXmlContado(true);
        cs.setPdfOContado(true);
        cs.setImpresora("sin impresion");
        cs.setImpresoraC("sin impresion");
        ce.addSucursal(cs);
        c.addEmpresa(ce);
        // The configuration is written to its file location as well as kept in memory.
        c.escribirConfiguracion(ConfiguracionCFDi.location);

        SysTray.getInstance(properties);
        // This watcher handles only serie MON files in the pending folder.
        watcher = new DirectoryWatcherCFDi(pend.getPath(), List.of(S), properties);
        watcher.start();
    }

    @AfterAll
    static void detener() throws Exception {
        watcher.detener();
        // The company is removed from the shared configuration so other test classes do not meet
        // it.
        ConfiguracionCFDi.getInstance().getEmpresas().remove(ce);
        smtp.stop();
        pac.stop();
        licencia.stop();
        dropbox.stop();
        for (String k : new String[]{"pac.PROD.url", "licencia.url", "dropbox.url", "dropbox.token", "soporte.smtp", "soporte.puerto"}) {
            System.clearProperty(k);
        }
    }

    static File carpeta(String nombre) {
        File f = new File(dir, nombre);
        f.mkdirs();
        return f;
    }

    /**
     * The sample invoice is consistent: subtotal 100.00 plus 16.00 transferred tax gives total
     * 116.00.
     */
    static String factura(String folio) {
        return "DL|serieFolio=" + S + folio + "|impresora=sin impresion\n"
                + "COMP|tipo=I|formaPago=03|metodoPago=PUE|condicionPago=CONTADO|moneda=MXN|subtotal=100.00|total=116.00"
                + "|exportacion=01|lugarExpedicion=64000\n"
                + "REC|claveCliente=MON1|rfc=URE180429TM6|nombre=UNIVERSIDAD ROBOTICA ESPAÑOLA|codigoPostal=65000"
                + "|regimenFiscal=601|usoCfdi=G03|email=cliente@example.com\n"
                + "CONC|claveProdServ=43211706|claveUnidad=H87|unidad=Pieza|descripcion=Teclado|cantidad=1"
                + "|valorUnitario=100.00|importe=100.00|objetoImp=02\n"
                + "CIMP|tipo=Trasladado|impuesto=002|base=100.00|tipoFactor=Tasa|tasaCuota=0.160000|importe=16.00\n"
                + "IMP|totalTrasladados=16.00\n"
                + "TRAS|impuesto=002|tipoFactor=Tasa|tasaCuota=0.160000|base=100.00|importe=16.00\n";
    }

    /** Deja el TXT en pendientes de una sola vez y espera la fila nueva de la tabla principal. */
    static MainTable soltar(String nombre, String contenido) throws Exception {
        // The new row is expected at index antes, the list size before the drop.
        int antes = properties.getRegistros().size();
        File tmp = new File(dir, nombre);
        Files.writeString(tmp.toPath(), contenido, StandardCharsets.UTF_8);
        // The file is written in the temp root and moved atomically, so the watcher never sees a
        // partial TXT.
        Files.move(tmp.toPath(), new File(pend, nombre).toPath(), StandardCopyOption.ATOMIC_MOVE);
        // The loop polls up to 600 times at 100 ms, about 60 seconds, for the row count to change.
        for (int i = 0; i < 600 && properties.getRegistros().size() == antes; i++) {
            Thread.sleep(100);
        }
        assertEquals(antes + 1, properties.getRegistros().size(), "no llegó la fila de " + nombre);
        return properties.getRegistros().get(antes);
    }

    /**
     * Polls received mail for up to 10 seconds, matching the subject and the first recipient.
     */
    static MimeMessage correo(String para, String asunto) throws Exception {
        for (int i = 0; i < 100; i++) {
            for (MimeMessage m : smtp.getReceivedMessages()) {
                if (asunto.equals(m.getSubject()) && para.equals(m.getAllRecipients()[0].toString())) {
                    return m;
                }
            }
            Thread.sleep(100);
        }
        fail("no llegó el correo «" + asunto + "» a " + para);
        // fail always throws; the return only satisfies the compiler.
        return null;
    }

    static List<String> adjuntos(MimeMessage m) throws Exception {
        Multipart mp = (Multipart) m.getContent();
        // Body part 0 is the message text, so only the parts after it are collected as attachment
        // names, in order.
        String[] n = new String[mp.getCount() - 1];
        for (int i = 1; i < mp.getCount(); i++) {
            n[i - 1] = mp.getBodyPart(i).getFileName();
        }
        return Arrays.asList(n);
    }

    @Test
    @Order(1)
    void unaFacturaSeTimbraGuardaImprimeEnviaYRespalda() throws Exception {
        MainTable fila = soltar(S + FOLIO + ".txt", factura(FOLIO));
        assertEquals("Timbrado correctamente", fila.getMensaje(), String.join("\n", fila.getRespuesta().getErroresDetallados()));
        assertEquals(RFC, fila.getEmpresa());
        assertEquals(S + FOLIO, fila.getFolio());
        assertEquals("cliente@example.com", fila.getEmail());

        File xml = new File(cfdi, S + FOLIO + ".xml");
        assertEquals(xml.getName(), fila.getXml());
        // The UUID is kept in a static field for the payment and cancellation tests.
        uuid = new CFDiXML(xml).getXml().getTimbreFiscalDigital().get(0).getUUID();
        assertNotNull(uuid);
        // The print copy ends in P.xml, and the second PDF, written to the pdfc folder, ends in
        // c.pdf.
        assertTrue(new File(print, S + FOLIO + "P.xml").exists());
        assertTrue(new File(pdfO, S + FOLIO + ".pdf").length() > 0);
        assertTrue(new File(pdfC, S + FOLIO + "c.pdf").length() > 0);
        assertTrue(new File(procesados, S + FOLIO + ".txt").exists());
        assertFalse(new File(pend, S + FOLIO + ".txt").exists());

        Documentos doc = DocumentosDAO.getDocumento(S, FOLIO, ID);
        assertEquals(uuid, doc.getUUID());
        assertTrue(doc.isEstatus());
        // compareTo ignores scale, so 116.00 matches a stored value with more decimals.
        assertEquals(0, new BigDecimal("116.00").compareTo(doc.getTotal()));
        assertEquals("URE180429TM6", ClientesDAO.getClienteClave("MON1", ID).getRfc());
        assertEquals(doc.getId_Cliente(), ClientesDAO.getClienteClave("MON1", ID).getId_Cliente());
        assertTrue(CfdiDAO.getCFDi(uuid).getCFDi().contains(uuid));

        MimeMessage m = correo("cliente@example.com", "Factura " + S + FOLIO);
        // The PDF must come before the XML.
        assertEquals(List.of(S + FOLIO + ".pdf", S + FOLIO + ".xml"), adjuntos(m));
        // El respaldo corre en su hilo, que la fila no siempre espera.
        File respaldo = new File(nube, RFC + "/" + S + FOLIO + "P.xml");
        for (int i = 0; i < 100 && !respaldo.exists(); i++) {
            Thread.sleep(100);
        }
        assertTrue(respaldo.exists(), "respaldo en la nube");
    }

    @Test
    @Order(2)
    void unComplementoDePagosGuardaSusPagos() throws Exception {
        String folio = String.valueOf(Long.parseLong(FOLIO) + 1);
        // The payment refers to the first test's invoice by UUID, serie and folio, and its
        // previous balance is written with six decimals.
        MainTable fila = soltar(S + folio + ".txt", "DL|serieFolio=" + S + folio + "\n"
                + "COMP|tipo=P|moneda=XXX|subtotal=0|total=0|exportacion=01|lugarExpedicion=64000\n"
                + "REC|claveCliente=MON1|rfc=URE180429TM6|nombre=UNIVERSIDAD ROBOTICA ESPAÑOLA|codigoPostal=65000"
                + "|regimenFiscal=601|usoCfdi=CP01|email=cliente@example.com\n"
                + "CONC|claveProdServ=84111506|claveUnidad=ACT|descripcion=Pago|cantidad=1|valorUnitario=0|importe=0|objetoImp=01\n"
                + "PAGOS\nPTOT|montoTotalPagos=116.00\n"
                + "PAGO|fechaPago=2024-05-20T00:00:00|formaPago=03|moneda=MXN|monto=116.00|numOperacion=OP-7\n"
                + "DOCREL|idDocumento=" + uuid + "|serie=" + S + "|folio=" + FOLIO + "|moneda=MXN|tipoCambio=1|numParcialidad=1"
                + "|impSaldoAnt=116.000000|impPagado=116.00|impSaldoInsoluto=0.00|objetoImp=01\n");
        assertEquals("Timbrado correctamente", fila.getMensaje(), String.join("\n", fila.getRespuesta().getErroresDetallados()));
        // El saldo anterior que propone la ventana sale del total guardado a 6 decimales; el SAT pide los de la moneda.
        assertTrue(Files.readString(new File(cfdi, S + folio + ".xml").toPath()).contains(" ImpSaldoAnt=\"116.00\""));
        Documentos doc = DocumentosDAO.getDocumento(S, folio, ID);
        assertEquals("P", doc.getTipoComprobante());
        // getPagos da los pagos que relacionan a la factura, con lo pagado a ella.
        List<Pagos> pagos = PagosDAO.getPagos(DocumentosDAO.getDocumento(S, FOLIO, ID).getId_Documento());
        assertEquals(1, pagos.size());
        assertEquals(doc.getUUID(), pagos.get(0).getUUID());
        assertEquals(0, new BigDecimal("116.00").compareTo(pagos.get(0).getMonto()));
        assertEquals("OP-7", pagos.get(0).getNumOperacion());
        assertEquals("03", pagos.get(0).getFormaPago());
    }

    @Test
    @Order(3)
    void unTxtQueNoPasaLaValidacionVaAErroresConSuCorreo() throws Exception {
        String folio = String.valueOf(Long.parseLong(FOLIO) + 2);
        // A total of 999.00 no longer equals 100.00 plus 16.00, so validation fails.
        MainTable fila = soltar(S + folio + ".txt", factura(folio).replace("total=116.00", "total=999.00"));
        assertEquals("El TXT no pasó la validación", fila.getMensaje());
        assertFalse(fila.getRespuesta().isExito());
        assertTrue(new File(errores, S + folio + ".txt").exists());
        // A file that fails validation stores no document.
        assertNull(DocumentosDAO.getDocumento(S, folio, ID));
        String cuerpo = GreenMailUtil.getBody(correo("errores@empresa.example", "Error al generar XML"));
        assertTrue(cuerpo.contains(S + folio), cuerpo);
    }

    @Test
    @Order(4)
    void elMismoTxtOtraVezSeRechazaComoProcesado() throws Exception {
        // Dropping the first invoice again must leave its stored UUID untouched.
        MainTable fila = soltar(S + FOLIO + ".txt", factura(FOLIO));
        assertEquals("El documento ha sido timbrado anteriormente", fila.getMensaje());
        assertTrue(new File(errores, S + FOLIO + ".txt").exists());
        assertEquals(uuid, DocumentosDAO.getDocumento(S, FOLIO, ID).getUUID());
    }

    @Test
    @Order(5)
    void unaCancelacionRechazadaEnLaConfirmacionDejaElDocumentoVigente() throws Exception {
        // The dialog watcher starts before the file is dropped, so it can press Cancel as soon as
        // the confirmation shows.
        CompletableFuture<Boolean> respondida = CompletableFuture.supplyAsync(() -> contestar(ButtonType.CANCEL));
        MainTable fila = soltar("C" + S + FOLIO + ".txt",
                "CANC|serieFolio=" + S + FOLIO + "|confirmacion=true|tipo=I|email=cliente@example.com\n");
        assertTrue(respondida.get(), "no apareció la confirmación");
        assertEquals("Comprobante no cancelado", fila.getMensaje());
        assertTrue(DocumentosDAO.getDocumento(S, FOLIO, ID).isEstatus());
        // A refused cancellation stores no acuse.
        assertNull(AcusesDAO.getAcuse(uuid));
        assertTrue(new File(errores, "C" + S + FOLIO + ".txt").exists());
    }

    /** Oprime ese botón del primer diálogo abierto; false si no aparece ninguno en 30 s. */
    static boolean contestar(ButtonType boton) {
        try {
            for (int i = 0; i < 300; i++) {
                // The search runs on the FX thread through a FutureTask, and t.get blocks until it
                // finishes. lookupButton returns null for dialogs without that button, so those
                // are skipped.
                FutureTask<Boolean> t = new FutureTask<>(() -> Window.getWindows().stream().map(Window::getScene)
                        .filter(s -> s != null && s.getRoot() instanceof DialogPane)
                        .map(s -> (Button) ((DialogPane) s.getRoot()).lookupButton(boton)).filter(b -> b != null)
                        .findFirst().map(b -> { b.fire(); return true; }).orElse(false));
                Platform.runLater(t);
                if (t.get()) {
                    return true;
                }
                Thread.sleep(100);
            }
        } catch (Exception e) {
            // Checked exceptions are wrapped, because the caller runs this inside supplyAsync.
            throw new IllegalStateException(e);
        }
        return false;
    }

    @Test
    @Order(6)
    void laCancelacionGuardaElAcuseMarcaElPdfYAvisa() throws Exception {
        File pdf = new File(pdfO, S + FOLIO + ".pdf");
        // The size before cancelling is kept; the cancel stamp changes the PDF, so the size must
        // differ.
        long antes = pdf.length();
        MainTable fila = soltar("C" + S + FOLIO + ".txt",
                "CANC|serieFolio=" + S + FOLIO + "|confirmacion=false|tipo=I|email=cliente@example.com\n");
        assertEquals("Cancelado correctamente", fila.getMensaje(), String.join("\n", fila.getRespuesta().getErroresDetallados()));
        assertTrue(new File(cfdi, "acuse" + S + FOLIO + ".xml").exists());
        assertTrue(AcusesDAO.getAcuse(uuid).getAcuse().contains(uuid));
        assertFalse(DocumentosDAO.getDocumento(S, FOLIO, ID).isEstatus());
        assertNotEquals(antes, pdf.length(), "el PDF original lleva el sello de cancelado");
        try (PDDocument d = PDDocument.load(pdf)) {
            // The stamped first page must carry at least one XObject.
            assertTrue(d.getPage(0).getResources().getXObjectNames().iterator().hasNext());
        }
        assertTrue(new File(procesados, "C" + S + FOLIO + ".txt").exists());
        String cuerpo = GreenMailUtil.getBody(correo("cliente@example.com", "Cancelación de un comprobante."));
        assertTrue(cuerpo.contains(uuid), cuerpo);
    }

    @Test
    @Order(7)
    void otraCancelacionDelMismoDocumentoRecuperaSuAcuse() throws Exception {
        // The acuse stored by the previous test.
        String acuse = AcusesDAO.getAcuse(uuid).getAcuse();
        MainTable fila = soltar("C" + S + FOLIO + ".txt",
                "CANC|serieFolio=" + S + FOLIO + "|confirmacion=false|tipo=I|email=cliente@example.com\n");
        assertEquals("Cancelado correctamente", fila.getMensaje());
        assertTrue(fila.getRespuesta().getErroresDetallados().contains("Acuse recuperado satisfactoriamente, procesando..."));
        // The acuse file rewritten from the recovered acuse must equal the stored one byte for
        // byte.
        assertEquals(acuse, Files.readString(new File(cfdi, "acuse" + S + FOLIO + ".xml").toPath()));
    }

    @Test
    @Order(8)
    void sinLicenciaNoSeIniciaNingunMonitor() throws Exception {
        // Watcher threads are counted before and after, to prove that no new monitor started.
        long antes = hilosWatcher();
        IniciarMonitoresTask t = new IniciarMonitoresTask(ConfiguracionCFDi.getInstance(), properties);
        // call runs on the test thread, against the license stub started in @BeforeAll.
        Respuesta r = t.call();
        assertFalse(r.isExito());
        assertTrue(r.getErrorGeneral().startsWith("No hay licencia vigente para el RFC "), r.getErrorGeneral());
        // The detailed errors hold only the general error.
        assertEquals(List.of(r.getErrorGeneral()), r.getErroresDetallados(), "lo que muestra el diálogo de Play");
        assertEquals(antes, hilosWatcher());

        // Una empresa habilitada sin sucursales habilitadas no consulta licencia ni vigila carpetas.
        ce.getSucursales().get(0).setHabilitarSucursal(false, PUERTO);
        r = new IniciarMonitoresTask(ConfiguracionCFDi.getInstance(), properties).call();
        assertTrue(r.isExito(), r.toString());
        assertEquals(antes, hilosWatcher());

        // Con respuesta exitosa, un dato de la empresa que no pasa sí detiene el inicio.
        ce.setRazonSocial(" ");
        // The name is restored right after the call and before the assertions, so a failing
        // assertion cannot leave it blank.
        r = new IniciarMonitoresTask(ConfiguracionCFDi.getInstance(), properties).call();
        ce.setRazonSocial("ESCUELA KEMPER URGATE");
        assertFalse(r.isExito());
        assertEquals(List.of("Verifique la razón social del emisor."), r.getErroresDetallados());
    }

    static long hilosWatcher() {
        // Only live threads whose names start with DirectoryWatcher are counted.
        return Thread.getAllStackTraces().keySet().stream()
                .filter(h -> h.isAlive() && h.getName().startsWith("DirectoryWatcher ")).count();
    }

    @Test
    @Order(9)
    void sinBaseDeDatosNoSeTimbraPorSiYaEstaba() throws Exception {
        String folio = String.valueOf(Long.parseLong(FOLIO) + 4);
        ConfiguracionCFDi c = ConfiguracionCFDi.getInstance();
        String bd = c.getDatabase();
        // The database name is swapped for a nonexistent one and restored in finally, even if
        // soltar fails.
        c.setDatabase("no_existe");
        MainTable fila;
        try {
            fila = soltar(S + folio + ".txt", factura(folio));
        } finally {
            c.setDatabase(bd);
        }
        assertFalse(fila.getRespuesta().isExito(), fila.getMensaje());
        // With no way to check whether the folio was already stamped, no XML may be written.
        assertFalse(new File(cfdi, S + folio + ".xml").exists(), "timbrado sin saber si ya estaba en la base");
        assertTrue(new File(errores, S + folio + ".txt").exists());
    }

    @Test
    @Order(10)
    void elMonitorQueRechazaUnTxtEnProcesoNoLoSacaDeProceso() throws Exception {
        String folio = String.valueOf(Long.parseLong(FOLIO) + 5);
        // Un segundo monitor de la carpeta recibe el mismo TXT mientras el primero lo procesa.
        DirectoryWatcherCFDi otro = new DirectoryWatcherCFDi(pend.getPath(), List.of(S), properties);
        // A second watcher on the same folder and serie gets the same file.
        otro.start();
        try {
            // The pause gives the second watcher time to start before the file arrives.
            Thread.sleep(500);
            // soltar runs in the background, so the test thread can watch the in-process set
            // meanwhile.
            CompletableFuture<MainTable> fila = CompletableFuture.supplyAsync(() -> {
                try {
                    return soltar(S + folio + ".txt", factura(folio));
                } catch (Exception e) {
                    throw new IllegalStateException(e);
                }
            });
            // Waits up to about 2 seconds, 100 polls at 20 ms, for the folio to enter the
            // in-process set.
            for (int i = 0; i < 100 && !CfdiCorasaApp.enProceso.contains(S + folio); i++) {
                Thread.sleep(20);
            }
            // After 700 ms the second watcher has had time to reject the file. If the folio is
            // still in process, that rejection did not remove it.
            Thread.sleep(700);
            assertTrue(CfdiCorasaApp.enProceso.contains(S + folio), "el monitor que lo rechazó lo sacó de proceso");
            assertEquals("Timbrado correctamente", fila.get().getMensaje());
        } finally {
            otro.detener();
        }
    }

    @Test
    @Order(11)
    void laFilaEsperaAlCorreoQueAunSeEnvia() throws Exception {
        String folio = String.valueOf(Long.parseLong(FOLIO) + 6);
        ConfiguracionSucursalCFDi cs = ce.getSucursales().get(0);
        // The branch's SMTP port is saved and restored in finally.
        int puerto = cs.getPuerto();
        // Un SMTP que tarda un segundo y cuelga sin saludar.
        try (ServerSocket lento = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            CompletableFuture.runAsync(() -> {
                // It accepts one connection, holds it for a second without a greeting, then closes
                // it.
                try (Socket s = lento.accept()) {
                    Thread.sleep(1000);
                } catch (Exception e) {
                }
            });
            cs.setPuerto(lento.getLocalPort());
            MainTable fila = soltar(S + folio + ".txt", factura(folio));
            // The row reports an SMTP error. That shows the row was built only after the mail
            // attempt ended.
            assertTrue(fila.getRespuesta().getErroresDetallados().stream().anyMatch(e -> e.contains("SMTP")),
                    String.join("\n", fila.getRespuesta().getErroresDetallados()));
        } finally {
            cs.setPuerto(puerto);
        }
    }
}
