/*
 * Drives the government invoicing window as the menu opens it. The tests run in a fixed order
 * because they share Sistema/facturagobierno.json: test 2 saves the form, and tests 3 and 4 reopen
 * it, set only company, series-folio and date, and generate again. Two temporary folders are the
 * pending folders of branch series GOB and NTE. Widgets are changed on the FX thread through fx.
 * Buttons that raise a dialog or a window are fired with Platform.runLater, so the test thread can
 * wait for it with esperar and aceptarDialogo. The last test checks the total arithmetic of
 * FacturacionGobiernoProperties with no window.
 */
package com.welrorel.cfdicorasa.herramientas.facturaciongobierno;

import static org.junit.jupiter.api.Assertions.*;

import com.welrorel.cfdicorasa.herramientas.Ventanas;
import com.welrorel.cfdicore.bd.BDTest;
import com.welrorel.cfdicore.bd.CatalogosPrueba;
import com.welrorel.cfdicore.bd.catalogos.*;
import com.welrorel.cfdicore.configuracion.Series;
import com.welrorel.cfdicore.configuracion.cfdi.ConfiguracionCFDi;
import com.welrorel.cfdicore.configuracion.cfdi.ConfiguracionEmpresaCFDi;
import com.welrorel.cfdicore.configuracion.cfdi.ConfiguracionSucursalCFDi;
import com.welrorel.cfdicore.txt.Complementos.ImpuestosLocales.TotalImpuestosLocales;
import com.welrorel.cfdicore.txt.TXT;
import com.welrorel.cfdicore.txt.comprobante.Comprobante;
import com.welrorel.cfdicore.txt.comprobante.Impuestos.Impuestos;

import java.io.File;
import java.math.BigDecimal;
import java.nio.file.Files;
import java.time.LocalDate;
import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

import javafx.application.Platform;
import javafx.fxml.FXMLLoader;
import javafx.scene.Node;
import javafx.scene.Parent;
import javafx.scene.Scene;
import javafx.scene.control.*;
import javafx.stage.Stage;
import javafx.stage.Window;

import org.junit.jupiter.api.*;

