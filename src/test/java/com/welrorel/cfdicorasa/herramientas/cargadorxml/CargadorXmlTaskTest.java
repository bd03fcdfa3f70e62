/*
 * Checks the XML loader task against a shared MariaDB database, using a random company number and
 * random series letters so each run only sees its own rows. antes writes a configuration with that
 * company, one branch and two series; cfdi40 and cfdi33 build stamped invoices and escribir saves
 * them. cargar runs CargadorXmlTask on the test thread, waits for its queued JavaFX updates and
 * asserts that every row loaded, while contar counts rows belonging to the company. One test
 * covers the window failing to connect and the PAC field; the other loads a folder, a cancellation
 * receipt, repeats both, then tries an unknown receipt and a payroll invoice.
 */
package com.welrorel.cfdicorasa.herramientas.cargadorxml;

import static org.junit.jupiter.api.Assertions.*;

import com.welrorel.cfdicorasa.herramientas.Ventanas;
import com.welrorel.cfdicore.bd.AcusesDAO;
import com.welrorel.cfdicore.bd.BDTest;
import com.welrorel.cfdicore.bd.CFDiBD;
import com.welrorel.cfdicore.bd.CfdiDAO;
import com.welrorel.cfdicore.bd.ClientesDAO;
import com.welrorel.cfdicore.bd.DocumentosDAO;
import com.welrorel.cfdicore.bd.tablas.Clientes;
import com.welrorel.cfdicore.bd.tablas.Documentos;
import com.welrorel.cfdicore.configuracion.Series;
import com.welrorel.cfdicore.configuracion.cfdi.ConfiguracionCFDi;
import com.welrorel.cfdicore.configuracion.cfdi.ConfiguracionEmpresaCFDi;
import com.welrorel.cfdicore.configuracion.cfdi.ConfiguracionSucursalCFDi;
import com.welrorel.cfdicore.objects.Respuesta;

import java.io.File;
import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ThreadLocalRandom;
import java.util.concurrent.atomic.AtomicBoolean;

import javafx.application.Platform;
import javafx.collections.ListChangeListener;
import javafx.fxml.FXMLLoader;
import javafx.scene.Scene;
import javafx.scene.control.Button;
import javafx.scene.control.RadioButton;
import javafx.scene.control.TextField;
import javafx.stage.Stage;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.sql2o.Connection;

/**
 * Carga de una carpeta con un CFDI 4.0 y un 3.3 timbrados y de un acuse de cancelación a MariaDB (cfdicorasa en
 * 127.0.0.1:3306, corasa/corasa) con CargadorXmlTask. Necesita pantalla (xvfb-run -a): la tarea avisa su avance con
 * Platform.runLater.
 */
class CargadorXmlTaskTest {

    /**
     * The same value is the company RFC in the configuration, the issuer in every invoice and
     * RfcEmisor in the receipt, so the documents match the configured company.
     */
    static final String RFC = "EKU9003173C9";
    /** Solo letras: la serie local es la parte inicial de letras de FolioLocal. */
    static final String ID = ThreadLocalRandom.current().ints(6, 'A', 'Z' + 1)
            .collect(StringBuilder::new, StringBuilder::appendCodePoint, StringBuilder::append).toString();
    /**
     * The branch takes EMPRESA + 1, at most 1,000,000; contar filters on this number, so rows left
     * by earlier runs do not change the counts.
     */
    static final int EMPRESA = ThreadLocalRandom.current().nextInt(1000, 1_000_000);
    /**
     * With FolioLocal "EQWERTY-27" the loader takes EQWERTY as the series and 27 as the folio,
     * which is how d40 is found by SERIE40 and "27".
     */
    static final String SERIE40 = "E" + ID, SERIE33 = "L" + ID;

    @TempDir
    static File dir;

    /**
     * The company, its branch and both series are written to ConfiguracionCFDi.location before any
     * test loads documents for EMPRESA.
     */
    @BeforeAll
    static void antes() throws Exception {
        Ventanas.iniciar();
        ConfiguracionCFDi c = BDTest.configurar();
        ConfiguracionEmpresaCFDi e = new ConfiguracionEmpresaCFDi(EMPRESA, RFC, "ESCUELA KEMPER URGATE");
        ConfiguracionSucursalCFDi s = new ConfiguracionSucursalCFDi(EMPRESA + 1, EMPRESA, "Matriz", "");
        s.addSerie(new Series(1, EMPRESA + 1, SERIE40));
        s.addSerie(new Series(2, EMPRESA + 1, SERIE33));
        e.addSucursal(s);
        c.addEmpresa(e);
        c.escribirConfiguracion(ConfiguracionCFDi.location);
    }

