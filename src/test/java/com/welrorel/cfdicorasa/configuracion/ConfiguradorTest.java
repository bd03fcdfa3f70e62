/*
 * Exercises the Configurador window against the database prepared by BDTest.configurar. The tests
 * run in @Order sequence because each builds on saved state. Order 1 saves edits to config.xml and
 * the database, and order 2 reopens them and loads a sello. Order 3 clears the port, adds Norte
 * and saves 8086, order 4 expects that 8086, and order 5 counts open descriptors. antes wipes
 * config.xml and the keystore, writes a one-empresa configuration, removes leftover rows for RFC
 * and ensures the catalog entries the combos need; despues removes the rows again. The window is
 * driven through its FXML namespace, and buttons are pressed with clic so the test thread can wait
 * for dialogs with esperar and aceptar.
 */
package com.welrorel.cfdicorasa.configuracion;

import static com.welrorel.cfdicorasa.herramientas.Ventanas.enFx;
import static org.junit.jupiter.api.Assertions.*;

import com.welrorel.cfdicorasa.CfdiCorasaApp;
import com.welrorel.cfdicorasa.herramientas.Ventanas;
import com.welrorel.cfdicorasa.tasks.timers.BackupTimer;
import com.welrorel.cfdicore.Crypto;
import com.welrorel.cfdicore.SelloPrueba;
import com.welrorel.cfdicore.bd.BDTest;
import com.welrorel.cfdicore.bd.CFDiBD;
import com.welrorel.cfdicore.bd.CatalogosPrueba;
import com.welrorel.cfdicore.bd.catalogos.*;
import com.welrorel.cfdicore.configuracion.Series;
import com.welrorel.cfdicore.configuracion.cfdi.ConfiguracionCFDi;
import com.welrorel.cfdicore.configuracion.cfdi.ConfiguracionEmpresaCFDi;
import com.welrorel.cfdicore.configuracion.cfdi.ConfiguracionSucursalCFDi;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;
import java.util.function.Predicate;
import java.util.stream.Stream;

import javafx.application.Platform;
import javafx.fxml.FXMLLoader;
import javafx.scene.Parent;
import javafx.scene.Scene;
import javafx.scene.control.*;
import javafx.stage.Stage;
import javafx.stage.Window;

import org.junit.jupiter.api.*;
import org.sql2o.Connection;