/**
 * La ventana Facturación gobierno como la abre el menú: el TXT del formulario en la carpeta de pendientes y el último
 * formulario restaurado de Sistema/facturagobierno.json. Necesita MariaDB (cfdicorasa, corasa/corasa).
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class FacturacionGobiernoTest {

    /**
     * Fresh temporary folders each run, so test 1 can expect no files at all.
     */
    private static File pendientes, pendientesNorte;

    @BeforeAll
    static void antes() throws Exception {
        Ventanas.iniciar();
        pendientes = Files.createTempDirectory("pendientes").toFile();
        pendientesNorte = Files.createTempDirectory("pendientesNorte").toFile();
        // Sin la configuración ni el formulario que hayan dejado otras pruebas en la carpeta de trabajo.
        new File(ConfiguracionCFDi.location).delete();
        new File("Sistema/facturagobierno.json").delete();
        ConfiguracionCFDi c = BDTest.configurar();
        ConfiguracionEmpresaCFDi e = new ConfiguracionEmpresaCFDi(1, "EKU9003173C9", "ESCUELA KEMPER URGATE");
        e.setCp("42501");
        ConfiguracionSucursalCFDi s = new ConfiguracionSucursalCFDi(1, 1, "Matriz", "Matriz");
        s.addSerie(new Series(1, 1, "GOB"));
        // GOB TXT files go to pendientes and NTE files to pendientesNorte.
        s.setTxtPendientes(pendientes.getPath(), "I");
        e.addSucursal(s);
        ConfiguracionSucursalCFDi norte = new ConfiguracionSucursalCFDi(2, 1, "Norte", "Norte");
        norte.addSerie(new Series(2, 2, "NTE"));
        norte.setTxtPendientes(pendientesNorte.getPath(), "I");
        e.addSucursal(norte);
        c.addEmpresa(e);
        c.escribirConfiguracion(ConfiguracionCFDi.location);

        // Catalog rows valid from 2022-01-01; sel and escribir pick these keys, and ISR 001 and
        // IVA 002 feed impuesto().
        LocalDate ini = LocalDate.of(2022, 1, 1);
        CatalogosPrueba.asegurar(new c_FormaPago("03", "Transferencia electrónica de fondos", ini, null));
        CatalogosPrueba.asegurar(new c_MetodoPago("PUE", "Pago en una sola exhibición", ini, null));
        CatalogosPrueba.asegurar(new c_Moneda("MXN", "Peso Mexicano", "2", ini, null));
        CatalogosPrueba.asegurar(new c_UsoCFDI("G03", "Gastos en general.", true, true, ini, null));
        CatalogosPrueba.asegurar(new c_ClaveProdServ("72141100", "Servicios de pavimentación", null, ini, null));
        CatalogosPrueba.asegurar(new c_ClaveUnidad("E48", "Unidad de servicio", null, ini, null));
        CatalogosPrueba.asegurar(new c_Impuesto("001", "ISR", true, false, "Federal"));
        CatalogosPrueba.asegurar(new c_Impuesto("002", "IVA", true, true, "Federal"));
    }

    /**
     * Runs c on the FX thread and waits up to 20 s; a timeout throws TimeoutException, and an
     * exception inside c comes out wrapped in ExecutionException.
     */
    private static <T> T fx(Callable<T> c) throws Exception {
        FutureTask<T> t = new FutureTask<>(c);
        Platform.runLater(t);
        return t.get(20, TimeUnit.SECONDS);
    }

    /** Carga la vista como CfdiCorasaApp.abrirFacturacionGobierno (por stream) y la muestra. */
    private static Parent abrir() throws Exception {
        // Each call opens a new stage that stays open until a test hides it.
        return fx(() -> {
            Parent root = new FXMLLoader().load(
                    FacturacionGobiernoController.class.getResource("/fxml/FacturacionGobierno.fxml").openStream());
            Stage stage = new Stage();
            stage.setScene(new Scene(root));
            stage.show();
            return root;
        });
    }

    @SuppressWarnings("unchecked")
    private static <T extends Node> T n(Parent root, String id) {
        // Looks the node up by CSS id; the cast follows the caller's type, and a missing id gives
        // null.
        return (T) root.lookup("#" + id);
    }

    /** Selecciona en el combo el elemento con esa clave de catálogo. */
    private static void sel(Parent root, String id, String clave) throws Exception {
        // Matches the first variableValues entry of each item against clave; if none matches, the
        // test fails with the key as its message.
        ComboBox<CatalogoSAT> cb = n(root, id);
        for (CatalogoSAT c : cb.getItems()) {
            if (clave.equals(c.variableValues(c).get(0))) {
                cb.getSelectionModel().select(c);
                return;
            }
        }
        fail(clave);
    }

    /** Teclea la clave en un combo con autocompletado y la confirma. */
    private static void escribir(Parent root, String id, String clave) {
        ComboBox<?> cb = n(root, id);
        // commitValue after setting the editor text makes the combo convert the typed key into its
        // value.
        cb.getEditor().setText(clave);
        cb.commitValue();
    }

    /** Espera una ventana mostrada que cumpla la condición (diálogo o ventana de impuestos). */
    private static Window esperar(java.util.function.Predicate<Window> cond) throws Exception {
        // Up to 200 checks 50 ms apart, about 10 s; only windows that are showing count, and each
        // check runs on the FX thread.
        for (int i = 0; i < 200; i++) {
            Window w = fx(() -> Window.getWindows().stream().filter(x -> x.isShowing() && cond.test(x)).findFirst()
                    .orElse(null));
            if (w != null) {
                return w;
            }
            Thread.sleep(50);
        }
        throw new AssertionError("No apareció la ventana esperada.");
    }

    /** Espera el diálogo de mensaje, lo acepta y devuelve su encabezado y contenido. */
    private static String aceptarDialogo() throws Exception {
        // The text is read and OK is fired in the same FX call, so the dialog is still open while
        // it is read.
        Window w = esperar(x -> x.getScene() != null && x.getScene().getRoot().lookup(".dialog-pane") != null);
        return fx(() -> {
            DialogPane dp = (DialogPane) w.getScene().getRoot().lookup(".dialog-pane");
            String texto = dp.getHeaderText() + " | " + dp.getContentText();
            ((Button) dp.lookupButton(ButtonType.OK)).fire();
            return texto;
        });
    }

    /** Agrega un impuesto por la ventana FacturacionGobiernoImpuestos (pestaña 0 federal, 1 local). */
    private static void impuesto(Parent root, int pestaña, String clase, String impuestoONombre, String tasa)
            throws Exception {
        // Queued with runLater because the button opens the "Agregar nuevo impuesto" window, which
        // is awaited by title.
        Platform.runLater(() -> ((Button) n(root, "agregar")).fire());
        Window w = esperar(x -> x instanceof Stage && "Agregar nuevo impuesto".equals(((Stage) x).getTitle()));
        fx(() -> {
            Parent r = w.getScene().getRoot();
            ((TabPane) n(r, "tab")).getSelectionModel().select(pestaña);
            if (pestaña == 0) {
                ((ComboBox<String>) n(r, "federalClase")).setValue(clase);
                sel(r, "federalImpuesto", impuestoONombre);
                ((TextField) n(r, "federalTasa")).setText(tasa);
            } else {
                ((ComboBox<String>) n(r, "localClase")).setValue(clase);
                ((TextField) n(r, "localNombre")).setText(impuestoONombre);
                ((TextField) n(r, "localTasa")).setText(tasa);
            }
            ((Button) n(r, "agregar")).fire();
            // The window closing shows the tax was accepted.
            assertFalse(w.isShowing());
            return null;
        });
    }

    private static String texto(Parent root, String id) throws Exception {
        return fx(() -> n(root, id) instanceof Labeled ? ((Labeled) n(root, id)).getText()
                : ((TextInputControl) n(root, id)).getText());
    }

    @Test
    @Order(1)
    void sinFormaDePagoNiRfcSeRechaza() throws Exception {
        Parent root = abrir();
        // Company, series-folio, date and method are set, but form of payment and RFC are not.
        fx(() -> {
            ((ComboBox<?>) n(root, "empresas")).getSelectionModel().select(0);
            ((TextField) n(root, "serieFolio")).setText("GOB-1");
            ((DatePicker) n(root, "fecha")).setValue(LocalDate.now());
            sel(root, "metodoPago", "PUE");
            return null;
        });
        Platform.runLater(() -> ((Button) n(root, "timbrar")).fire());
        // Form of payment is rejected first; once it is set, RFC is the next rejection.
        assertTrue(aceptarDialogo().contains("El campo forma de pago es obligatoria."));
        fx(() -> { sel(root, "formaPago", "03"); return null; });
        Platform.runLater(() -> ((Button) n(root, "timbrar")).fire());
        assertTrue(aceptarDialogo().contains("El campo rfc receptor es obligatoria."));
        // Neither rejection writes a file, and the window stays open.
        assertEquals(0, pendientes.list().length);
        assertTrue(fx(() -> root.getScene().getWindow().isShowing()));
        fx(() -> { root.getScene().getWindow().hide(); return null; });
    }

    @Test
    @Order(2)
    void generaElTxtYReabreConElUltimoFormulario() throws Exception {
        Parent root = abrir();
        // Full form dated yesterday, with subtotal 1000 and discount 200.
        fx(() -> {
            ((ComboBox<?>) n(root, "empresas")).getSelectionModel().select(0);
            ((TextField) n(root, "serieFolio")).setText("GOB-15");
            ((TextField) n(root, "condicionesPago")).setText("30 días");
            ((DatePicker) n(root, "fecha")).setValue(LocalDate.now().minusDays(1));
            sel(root, "formaPago", "03");
            sel(root, "metodoPago", "PUE");
            sel(root, "moneda", "MXN");
            sel(root, "usoCfdi", "G03");
            ((TextField) n(root, "rfc")).setText("MUN850101AB1");
            ((TextField) n(root, "nombre")).setText("MUNICIPIO DE PRUEBA");
            ((TextField) n(root, "dir1")).setText("Palacio Municipal s/n");
            escribir(root, "claveProducto", "72141100");
            escribir(root, "claveUnidad", "E48");
            ((TextArea) n(root, "descripcion")).setText("Estimación 1 de pavimentación");
            ((TextField) n(root, "descuento")).setText("200.00");
            ((TextField) n(root, "subtotal")).setText("1000.00");
            return null;
        });
        // Rates are given as percentages: IVA 16 transferred, ISR 10 retained, local 0.5 retained,
        // all on base 1000 − 200 = 800, giving 128, 80 and 4.
        impuesto(root, 0, "Trasladado", "002", "16");
        impuesto(root, 0, "Retenido", "001", "10");
        impuesto(root, 1, "Retenido", "5 al millar", "0.5");
        // base 800: +128 IVA -80 ISR -4 local
        assertEquals("Total: $844.00", texto(root, "total"));

        Platform.runLater(() -> ((Button) n(root, "timbrar")).fire());
        String msg = aceptarDialogo();
        assertTrue(msg.startsWith("Archivo generado correctamente."), msg);
        // A successful generation closes the window.
        assertFalse(fx(() -> root.getScene().getWindow().isShowing()));

        // The written TXT must parse without errors before its fields are checked.
        TXT txt = new TXT(new File(pendientes, "GOB-15.txt"), false);
        assertTrue(txt.getRespuesta().isExito(), String.valueOf(txt.getRespuesta().getErroresDetallados()));
        Comprobante c = txt.getComprobante();
        assertEquals("GOB-15", c.getDatosLocales().getSerieFolio());
        assertEquals("MUN850101AB1", c.getReceptor().getRfc());
        assertEquals("03", c.getFormaPago().getC_FormaPago());
        assertEquals("PUE", c.getMetodoPago().getC_MetodoPago());
        assertEquals("30 días", c.getCondicionPago());
        assertEquals(LocalDate.now().minusDays(1), c.getFechaEmision().toLocalDate());
        assertEquals(new BigDecimal("1000.00"), c.getSubtotal());
        assertEquals(new BigDecimal("200.00"), c.getDescuento());
        assertEquals(new BigDecimal("844.00"), c.getTotal());
        Impuestos imp = c.getImpuestos();
        assertEquals(new BigDecimal("128.00"), imp.getTotalImpuestosTrasladados());
        assertEquals(new BigDecimal("80.00"), imp.getTotalImpuestosRetenidos());
        assertEquals("002", imp.getListaTrasladados().get(0).getImpuestoTraslado().getC_Impuesto());
        assertEquals(0, new BigDecimal("0.16").compareTo(imp.getListaTrasladados().get(0).getTasaCuota()));
        assertEquals("001", imp.getListaRetenidos().get(0).getImpuestoRetencion().getC_Impuesto());
        // The concept carries only the two federal taxes on base 800; the local tax goes into the
        // TotalImpuestosLocales complement.
        assertEquals(2, c.getConceptos().get(0).getImpuestosConcepto().size());
        assertEquals(new BigDecimal("800.00"), c.getConceptos().get(0).getImpuestosConcepto().get(0).getBase());
        TotalImpuestosLocales loc = (TotalImpuestosLocales) c.getComplementos().get(0);
        assertEquals(new BigDecimal("4.00"), loc.getTotalImpuestosRetenidos());
        assertEquals("5 al millar", loc.getImpuestosLocales().get(0).getNombreImpuesto());
        assertEquals(new BigDecimal("0.50"), loc.getImpuestosLocales().get(0).getTasaImpuesto());

        // Reopening restores rfc, amounts, combos, the 3 tax rows and the total from the saved
        // JSON.
        assertTrue(new File("Sistema/facturagobierno.json").exists());
        Parent otra = abrir();
        assertEquals("MUN850101AB1", texto(otra, "rfc"));
        assertEquals("1000.00", texto(otra, "subtotal"));
        assertEquals("200.00", texto(otra, "descuento"));
        assertEquals("03", fx(() -> ((ComboBox<c_FormaPago>) n(otra, "formaPago")).getValue().getC_FormaPago()));
        assertEquals("72141100",
                fx(() -> ((ComboBox<c_ClaveProdServ>) n(otra, "claveProducto")).getValue().getC_ClaveProdServ()));
        assertEquals(3, (int) fx(() -> ((TableView<?>) n(otra, "tabla")).getItems().size()));
        assertEquals("Total: $844.00", texto(otra, "total"));

        // quitar el impuesto local recalcula el total
        fx(() -> { ((TableView<?>) n(otra, "tabla")).getSelectionModel().select(2); return null; });
        Platform.runLater(() -> ((Button) n(otra, "eliminar")).fire());
        aceptarDialogo();
        // Removing the local retention of 4 gives 844 + 4 = 848.
        assertEquals("Total: $848.00", texto(otra, "total"));

        fx(() -> { otra.getScene().getWindow().hide(); return null; });
    }

    @Test
    @Order(3)
    void elFormularioRestauradoGeneraElSiguienteFolio() throws Exception {
        Parent otra = abrir(); // empresa, serie-folio y fecha no se guardan en el JSON
        fx(() -> {
            ((ComboBox<?>) n(otra, "empresas")).getSelectionModel().select(0);
            ((TextField) n(otra, "serieFolio")).setText("GOB-16");
            ((DatePicker) n(otra, "fecha")).setValue(LocalDate.now());
            return null;
        });
        // Still 844: the local tax removed in test 2's reopened window is expected to come back
        // from the JSON.
        Platform.runLater(() -> ((Button) n(otra, "timbrar")).fire());
        String msg = aceptarDialogo();
        assertTrue(msg.startsWith("Archivo generado correctamente."), msg);
        Comprobante c = new TXT(new File(pendientes, "GOB-16.txt"), false).getComprobante();
        assertEquals(new BigDecimal("844.00"), c.getTotal());
        assertEquals("72141100", c.getConceptos().get(0).getClaveProdServ().getC_ClaveProdServ());
    }

    @Test
    @Order(4)
    void laSerieDeOtraSucursalVaASusPendientes() throws Exception {
        // Series NTE must land only in pendientesNorte, never in pendientes.
        Parent otra = abrir();
        fx(() -> {
            ((ComboBox<?>) n(otra, "empresas")).getSelectionModel().select(0);
            ((TextField) n(otra, "serieFolio")).setText("NTE-1");
            ((DatePicker) n(otra, "fecha")).setValue(LocalDate.now());
            return null;
        });
        Platform.runLater(() -> ((Button) n(otra, "timbrar")).fire());
        assertTrue(aceptarDialogo().startsWith("Archivo generado correctamente."));
        assertTrue(new File(pendientesNorte, "NTE-1.txt").isFile());
        assertFalse(new File(pendientes, "NTE-1.txt").exists());
    }

    @Test
    @Order(5)
    void losImpuestosYElTotalSiguenAlSubtotalYAlDescuento() {
        // No window: the properties object computes the totals by itself.
        FacturacionGobiernoProperties p = new FacturacionGobiernoProperties();
        TablaImpuestos iva = new TablaImpuestos();
        iva.setTipoImpuesto("Trasladado");
        iva.setTasaCuota(new BigDecimal("16"));
        p.addRegistroProperty(iva); // sin subtotal todavía
        // With a tax but no subtotal, the total text stays empty.
        assertEquals("", p.getStringTotal());
        p.setStringSubtotal("1000.00");
        // 1000 + 16% = 1160.
        assertEquals("Total: $1,160.00", p.getStringTotal());
        // The discount lowers the base to 800, so IVA is 128 and the total 800 + 128 = 928.
        p.setStringDescuento("200.00");
        assertEquals("128.00", iva.getImporte());
        assertEquals("Total: $928.00", p.getStringTotal());
        // With the taxes cleared the discount of 200 remains, so subtotal 2000 gives 1800.
        p.getRegistros().clear();
        p.setStringSubtotal("2000.00");
        assertEquals("Total: $1,800.00", p.getStringTotal());
    }
}