    /**
     * Stamped 4.0 invoice: Total 1160.00 and transferred taxes 160.00, with uuid in the stamp. Its
     * Addenda carries FolioLocal SERIE40-27 and claveCliente C+ID, while its own Serie is A; the
     * test expects the local series and folio from the labels but Serie A kept on the document.
     */
    static String cfdi40(String uuid) {
        return "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<cfdi:Comprobante xmlns:cfdi=\"http://www.sat.gob.mx/cfd/4\""
                + " xmlns:tfd=\"http://www.sat.gob.mx/TimbreFiscalDigital\" Version=\"4.0\" Serie=\"A\" Folio=\"15\""
                + " Fecha=\"2024-03-01T10:00:00\" FormaPago=\"03\" SubTotal=\"1000.00\" Moneda=\"MXN\" Total=\"1160.00\""
                + " TipoDeComprobante=\"I\" Exportacion=\"01\" MetodoPago=\"PUE\" LugarExpedicion=\"64000\">"
                + "<cfdi:Emisor Rfc=\"" + RFC + "\" Nombre=\"ESCUELA KEMPER URGATE\" RegimenFiscal=\"601\"/>"
                + "<cfdi:Receptor Rfc=\"URE180429TM6\" Nombre=\"UNIVERSIDAD ROBOTICA ESPAÑOLA\" DomicilioFiscalReceptor=\"65000\""
                + " RegimenFiscalReceptor=\"601\" UsoCFDI=\"G03\"/>"
                + "<cfdi:Conceptos><cfdi:Concepto ClaveProdServ=\"01010101\" Cantidad=\"1\" ClaveUnidad=\"H87\" Descripcion=\"X\""
                + " ValorUnitario=\"1000.00\" Importe=\"1000.00\" ObjetoImp=\"02\"/></cfdi:Conceptos>"
                + "<cfdi:Impuestos TotalImpuestosTrasladados=\"160.00\"><cfdi:Traslados><cfdi:Traslado Base=\"1000.00\""
                + " Impuesto=\"002\" TipoFactor=\"Tasa\" TasaOCuota=\"0.160000\" Importe=\"160.00\"/></cfdi:Traslados></cfdi:Impuestos>"
                + "<cfdi:Complemento><tfd:TimbreFiscalDigital Version=\"1.1\" UUID=\"" + uuid + "\" FechaTimbrado=\"2024-03-01T10:00:05\""
                + " RfcProvCertif=\"SPR190613I52\" SelloCFD=\"abc\" NoCertificadoSAT=\"30001000000500003456\" SelloSAT=\"def\"/>"
                + "</cfdi:Complemento><cfdi:Addenda><EtiquetasPersonalizadas>"
                + "<Etiquetas nombre=\"FolioLocal\" valor=\"" + SERIE40 + "-27\"/><Etiquetas nombre=\"claveCliente\" valor=\"C" + ID + "\"/>"
                + "</EtiquetasPersonalizadas></cfdi:Addenda></cfdi:Comprobante>";
    }

    /**
     * Stamped 3.3 invoice with no Addenda, so the test expects SERIE33 from the properties as
     * series, the invoice's Folio 8 as folio, and the receptor RFC as client key.
     */
    static String cfdi33(String uuid) {
        return "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<cfdi:Comprobante xmlns:cfdi=\"http://www.sat.gob.mx/cfd/3\""
                + " xmlns:tfd=\"http://www.sat.gob.mx/TimbreFiscalDigital\" Version=\"3.3\" Serie=\"B\" Folio=\"8\""
                + " Fecha=\"2021-05-02T09:00:00\" FormaPago=\"99\" SubTotal=\"500.00\" Moneda=\"MXN\" Total=\"580.00\""
                + " TipoDeComprobante=\"I\" MetodoPago=\"PPD\" LugarExpedicion=\"64000\">"
                + "<cfdi:Emisor Rfc=\"" + RFC + "\" Nombre=\"ESCUELA KEMPER URGATE\" RegimenFiscal=\"601\"/>"
                + "<cfdi:Receptor Rfc=\"XAXX010101000\" Nombre=\"PUBLICO\" UsoCFDI=\"G03\"/>"
                + "<cfdi:Conceptos><cfdi:Concepto ClaveProdServ=\"01010101\" Cantidad=\"1\" ClaveUnidad=\"H87\" Descripcion=\"Y\""
                + " ValorUnitario=\"500.00\" Importe=\"500.00\"/></cfdi:Conceptos>"
                + "<cfdi:Impuestos TotalImpuestosTrasladados=\"80.00\"/>"
                + "<cfdi:Complemento><tfd:TimbreFiscalDigital Version=\"1.1\" UUID=\"" + uuid + "\" FechaTimbrado=\"2021-05-02T09:00:04\""
                + " RfcProvCertif=\"SPR190613I52\" SelloCFD=\"abc\" NoCertificadoSAT=\"30001000000500003456\" SelloSAT=\"def\"/>"
                + "</cfdi:Complemento></cfdi:Comprobante>";
    }