/**
 * La ventana Configurador cargada como la abre CfdiCorasaApp.abrirConfigurador, con un Sistema/config.xml hecho aquí
 * que apunta a MariaDB (cfdicorasa, corasa/corasa): edita empresa y sucursal y guarda (archivo y base de datos), la
 * reabre con lo guardado y carga un sello al keystore bajo el RFC (una contraseña errónea se rechaza).
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class ConfiguradorTest {

    /**
     * Every database row this class creates belongs to this RFC, and borrarFilas deletes by it
     * alone.
     */
    private static final String RFC = "CFG010101AB1";

    @BeforeAll
    static void antes() throws Exception {
        Ventanas.iniciar();
        // Sin la configuración ni los sellos que dejen otras pruebas o una corrida anterior en la carpeta de trabajo.
        new File(ConfiguracionCFDi.location).delete();
        // The keystore is deleted too, so order 2 can assert that no alias exists for RFC until
        // the correct password is used.
        ConfiguracionCFDi.getKeyStore().delete();
        recargar();
        // The settings below are added on top of the configuration BDTest.configurar returns.
        ConfiguracionCFDi c = BDTest.configurar();
        c.setTipoRespaldo(BackupTimer.opciones.sinRespaldo.toString());
        // Ids of -1 mark entities not yet stored; order 1 asserts that saving replaces them with
        // positive database ids.
        ConfiguracionEmpresaCFDi e = new ConfiguracionEmpresaCFDi(-1, RFC, "CONFIGURADA");
        ConfiguracionSucursalCFDi s = new ConfiguracionSucursalCFDi(-1, -1, "Matriz", "");
        s.setPAC("PROD");
        // Serie CFGA is later looked up in the Series table by the sucursal's new id.
        s.addSerie(new Series(-1, -1, "CFGA"));
        e.addSucursal(s);
        c.addEmpresa(e);
        c.escribirConfiguracion(ConfiguracionCFDi.location);
        recargar();
        // Clears any rows for RFC left by an earlier run before the tests insert their own.
        borrarFilas();
        CatalogosPrueba.asegurar(new c_TipoDeComprobante("I", "Ingreso", null, null));
        CatalogosPrueba.asegurar(new c_TipoDeComprobante("E", "Egreso", null, null));
        CatalogosPrueba.asegurar(new c_Estado("JAL", "MEX", "Jalisco"));
        CatalogosPrueba.asegurar(new c_Estado("NLE", "MEX", "Nuevo León"));
        CatalogosPrueba.asegurar(new c_RegimenFiscal("601", "General de Ley Personas Morales", false, true, null, null));
    }

    @AfterAll
    static void despues() throws Exception {
        borrarFilas();
    }

    /** Olvida la configuración en memoria y la vuelve a leer de Sistema/config.xml. */
    private static ConfiguracionCFDi recargar() throws Exception {
        Field f = ConfiguracionCFDi.class.getDeclaredField("instance");
        f.setAccessible(true);
        f.set(null, null);
        return ConfiguracionCFDi.getInstance();
    }

    private static void borrarFilas() throws Exception {
        try (Connection con = CFDiBD.getInstance().getConnection()) {
            // Series goes first, then Sucursales, then Empresas, because each subquery needs the
            // Sucursales and Empresas rows of RFC to still exist.
            con.createQuery("DELETE FROM Series WHERE Id_Sucursal IN (SELECT s.Id_Sucursal FROM Sucursales s "
                    + "JOIN Empresas e ON e.Id_Empresa = s.Id_Empresa WHERE e.Rfc = :rfc)").addParameter("rfc", RFC)
                    .executeUpdate();
            con.createQuery("DELETE FROM Sucursales WHERE Id_Empresa IN (SELECT Id_Empresa FROM Empresas WHERE Rfc = :rfc)")
                    .addParameter("rfc", RFC).executeUpdate();
            con.createQuery("DELETE FROM Empresas WHERE Rfc = :rfc").addParameter("rfc", RFC).executeUpdate();
        }
    }

    /** Carga la vista por stream y la muestra; devuelve sus fx:id. */
    private static Map<String, Object> abrir() throws Exception {
        return enFx(() -> {
            FXMLLoader loader = new FXMLLoader();
            // getNamespace, returned below, maps each fx:id to its node, which gives the tests
            // every control without a controller reference.
            Parent root = loader.load(ConfiguradorController.class.getResource("/fxml/Configurador.fxml").openStream());
            Stage stage = new Stage();
            stage.setScene(new Scene(root));
            stage.show();
            return loader.getNamespace();
        });
    }

    @SuppressWarnings("unchecked")
    private static <T> T n(Map<String, Object> ids, String id) {
        // The cast is unchecked, so a wrong type surfaces as a ClassCastException where the result
        // is used.
        return (T) ids.get(id);
    }

    private static Window esperar(Predicate<Window> cond) throws Exception {
        // 300 tries 50 ms apart, about 15 s, before the AssertionError.
        for (int i = 0; i < 300; i++) {
            // Only showing windows count, so dialogs that were already closed are ignored.
            Window w = enFx(() -> Window.getWindows().stream().filter(x -> x.isShowing() && cond.test(x)).findFirst()
                    .orElse(null));
            if (w != null) {
                return w;
            }
            Thread.sleep(50);
        }
        throw new AssertionError("No apareció la ventana esperada.");
    }

    private static boolean esDialogo(Window w) {
        // Dialog windows are recognized by a DialogPane as their scene root.
        return w.getScene() != null && w.getScene().getRoot() instanceof DialogPane;
    }

    /** Espera un diálogo, lo acepta y devuelve su encabezado y contenido. */
    private static String aceptar() throws Exception {
        Window w = esperar(ConfiguradorTest::esDialogo);
        return enFx(() -> {
            DialogPane dp = (DialogPane) w.getScene().getRoot();
            // Header and content are joined by " | ", and the tests match that text with contains.
            String texto = dp.getHeaderText() + " | " + dp.getContentText();
            ((Button) dp.lookupButton(ButtonType.OK)).fire();
            return texto;
        });
    }

    /** Selecciona en el combo el elemento de catálogo con esa clave. */
    private static <T> void sel(ComboBox<T> cb, String clave) {
        // Catalog items print as "clave - descripción", so the match is on the key followed by " -
        // ". For example, "601" matches "601 - General de Ley Personas Morales" but would not
        // match an item keyed 6010.
        T item = cb.getItems().stream().filter(x -> x.toString().startsWith(clave + " - ")).findFirst()
                .orElseThrow(() -> new AssertionError("No está " + clave));
        cb.getSelectionModel().select(item);
    }

    private static void clic(Map<String, Object> ids, String id) {
        // Queued with runLater and not awaited, so the test thread can look for the dialog the
        // button opens while its action is still running.
        Platform.runLater(() -> ((ButtonBase) n(ids, id)).fire());
    }

    @Test
    @Order(1)
    void editaEmpresaYSucursalYGuarda() throws Exception {
        Map<String, Object> ids = abrir();
        File cfdi = Files.createTempDirectory("cfdi").toFile();
        enFx(() -> {
            // The window must open with no error dialog showing.
            assertTrue(Window.getWindows().stream().noneMatch(ConfiguradorTest::esDialogo), "sin errores al abrir");
            assertEquals(RFC, ((TextField) n(ids, "rfc")).getText());
            assertEquals("MySQL", ((TextField) n(ids, "bdTxtInstancia")).getText());
            assertTrue(((RadioButton) n(ids, "mysql")).isSelected());
            assertEquals("Matriz", ((ComboBox<?>) n(ids, "sucursales")).getValue().toString());
            ((TextField) n(ids, "razonSocial")).setText("CONFIGURADA Y EDITADA");
            ((TextField) n(ids, "domCalle")).setText("Av. Juárez");
            ((TextField) n(ids, "domCodigoPostal")).setText("44100");
            sel(n(ids, "regimenFiscal"), "601");
            sel(n(ids, "domEstado"), "JAL");
            ((CheckBox) n(ids, "pruebas")).setSelected(true);
            ((CheckBox) n(ids, "guardarPruebasBD")).setSelected(false);
            // Sin puerto en config.xml, como la primera vez: el de la pestaña general vale para los "Habilitar".
            assertEquals("", ((TextField) n(ids, "puertoAplicacion")).getText());
            ((TextField) n(ids, "puertoAplicacion")).setText("8085");
            ((CheckBox) n(ids, "habilitarEmpresa")).setSelected(true);
            ((CheckBox) n(ids, "habilitarSucursal")).setSelected(true);
            ((RadioButton) n(ids, "timbrador")).setSelected(true);
            ((TextField) n(ids, "contrato")).setText("contrato-prod");
            ((TextField) n(ids, "mailTxtSmtp")).setText("smtp.ejemplo.mx");
            ((TextField) n(ids, "mailTxtPuerto")).setText("2525");
            ((ComboBox<String>) n(ids, "mailJcbCifrado")).getSelectionModel().select("TLS");
            // carpetasTxtCfdi shows the folder for the selected comprobante type: E is set first,
            // then I, and both must be kept per type after saving.
            sel(n(ids, "carpetasComprobante"), "E");
            ((TextField) n(ids, "carpetasTxtCfdi")).setText(cfdi.getPath() + File.separator + "E" + File.separator);
            sel(n(ids, "carpetasComprobante"), "I");
            ((TextField) n(ids, "carpetasTxtCfdi")).setText(cfdi.getPath() + File.separator + "I" + File.separator);
            sel(n(ids, "impresoraComprobante"), "I");
            ((TextField) n(ids, "impresoraContadoCopia")).setText("2");
            return null;
        });
        clic(ids, "guardar");
        // aceptar presses OK on the confirmation dialog; the wait covers the time Guardar takes to
        // write the file and the database.
        assertTrue(aceptar().contains("La configuración ha sido guardada."));
        Button guardar = n(ids, "guardar");
        // Saving also closes the window.
        assertFalse(enFx(() -> guardar.getScene().getWindow().isShowing()), "se cierra al guardar");

        // recargar discards the in-memory configuration, so these values come from the written
        // file.
        ConfiguracionEmpresaCFDi e = recargar().getEmpresa(RFC);
        assertEquals("CONFIGURADA Y EDITADA", e.getRazonSocial());
        assertEquals("Av. Juárez", e.getCalle());
        assertEquals("44100", e.getCp());
        assertEquals("601", e.getRegimenFiscal().getC_RegimenFiscal());
        assertEquals("JAL", e.getEstado().getC_Estado());
        assertTrue(e.isPrueba());
        assertFalse(e.isGuardarPrueba(), "guardar pruebas no toma el valor del modo pruebas");
        assertTrue(e.isHabilitarEmpresa("8085"));
        ConfiguracionSucursalCFDi s = e.getSucursal("Matriz");
        assertTrue(s.isHabilitarSucursal("8085"));
        assertEquals("Timbrador", s.getServicio());
        assertEquals("contrato-prod", s.getContratoCSD("PROD"));
        assertEquals(2525, s.getPuerto());
        assertEquals("TLS", s.getCifrado());
        assertEquals(cfdi.getPath() + File.separator + "I" + File.separator, s.getTxtCfdi("I"));
        assertEquals(cfdi.getPath() + File.separator + "E" + File.separator, s.getTxtCfdi("E"));
        assertEquals(2, s.getContadoC("I"));
        assertTrue(e.getId_Empresa() > 0 && s.getId_Sucursal() > 0 && s.getSeries().get(0).getId_Serie() > 0,
                "los ids que dio la base de datos quedan en el archivo");

        // Looks up the stored rows by the ids found in the file, together with the RFC or the
        // parent id, proving the file and the database agree.
        try (Connection con = CFDiBD.getInstance().getConnection()) {
            assertEquals("CONFIGURADA Y EDITADA", con.createQuery(
                    "SELECT RazonSocial FROM Empresas WHERE Id_Empresa = :id AND Rfc = :rfc")
                    .addParameter("id", e.getId_Empresa()).addParameter("rfc", RFC).executeScalar(String.class));
            assertEquals("Matriz", con.createQuery("SELECT Nombre FROM Sucursales WHERE Id_Sucursal = :id AND Id_Empresa = :e")
                    .addParameter("id", s.getId_Sucursal()).addParameter("e", e.getId_Empresa()).executeScalar(String.class));
            assertEquals("CFGA", con.createQuery("SELECT Serie FROM Series WHERE Id_Sucursal = :id")
                    .addParameter("id", s.getId_Sucursal()).executeScalar(String.class));
        }
    }

    @Test
    @Order(2)
    void reabreConLoGuardadoYCargaElSello() throws Exception {
        Map<String, Object> ids = abrir();
        enFx(() -> {
            // Everything saved in order 1 must come back in the reopened window.
            assertEquals("CONFIGURADA Y EDITADA", ((TextField) n(ids, "razonSocial")).getText());
            assertEquals("JAL", ((ComboBox<c_Estado>) n(ids, "domEstado")).getValue().getC_Estado());
            assertTrue(((RadioButton) n(ids, "timbrador")).isSelected());
            assertTrue(((CheckBox) n(ids, "habilitarEmpresa")).isSelected());
            assertTrue(((CheckBox) n(ids, "habilitarSucursal")).isSelected());
            sel(n(ids, "impresoraComprobante"), "I");
            assertEquals("2", ((TextField) n(ids, "impresoraContadoCopia")).getText());
            return null;
        });
        // SelloPrueba.crear makes a certificate and key for RFC protected by 12345678a; element 0
        // fills the certificate field and element 1 the key field.
        File[] sello = SelloPrueba.crear(Files.createTempDirectory("sello").toFile(), RFC, "12345678a");
        enFx(() -> {
            ((TextField) n(ids, "selloTxtCertificado")).setText(sello[0].getPath());
            ((TextField) n(ids, "selloTxtLlave")).setText(sello[1].getPath());
            ((PasswordField) n(ids, "selloTxtContraseña")).setText("otra");
            // Picking the certificate path alone fills its number field, before any load.
            assertEquals(SelloPrueba.NO_CERTIFICADO, ((TextField) n(ids, "selloTxtNoCertificado")).getText());
            assertFalse(((Button) n(ids, "selloBtnCargar")).isDisable());
            return null;
        });
        clic(ids, "selloBtnCargar");
        assertTrue(aceptar().contains("la contraseña es incorrecta"));
        File ks = ConfiguracionCFDi.getKeyStore();
        String pw = ConfiguracionCFDi.getPassword();
        // A rejected load must leave no alias under RFC in the keystore.
        assertFalse(Crypto.AliasEnKeystore(ks, pw, RFC));

        enFx(() -> { ((PasswordField) n(ids, "selloTxtContraseña")).setText("12345678a"); return null; });
        clic(ids, "selloBtnCargar");
        assertTrue(aceptar().contains("Carga terminada."));
        // After the correct password, the keystore holds a private key under RFC, and the
        // certificate file still reads back the expected number.
        assertTrue(Crypto.AliasEnKeystore(ks, pw, RFC));
        assertEquals(SelloPrueba.NO_CERTIFICADO, Crypto.getNoCertificado(sello[0]));
        assertNotNull(Crypto.getPrivateKey(ks, pw, RFC));
        // The live configuration's empresa now holds the sello password and a PFX.
        ConfiguracionEmpresaCFDi e = ConfiguracionCFDi.getInstance().getEmpresa(RFC);
        assertEquals("12345678a", e.getContraseñaSello());
        assertNotNull(e.getPFX());
        // Closes the window through cancelar.
        enFx(() -> { ((Button) n(ids, "cancelar")).fire(); return null; });
    }

    @Test
    @Order(4)
    void conPuertoYSinNombreDeBaseDeDatosMuestraElPuerto() throws Exception {
        ConfiguracionCFDi c = ConfiguracionCFDi.getInstance();
        String bd = c.getDatabase();
        // The database name is cleared in memory only and restored in finally, so order 5 and
        // later code keep it. With no name, the window must still show the port 8086 saved by
        // order 3.
        c.setDatabase(null);
        try {
            Map<String, Object> ids = abrir();
            assertEquals("8086", enFx(() -> ((TextField) n(ids, "puertoAplicacion")).getText()));
            enFx(() -> { ((Button) n(ids, "cancelar")).fire(); return null; });
        } finally {
            c.setDatabase(bd);
        }
    }

    @Test
    @Order(5)
    void abrirloDesdeElMenuNoDejaAbiertoSuFxml() throws Exception {
        // Counts descriptors for Configurador.fxml before and after opening through the
        // application's own menu path.
        long antes = abiertos("Configurador.fxml");
        enFx(() -> { CfdiCorasaApp.abrirConfigurador(null); return null; });
        // The stage opened by abrirConfigurador is found by its title.
        Window w = esperar(x -> x instanceof Stage && "Configurador del sistema".equals(((Stage) x).getTitle()));
        // <= rather than == tolerates descriptors that were closed in the meantime.
        assertTrue(abiertos("Configurador.fxml") <= antes, "el FXML queda abierto");
        enFx(() -> { w.hide(); return null; });
    }

    /** Sin puerto guardado aún, la sucursal que se deja por otra antes del primer Guardar conserva su "Habilitar". */
    @Test
    @Order(3)
    void elPrimerGuardadoConservaLaSucursalHabilitadaQueSeDejo() throws Exception {
        ConfiguracionCFDi c = ConfiguracionCFDi.getInstance();
        // No port in memory, as before the first save; puertoAplicacion starts empty.
        c.setPuertoApp(null);
        // Norte is added only in memory with id -1; the save below writes it.
        c.getEmpresa(RFC).addSucursal(new ConfiguracionSucursalCFDi(-1, -1, "Norte", ""));
        Map<String, Object> ids = abrir();
        // Enables Matriz, switches the combo to Norte at index 1 and enables it too. Matriz's
        // check must survive the switch, and the saved file must show both as enabled for 8086.
        enFx(() -> {
            ((TextField) n(ids, "puertoAplicacion")).setText("8086");
            ((CheckBox) n(ids, "habilitarSucursal")).setSelected(true);
            ((ComboBox<?>) n(ids, "sucursales")).getSelectionModel().select(1);
            ((CheckBox) n(ids, "habilitarSucursal")).setSelected(true);
            return null;
        });
        clic(ids, "guardar");
        assertTrue(aceptar().contains("La configuración ha sido guardada."));
        ConfiguracionEmpresaCFDi e = recargar().getEmpresa(RFC);
        assertTrue(e.getSucursal("Matriz").isHabilitarSucursal("8086"), "la sucursal que se dejó");
        assertTrue(e.getSucursal("Norte").isHabilitarSucursal("8086"));
    }

    /** Cuántos descriptores de este proceso apuntan a un archivo con ese nombre. */
    private static long abiertos(String nombre) throws Exception {
        // Linux only: /proc/self/fd lists this process's descriptors as symbolic links to their
        // targets.
        try (Stream<Path> fds = Files.list(Path.of("/proc/self/fd"))) {
            return fds.filter(fd -> {
                try {
                    return Files.readSymbolicLink(fd).toString().endsWith(nombre);
                } catch (Exception cerrado) {
                    return false;
                }
            }).count();
        }
    }
}
