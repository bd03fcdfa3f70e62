/*
 * Tests reprocessing of TXT files that failed validation. @BeforeAll adds one company to the
 * shared configuration, with a branch for serie A and errors and pending folders for document type
 * I. txtFallido makes a failing file by writing the sample invoice with a new folio and without
 * the receiver's postal code and regime. esperar polls asynchronous results from the watcher and
 * the window. Tests cover the table row built from a file, the folder watcher, the window's
 * reprocess button, and the TXT viewer's recalculation and correction. The viewer tests need the
 * catalog database.
 */
package com.welrorel.cfdicorasa.herramientas.reprocesarerrores;

import static com.welrorel.cfdicorasa.herramientas.Ventanas.enFx;
import static org.junit.jupiter.api.Assertions.*;

import com.welrorel.cfdicorasa.herramientas.Ventanas;
import com.welrorel.cfdicorasa.herramientas.reprocesarerrores.visortxt.VisorTXTController;
import com.welrorel.cfdicorasa.herramientas.reprocesarerrores.visortxt.VisorTxtConceptos;
import com.welrorel.cfdicore.bd.BDTest;
import com.welrorel.cfdicore.bd.CFDiBD;
import com.welrorel.cfdicore.bd.CatalogosPrueba;
import com.welrorel.cfdicore.bd.catalogos.c_FormaPago;
import com.welrorel.cfdicore.bd.catalogos.c_MetodoPago;
import com.welrorel.cfdicore.bd.catalogos.c_RegimenFiscal;
import com.welrorel.cfdicore.bd.catalogos.c_UsoCFDI;
import com.welrorel.cfdicore.configuracion.Series;
import com.welrorel.cfdicore.configuracion.cfdi.ConfiguracionCFDi;
import com.welrorel.cfdicore.configuracion.cfdi.ConfiguracionEmpresaCFDi;
import com.welrorel.cfdicore.configuracion.cfdi.ConfiguracionSucursalCFDi;
import com.welrorel.cfdicore.txt.TXT;
import com.welrorel.cfdicore.txt.comprobante.Receptor;

import java.io.File;
import java.io.IOException;
import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.LocalDate;
import java.util.Map;
import java.util.function.BooleanSupplier;

import javafx.application.Platform;
import javafx.beans.property.SimpleObjectProperty;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.event.Event;
import javafx.fxml.FXMLLoader;
import javafx.scene.Parent;
import javafx.scene.Scene;
import javafx.scene.control.Button;
import javafx.scene.control.ComboBox;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TablePosition;
import javafx.scene.control.TableView;
import javafx.scene.control.TextField;
import javafx.stage.Stage;

import org.junit.jupiter.api.Assumptions;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;
import org.junit.jupiter.api.io.TempDir;

/**
 * Reprocesar errores: un TXT que falló (sin código postal ni régimen del receptor) se lista con sus datos, también
 * a través del watcher de la carpeta de errores, y el visor de TXT guarda las correcciones y lo manda a pendientes.
 * El visor usa los catálogos de MariaDB (cfdicorasa en 127.0.0.1, corasa/corasa); sin ella esa prueba se omite.
 * Por nombre, para que la ventana (cuyo watcher vigila la carpeta de errores hasta cerrarla) se abra después del visor.
 */
@TestMethodOrder(MethodOrderer.MethodName.class)
class ReprocesarErroresTest {

    /**
     * A static temp directory is shared by every test in the class, so files left in it carry over
     * between tests.
     */
    @TempDir
    static Path dir;
    static File errores, pendientes;

    @BeforeAll
    static void antes() throws Exception {
        Ventanas.iniciar();
        errores = dir.resolve("errores").toFile();
        // Only the errors folder is created here; the reprocess tests check that files arrive in
        // the pending folder.
        pendientes = dir.resolve("pendientes").toFile();
        errores.mkdirs();
        // The company joins the configuration returned by BDTest, so files whose serie-folio
        // starts with A resolve to this branch.
        ConfiguracionCFDi c = BDTest.configurar();
        ConfiguracionEmpresaCFDi ce = new ConfiguracionEmpresaCFDi(1, "EKU9003173C9", "EMPRESA DE PRUEBA");
        ConfiguracionSucursalCFDi cs = new ConfiguracionSucursalCFDi(1, 1, "Matriz", "Matriz");
        cs.addSerie(new Series(1, 1, "A"));
        cs.setTxtErrores(errores.getPath(), "I");
        cs.setTxtPendientes(pendientes.getPath(), "I");
        ce.addSucursal(cs);
        c.getEmpresas().add(ce);
    }