    static File escribir(File carpeta, String nombre, String texto) throws Exception {
        // Creates the folder if it is missing; the result is ignored, since it is also false when
        // the folder already exists.
        carpeta.mkdirs();
        File f = new File(carpeta, nombre);
        // Written as UTF-8 bytes to match the encoding declared in the prolog, so the Ñ in the
        // receptor name reads back the same.
        Files.write(f.toPath(), texto.getBytes(StandardCharsets.UTF_8));
        return f;
    }

    /** Corre la tarea como lo hace el botón Cargar XMLs, con el PAC "fel" y la serie local SERIE33. */
    static CargadorXmlProperties cargar(File ruta, boolean individual, int filas) throws Exception {
        // Sets the same properties the window would bind before starting the task.
        CargadorXmlProperties p = new CargadorXmlProperties();
        p.stringRutaXmlProperty().set(ruta.getAbsolutePath());
        p.booleanIndividualProperty().set(individual);
        p.stringPacProperty().set("fel");
        p.stringSerieLocalProperty().set(SERIE33);
        AtomicBoolean fueraDeFx = new AtomicBoolean();
        // The listener is added before the task exists so every change is seen. compareAndSet only
        // moves false to true, so one change off the JavaFX thread keeps the flag true, while
        // changes on that thread try false to false and leave it alone.
        p.getTabla().addListener((ListChangeListener<TablaCargadorXml>) c -> fueraDeFx.compareAndSet(false, !Platform.isFxApplicationThread()));
        CargadorXmlTask t = new CargadorXmlTask(p);
        // run executes the task on the test thread, so get returns its result at once or throws
        // ExecutionException if call failed.
        t.run();
        Respuesta r = t.get();
        // The task posts table and progress updates with runLater; this empty job runs after them,
        // so the table is complete before it is checked.
        Ventanas.enFx(() -> null);
        assertFalse(fueraDeFx.get(), "la tabla de la ventana se cambió fuera del hilo de JavaFX");
        assertEquals(filas, p.getTabla().size());
        // The failure message names the document and its detailed errors, so a failed row says
        // why.
        p.getTabla().forEach(f -> assertEquals("Cargado correctamente.", f.mensajeProperty().get(),
                f.documentoProperty().get() + ": " + f.respuestaProperty().get().getErroresDetallados()));
        assertTrue(r.isExito(), String.valueOf(r.getErroresDetallados()));
        assertEquals("Todos los documentos se cargaron de manera correcta.", r.getErrorGeneral());
        return p;
    }

    static long contar(String tabla) {
        try (Connection con = CFDiBD.getInstance().getConnection()) {
            // Clientes and Documentos carry Id_Empresa; the other tables are reached through their
            // document, so for example contar("Acuses") counts receipts whose document belongs to
            // EMPRESA.
            String donde = tabla.equals("Clientes") || tabla.equals("Documentos") ? " t WHERE t.Id_Empresa = :e"
                    : " t JOIN Documentos d ON d.Id_Documento = t.Id_Documento WHERE d.Id_Empresa = :e";
            return con.createQuery("SELECT COUNT(*) FROM " + tabla + donde).addParameter("e", EMPRESA)
                    .executeScalar(Long.class);
        } catch (Exception e) {
            // Wrapped unchecked so contar can be called inline in assertions.
            throw new RuntimeException(e);
        }
    }

    @Test
    void laVentanaSeCierraSinBaseDeDatosYSoloOtroPacHabilitaSuCampo() throws Exception {
        // The wrong password is set on the configuration BDTest.configurar returns, so opening the
        // window fails to connect.
        BDTest.configurar().setPass("equivocada");
        try {
            // The stage is built on the JavaFX thread; loading and showing are queued without
            // waiting, so this thread stays free to find and close the error dialog.
            Stage st = Ventanas.enFx(Stage::new);
            Platform.runLater(() -> {
                try {
                    st.setScene(new Scene(new FXMLLoader().load(CargadorXmlController.class.getResource("/fxml/CargadorXml.fxml").openStream())));
                    st.show();
                } catch (Exception e) {
                    throw new RuntimeException(e);
                }
            });
            String aviso = Ventanas.dialogo();
            assertTrue(aviso.startsWith("Ocurrió un error al conectarse con la base de datos."), aviso);
            // After OK the window closes; up to 100 polls of 50 ms, about 5 seconds.
            for (int i = 0; i < 100 && Ventanas.enFx(st::isShowing); i++) {
                Thread.sleep(50);
            }
            assertFalse(Ventanas.enFx(st::isShowing));
        } finally {
            // Runs even if an assertion fails, so the second half and the other test do not keep
            // the wrong password.
            BDTest.configurar();
        }

        // Con la base de datos: tras cargar una carpeta vacía con el PAC FEL, el campo de otro PAC sigue apagado.
        Map<String, Object> ns = Ventanas.abrir("/fxml/CargadorXml.fxml").getNamespace();
        File vacia = new File(dir, "vacia");
        vacia.mkdirs();
        // Selecting FEL first means the load runs with that PAC; an empty folder must still report
        // success.
        Platform.runLater(() -> {
            ((RadioButton) ns.get("fel")).setSelected(true);
            ((TextField) ns.get("rutaXml")).setText(vacia.getPath());
            ((Button) ns.get("cargarXmls")).fire();
        });
        assertTrue(Ventanas.dialogo().startsWith("Todos los documentos se cargaron de manera correcta."));
        // With FEL chosen the field for another PAC stays disabled.
        assertTrue(Ventanas.enFx(((TextField) ns.get("otroPacTxt"))::isDisabled));
    }