    /** Escribe en la carpeta dada la factura de ejemplo con otro folio y sin código postal ni régimen del receptor. */
    static File txtFallido(File carpeta, String folio) throws Exception {
        TXT txt = new TXT(new File(ReprocesarErroresTest.class.getResource("/txt/factura.txt").toURI()), false);
        txt.getComprobante().getDatosLocales().setSerieFolio(folio);
        Receptor rec = txt.getComprobante().getReceptor();
        rec.setCodigoPostal(null);
        rec.setRegimenFiscal(null);
        // The file is named after the folio, for example A15.txt.
        File f = new File(carpeta, folio + ".txt");
        txt.escribirTXT(f.getPath());
        return f;
    }

    static void esperar(BooleanSupplier cond) throws InterruptedException {
        // The condition is polled up to 100 times at 50 ms, about 5 seconds. It is checked once
        // more after the loop, so success on the last try still passes.
        for (int i = 0; i < 100 && !cond.getAsBoolean(); i++) {
            Thread.sleep(50);
        }
        assertTrue(cond.getAsBoolean(), "la condición no se cumplió en 5 s");
    }

    @Test
    void unTxtFallidoSeListaConSusDatos() throws Exception {
        // The file is written to the temp root, outside the folders configured on the branch.
        File f = txtFallido(dir.toFile(), "A15");
        assertFalse(new TXT(f, false).validar().isExito(), "el TXT sin código postal debe fallar");

        TablaReprocesarErrores t = new TablaReprocesarErrores(f);
        assertEquals("A15", t.getFolio());
        // The date, client and total come from the sample invoice, which the failed copy keeps.
        assertEquals("2024-05-10 10:15:30", t.fechaProperty().get());
        assertEquals("ESCUELA KEMPER URGATE", t.clienteProperty().get());
        assertEquals(new BigDecimal("278.40"), t.totalProperty().get());
        assertEquals("I", t.getClaveComprobante());
        assertEquals("I", t.getTipoDocumento());
        assertEquals(f.getAbsolutePath(), t.getFile());
        assertEquals(t.getFile(), t.fileProperty().get());

        // Mal formado: la serie-folio sale del registro DL aunque no se arme el comprobante.
        File roto = dir.resolve("B7.txt").toFile();
        // The DL record carries the serie-folio. The COMP total is not a number, and XYZ is an
        // unknown record type.
        Files.writeString(roto.toPath(), "DL|serieFolio=B7\nCOMP|tipo=I|total=abc\nXYZ|a=1\n", StandardCharsets.UTF_8);
        TablaReprocesarErrores tr = new TablaReprocesarErrores(roto);
        assertEquals("B7", tr.getFolio());
        // An unparseable total leaves the property null instead of failing the row.
        assertNull(tr.totalProperty().get());

        // Sin serie-folio no se sabe a qué sucursal pertenece.
        File sinFolio = dir.resolve("nada.txt").toFile();
        Files.writeString(sinFolio.toPath(), "hola\n", StandardCharsets.UTF_8);
        // Without a serie-folio the constructor throws IOException.
        assertThrows(IOException.class, () -> new TablaReprocesarErrores(sinFolio));
    }

    @Test
    void elWatcherListaLosErroresDeSeriesConfiguradasYLosQuita() throws Exception {
        // A separate folder keeps this watcher apart from the errors folder that the window test
        // watches.
        File carpeta = dir.resolve("vigilada").toFile();
        carpeta.mkdirs();
        File a20 = txtFallido(carpeta, "A20");
        txtFallido(carpeta, "Z20"); // serie sin sucursal: no se lista
        // A non-TXT file and the Z20 file sit beside A20. The wait for exactly one row shows that
        // only A20 is listed.
        Files.writeString(new File(carpeta, "nota.log").toPath(), "x", StandardCharsets.UTF_8);
        ObservableList<TablaReprocesarErrores> filas = FXCollections.observableArrayList();
        // The watcher adds and removes rows in this list through the property wrapping it.
        ReprocesarErroresWatcher w = new ReprocesarErroresWatcher(carpeta.getPath(), new SimpleObjectProperty<>(filas));
        w.start();
        try {
            esperar(() -> filas.size() == 1);
            assertEquals("A20", filas.get(0).getFolio());
            assertEquals(new BigDecimal("278.40"), filas.get(0).totalProperty().get());

            // Llega otro (como lo deja el timbrado: movido a la carpeta) y se va el primero.
            File a21 = txtFallido(dir.toFile(), "A21");
            // The file is built outside the folder and moved in, so the watcher sees it complete.
            Files.move(a21.toPath(), new File(carpeta, "A21.txt").toPath());
            esperar(() -> filas.stream().anyMatch(r -> r.getFolio().equals("A21")));
            // Deleting A20 must drop its row. The final wait needs exactly one row, A21.
            assertTrue(a20.delete());
            esperar(() -> filas.size() == 1 && filas.get(0).getFolio().equals("A21"));
        } finally {
            // The watcher stops even when an assertion fails.
            w.detener();
        }
    }