    @Test
    void cargaCarpetaYAcuseYRecargaActualizaSinDuplicar() throws Exception {
        // Fresh uppercase UUIDs each run, so documents never collide with earlier runs.
        String u40 = UUID.randomUUID().toString().toUpperCase(), u33 = UUID.randomUUID().toString().toUpperCase();
        File carpeta = new File(dir, "xmls");
        escribir(carpeta, "A15.xml", cfdi40(u40));
        escribir(carpeta, "B8.xml", cfdi33(u33));
        escribir(carpeta, "notas.txt", "no es xml");
        // The receipt is written outside carpeta, so loading the folder does not pick it up; it
        // names u40 so it cancels the 4.0 invoice.
        File acuse = escribir(dir, "acuseA15.xml", "<?xml version=\"1.0\" encoding=\"utf-8\"?><Acuse xmlns=\"http://cancelacfd.sat.gob.mx\""
                + " Fecha=\"2024-03-02T09:00:00\" RfcEmisor=\"" + RFC + "\"><Folios><UUID>" + u40 + "</UUID>"
                + "<EstatusUUID>201</EstatusUUID></Folios></Acuse>");

        // La barra y el contador de la carpeta cuentan sólo los XML.
        CargadorXmlProperties p0 = cargar(carpeta, false, 2);
        // notas.txt adds no row, so two rows and a full bar.
        assertEquals(1.0, p0.doubleProgressBarProperty().get());
        assertTrue(p0.stringInfoLabelProperty().get().startsWith("2 de 2 - "), p0.stringInfoLabelProperty().get());

        // 4.0: serie/folio local y clave del cliente de las etiquetas.
        Clientes c40 = ClientesDAO.getClienteClave("C" + ID, EMPRESA);
        assertEquals("URE180429TM6", c40.getRfc());
        assertEquals("UNIVERSIDAD ROBOTICA ESPAÑOLA", c40.getRazonSocial());
        Documentos d40 = DocumentosDAO.getDocumento(u40);
        // Looking up by UUID and by local series and folio must give the same document.
        assertEquals(d40, DocumentosDAO.getDocumento(SERIE40, "27", EMPRESA));
        assertEquals(c40.getId_Cliente(), d40.getId_Cliente());
        assertTrue(d40.isEstatus());
        assertEquals("A", d40.getSerie());
        assertEquals("I", d40.getTipoComprobante());
        assertEquals("PUE", d40.getMetodoPago());
        assertEquals("03", d40.getFormaPago());
        assertEquals("fel", d40.getPAC());
        // compareTo ignores scale, so 1160 equals a stored 1160.00 where equals would not.
        assertEquals(0, new BigDecimal("1160").compareTo(d40.getTotal()));
        assertEquals(0, new BigDecimal("160").compareTo(d40.getTotalTrasladados()));
        // The stored XML must be the invoice itself, shown by its UUID.
        assertTrue(CfdiDAO.getCFDi(u40).getCFDi().contains(u40));

        // 3.3 sin etiquetas: serie local de la pantalla con el folio del CFDI, clave = RFC del receptor.
        Documentos d33 = DocumentosDAO.getDocumento(SERIE33, "8", EMPRESA);
        assertEquals(u33, d33.getUUID());
        assertEquals("PPD", d33.getMetodoPago());
        assertEquals("99", d33.getFormaPago());
        assertEquals(ClientesDAO.getClienteClave("XAXX010101000", EMPRESA).getId_Cliente(), d33.getId_Cliente());
        assertEquals(d33.getId_Documento(), CfdiDAO.getCFDi(u33).getId_Documento());
        assertEquals(2, contar("Clientes"));
        assertEquals(2, contar("Documentos"));
        assertEquals(2, contar("CFDi"));

        // Un archivo individual: el acuse guarda su XML y deja cancelado al documento.
        assertNull(AcusesDAO.getAcuse(u40));
        // individual = true loads just the file at the path, giving one row.
        cargar(acuse, true, 1);
        assertEquals(d40.getId_Documento(), AcusesDAO.getAcuse(u40).getId_Documento());
        assertTrue(AcusesDAO.getAcuse(u40).getAcuse().contains(u40));
        // After the receipt the 4.0 invoice is cancelled while the 3.3 stays active.
        assertFalse(DocumentosDAO.getDocumento(u40).isEstatus());
        assertTrue(DocumentosDAO.getDocumento(u33).isEstatus());

        // Cargar otra vez actualiza las mismas filas.
        cargar(carpeta, false, 2);
        cargar(acuse, true, 1);
        assertEquals(d40.getId_Documento(), DocumentosDAO.getDocumento(u40).getId_Documento());
        assertEquals(d33.getId_Documento(), DocumentosDAO.getDocumento(u33).getId_Documento());
        assertEquals(2, contar("Clientes"));
        assertEquals(2, contar("Documentos"));
        assertEquals(2, contar("CFDi"));
        assertEquals(1, contar("Acuses"));
        assertFalse(DocumentosDAO.getDocumento(u40).isEstatus());

        // Un acuse cuyo UUID no está en la BD queda como error en su fila y en el resultado.
        String otro = UUID.randomUUID().toString().toUpperCase();
        // Run without cargar, since that helper asserts success and this load must fail.
        CargadorXmlProperties p = new CargadorXmlProperties();
        p.stringRutaXmlProperty().set(escribir(dir, "acuseOtro.xml", Files.readString(acuse.toPath()).replace(u40, otro)).getPath());
        p.booleanIndividualProperty().set(true);
        p.stringPacProperty().set("fel");
        CargadorXmlTask t = new CargadorXmlTask(p);
        t.run();
        assertFalse(t.get().isExito());
        // Waits for the queued row updates before reading the table.
        Ventanas.enFx(() -> null);
        assertEquals("Error al cargar.", p.getTabla().get(0).mensajeProperty().get());
        assertTrue(p.getTabla().get(0).respuestaProperty().get().getErroresDetallados()
                .contains("No se encuentra un documento con el UUID: " + otro + " en la BD."));
        // A failed receipt stores nothing.
        assertNull(AcusesDAO.getAcuse(otro));

        // Una nómina 1.2 cuyo receptor no trae el atributo opcional Sindicalizado.
        String uN = UUID.randomUUID().toString().toUpperCase();
        // FolioLocal becomes SERIE40-28 so this payroll invoice does not reuse folio 27 of d40;
        // the payroll complement goes inside Complemento ahead of the stamp, and its receptor
        // omits Sindicalizado.
        cargar(escribir(dir, "N1.xml", cfdi40(uN).replace(SERIE40 + "-27", SERIE40 + "-28").replace("<cfdi:Complemento>",
                "<cfdi:Complemento><nomina12:Nomina xmlns:nomina12=\"http://www.sat.gob.mx/nomina12\" Version=\"1.2\" TipoNomina=\"O\""
                + " FechaPago=\"2024-03-01\" FechaInicialPago=\"2024-02-16\" FechaFinalPago=\"2024-02-29\" NumDiasPagados=\"15\""
                + " TotalPercepciones=\"1000.00\"><nomina12:Receptor Curp=\"XEXX010101HNEXXXA4\" TipoContrato=\"01\" TipoRegimen=\"02\""
                + " NumEmpleado=\"7\" PeriodicidadPago=\"04\" ClaveEntFed=\"NLE\"/></nomina12:Nomina>")), true, 1);
        assertEquals(1, contar("Nominas"));
    }
}