    @Test
    @SuppressWarnings("unchecked")
    void laVentanaListaLosErroresYReprocesaAPendientes() throws Exception {
        File f = txtFallido(errores, "A16");
        // The window is built on the FX thread, and its namespace is returned so controls can be
        // read by fx:id.
        Map<String, Object> ns = enFx(() -> {
            FXMLLoader loader = new FXMLLoader();
            Parent root = loader.load(ReprocesarErroresController.class.getResource("/fxml/ReprocesarErrores.fxml").openStream());
            // The stage gets a scene but is not shown yet; it is shown and hidden at the end to
            // close it.
            new Stage().setScene(new Scene(root));
            return loader.getNamespace();
        });
        // The folder combo starts on the branch's errors folder, with a trailing separator.
        assertEquals(errores.getPath() + File.separator, ((ComboBox<String>) ns.get("Ruta")).getValue());
        TableView<TablaReprocesarErrores> tabla = (TableView<TablaReprocesarErrores>) ns.get("tabla");
        // The watcher fills the table asynchronously, so the row is awaited.
        esperar(() -> tabla.getItems().stream().anyMatch(r -> r.getFolio().equals("A16")));

        enFx(() -> {
            // The row is selected and the button fired in one FX call, so the selection is in
            // place when reprocess runs.
            tabla.getSelectionModel().select(tabla.getItems().stream()
                    .filter(r -> r.getFolio().equals("A16")).findFirst().orElseThrow());
            ((Button) ns.get("reprocesar")).fire();
            return null;
        });
        // enFx has returned, so the move to pending is checked right away. Removal of the row is
        // still asynchronous and is polled.
        assertFalse(f.exists());
        assertTrue(new File(pendientes, "A16.txt").exists());
        esperar(() -> tabla.getItems().stream().noneMatch(r -> r.getFolio().equals("A16")));

        // Al cerrar la ventana su watcher termina.
        enFx(() -> {
            Stage st = (Stage) tabla.getScene().getWindow();
            // JavaFX fires the hidden event only for a window that is showing, so the stage is
            // shown before it is hidden.
            st.show();
            st.hide();
            return null;
        });
        // Watcher threads are named DirectoryWatcher followed by the path, so this waits until
        // none for the errors folder remains.
        esperar(() -> Thread.getAllStackTraces().keySet().stream().noneMatch(t -> t.getName().startsWith("DirectoryWatcher " + errores.getPath())));
    }

    /**
     * Any exception from opening the database counts as no database.
     */
    static boolean hayBaseDeDatos() {
        try {
            CFDiBD.getInstance();
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    @Test
    void elVisorRecalculaUnTxtSinSubtotalNiTasas() throws Exception {
        // A false assumption marks the test skipped, not failed.
        Assumptions.assumeTrue(hayBaseDeDatos(), "MariaDB no disponible");
        File f = new File(errores, "A17.txt");
        // The copy changes folio A15 to A17 and drops the subtotal field. It also drops tasaCuota
        // from the two rate lines, one identified by its importe and one by its base.
        Files.writeString(f.toPath(), Files.readString(Path.of(ReprocesarErroresTest.class.getResource("/txt/factura.txt").toURI()))
                .replace("A15", "A17").replace("subtotal=250.00|", "").replace("Tasa|tasaCuota=0.160000|importe=14.40", "Tasa|importe=14.40")
                .replace("Tasa|tasaCuota=0.160000|base=240.00", "Tasa|base=240.00"), StandardCharsets.UTF_8);
        // The row is built straight from the file, not through a watcher.
        TablaReprocesarErrores fila = new TablaReprocesarErrores(f);
        Button recalcular = enFx(() -> {
            FXMLLoader loader = new FXMLLoader();
            Parent root = loader.load(VisorTXTController.class.getResource("/fxml/VisorTXT.fxml").openStream());
            ((VisorTXTController) loader.getController()).cargarInformacion(fila);
            new Stage().setScene(new Scene(root));
            return (Button) loader.getNamespace().get("recalcular");
        });
        // The click is fired with runLater rather than enFx, so the test thread can read the
        // dialogs it raises in order.
        Platform.runLater(recalcular::fire);
        String confirmacion = Ventanas.dialogo();
        // The recalculated total must come back to the invoice's original 278.40.
        assertTrue(confirmacion.contains("Total Recalculado: $278.40"), confirmacion);
        // A second dialog reports remaining validation problems, and the file stays in the errors
        // folder.
        assertTrue(Ventanas.dialogo().startsWith("El archivo aún mantiene problemas de validación."));
        assertTrue(f.exists());
    }

    @Test
    @SuppressWarnings("unchecked")
    void elVisorGuardaLasCorreccionesYMandaElTxtAPendientes() throws Exception {
        Assumptions.assumeTrue(hayBaseDeDatos(), "MariaDB no disponible");
        LocalDate ini = LocalDate.of(2022, 1, 1);
        // Each catalog entry starts on 2022-01-01 with no end date, so the viewer's lists can
        // offer it.
        CatalogosPrueba.asegurar(new c_RegimenFiscal("601", "General de Ley Personas Morales", false, true, ini, null));
        CatalogosPrueba.asegurar(new c_UsoCFDI("G03", "Gastos en general", true, true, ini, null));
        CatalogosPrueba.asegurar(new c_FormaPago("03", "Transferencia electrónica de fondos", ini, null));
        CatalogosPrueba.asegurar(new c_MetodoPago("PUE", "Pago en una sola exhibición", ini, null));

        // The name order places this test before the window test, so no watcher is watching the
        // errors folder yet.
        File f = txtFallido(errores, "A15");
        TablaReprocesarErrores fila = new TablaReprocesarErrores(f);

        Map<String, Object> ns = enFx(() -> {
            FXMLLoader loader = new FXMLLoader();
            Parent root = loader.load(VisorTXTController.class.getResource("/fxml/VisorTXT.fxml").openStream());
            VisorTXTController controller = loader.getController();
            controller.cargarInformacion(fila);
            new Stage().setScene(new Scene(root));
            return loader.getNamespace();
        });
        String erroresMostrados = ((javafx.scene.control.TextArea) ns.get("erroresText")).getText();
        // The viewer shows the validation errors on load, including the missing postal code.
        assertTrue(erroresMostrados.contains("código postal"), erroresMostrados);

        enFx(() -> {
            ((TextField) ns.get("cp")).setText("26015");
            ComboBox<c_RegimenFiscal> reg = (ComboBox<c_RegimenFiscal>) ns.get("regimenFiscal");
            // orElseThrow fails the test if regime 601 is missing from the combo's items.
            reg.getSelectionModel().select(reg.getItems().stream()
                    .filter(r -> r.getC_RegimenFiscal().equals("601")).findFirst().orElseThrow());
            // La edición de la celda de descripción, como la confirma la tabla.
            TableView<VisorTxtConceptos> tabla = (TableView<VisorTxtConceptos>) ns.get("tablaConceptos");
            TableColumn<VisorTxtConceptos, String> col = (TableColumn<VisorTxtConceptos, String>) ns.get("descripcion");
            // The commit event goes to the column with a position of row 0. That runs its
            // edit-commit handler without an on-screen edit.
            Event.fireEvent(col, new TableColumn.CellEditEvent<>(tabla, new TablePosition<>(tabla, 0, col),
                    TableColumn.editCommitEvent(), "Teclado corregido"));
            ((Button) ns.get("reprocesar")).fire();
            return null;
        });

        File enPendientes = new File(pendientes, "A15.txt");
        assertFalse(f.exists(), "el TXT corregido sale de la carpeta de errores");
        assertTrue(enPendientes.exists(), "el TXT corregido llega a pendientes");
        TXT leido = new TXT(enPendientes, false);
        // On failure the message shows the detailed validation errors.
        assertTrue(leido.validar().isExito(), String.valueOf(leido.getRespuesta().getErroresDetallados()));
        Receptor rec = leido.getComprobante().getReceptor();
        assertEquals("26015", rec.getCodigoPostal());
        assertEquals("601", rec.getRegimenFiscal().getC_RegimenFiscal());
        // The use code G03 was not edited and must survive the rewrite.
        assertEquals("G03", rec.getUsoCfdi().getC_UsoCFDI());
        assertEquals("Teclado corregido", leido.getComprobante().getConceptos().get(0).getDescripcion());
        // The second concept's description, which spans two lines, must come through the rewrite
        // unchanged.
        assertEquals("Instalación\nen sitio", leido.getComprobante().getConceptos().get(1).getDescripcion());
    }
}
