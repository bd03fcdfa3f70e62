/*
 * Drives the main window end to end against PAC and license stubs listening on local ports.
 * iniciar runs first: it snapshots the existing config.xml and the overridden system properties,
 * starts both stubs, points pac.PROD.url and licencia.url at them, and compiles a plugin jar into
 * plugins/. terminar undoes all of that and reloads the configuration. Each test rewrites
 * config.xml through configuracion, which also resets the ConfiguracionCFDi singleton. It then
 * loads the FXML with abrir and reaches the controller's private controls by reflection through
 * campo. UI reads and actions go through enFx, and results that arrive later are polled with short
 * sleeps.
 */
package com.welrorel.cfdicorasa;

import static com.welrorel.cfdicorasa.herramientas.Ventanas.dialogo;
import static com.welrorel.cfdicorasa.herramientas.Ventanas.enFx;
import static org.junit.jupiter.api.Assertions.*;
import static org.junit.jupiter.api.Assumptions.assumeFalse;

import com.welrorel.cfdicorasa.herramientas.Ventanas;
import com.welrorel.cfdicore.configuracion.Series;
import com.welrorel.cfdicore.configuracion.cfdi.ConfiguracionCFDi;
import com.welrorel.cfdicore.configuracion.cfdi.ConfiguracionEmpresaCFDi;
import com.welrorel.cfdicore.configuracion.cfdi.ConfiguracionSucursalCFDi;
import com.welrorel.cfdicore.plugins.CorasaPlugin;

import java.awt.SystemTray;
import java.awt.TrayIcon;
import java.io.File;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;
import java.util.stream.Collectors;

import javafx.fxml.FXMLLoader;
import javafx.scene.Scene;
import javafx.scene.control.Button;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Label;
import javafx.scene.control.Menu;
import javafx.scene.input.KeyCombination;
import javafx.stage.Stage;
import javafx.stage.WindowEvent;
import javax.tools.ToolProvider;

import org.apache.commons.io.FileUtils;
import org.junit.jupiter.api.*;
import org.junit.jupiter.api.io.TempDir;

import stubs.LicenciaStub;
import stubs.PacStub;

/**
 * La ventana principal cargada como la abre CfdiCorasaApp.start, con un Sistema/config.xml de dos empresas hecho aquí
 * en la carpeta de trabajo y el PAC y el servidor de licencias en proceso: combos, créditos, Play rechazado por la
 * licencia, el menú de plugins (RFC de la lista del código y otro que no está) y el aviso mensaje.txt.
 */
class CfdiCorasaControllerTest {

    /**
     * System properties this class overrides; terminar restores each one from antes.
     */
    private static final String[] PROPIEDADES = {"pac.PROD.url", "licencia.url"};
    /**
     * Values of PROPIEDADES before iniciar changed them, with null for a property that was unset;
     * a HashMap accepts those null values.
     */
    private static final Map<String, String> antes = new java.util.HashMap<>();
    /**
     * Bytes of the config.xml present before the tests, or null when there was none, so terminar
     * can either write them back or delete the test file.
     */
    private static byte[] configAnterior;
    private static PacStub pac;
    private static LicenciaStub licencia;

    @BeforeAll
    static void iniciar(@TempDir Path dir) throws Exception {
        Ventanas.iniciar();
        File cnf = new File(ConfiguracionCFDi.location);
        // The snapshot must be taken before any test overwrites the file through configuracion.
        configAnterior = cnf.exists() ? Files.readAllBytes(cnf.toPath()) : null;
        for (String p : PROPIEDADES) {
            antes.put(p, System.getProperty(p));
        }
        // The PAC stub gets the figure 7 that creditos waits for, plus the C1:cuenta:secreto
        // triple that matches what sucursal sets as contract, account and password for PROD. Both
        // stubs' real ports are read back with getPort when the URLs are built.
        pac = new PacStub(0, 7, "C1:cuenta:secreto").start();
        licencia = new LicenciaStub(0).start();
        // sucursal sets every branch to PAC "PROD", so the credit lookup triggered by selecting a
        // branch goes to this stub URL.
        System.setProperty("pac.PROD.url", "http://127.0.0.1:" + pac.getPort() + "/pac");
        System.setProperty("licencia.url", "http://127.0.0.1:" + licencia.getPort() + "/licencia");
        // Writes plugins/divisor.jar under the working directory; terminar deletes the whole
        // plugins folder afterwards.
        pluginJar(dir);
    }

    @AfterAll
    static void terminar() throws Exception {
        pac.stop();
        licencia.stop();
        // A null snapshot means the property was unset. System.setProperty rejects null values,
        // hence clearProperty in that case.
        antes.forEach((k, v) -> {
            if (v == null) {
                System.clearProperty(k);
            } else {
                System.setProperty(k, v);
            }
        });
        // Removes the plugin jar and any mensaje.txt left in the working directory by
        // elAvisoSeMuestraUnaVezYSeBorra.
        FileUtils.deleteDirectory(new File("plugins"));
        new File("mensaje.txt").delete();
        File cnf = new File(ConfiguracionCFDi.location);
        // Puts the original config.xml back, or deletes the test one if none existed before.
        if (configAnterior == null) {
            cnf.delete();
        } else {
            Files.write(cnf.toPath(), configAnterior);
        }
        // Drops the cached configuration so anything later in the same JVM reads the restored file
        // instead of the test's.
        recargar();
    }

    @Test
    void combosCreditosYPlayRechazadoPorLaLicencia() throws Exception {
        // Two empresas: SNO991222686 enabled with Matriz and Norte, and EKU9003173C9 with only
        // Centro.
        configuracion("SNO991222686", true);
        CfdiCorasaController c = abrir();
        ComboBox<ConfiguracionEmpresaCFDi> empresas = campo(c, "empresas");
        ComboBox<ConfiguracionSucursalCFDi> sucursales = campo(c, "sucursales");
        // Items appear in the order configuracion added them, as "RFC - razón social". No empresa
        // is selected yet, so sucursales is still empty.
        assertEquals("[SNO991222686 - Divisor, EKU9003173C9 - Escuela]", enFx(() -> empresas.getItems().toString()));
        assertTrue(enFx(() -> sucursales.getItems().isEmpty()));

        // Una empresa de dos sucursales llena el combo sin elegir; la de una sola la elige y consulta sus créditos.
        assertEquals("[Matriz, Norte]", enFx(() -> {
            // Index 0 is the empresa with two sucursales.
            empresas.getSelectionModel().select(0);
            return sucursales.getItems().toString();
        }));
        assertNull(enFx(() -> sucursales.getValue()));
        assertEquals("Centro", enFx(() -> {
            // Index 1 is EKU9003173C9, whose single sucursal Centro gets selected.
            empresas.getSelectionModel().select(1);
            return sucursales.getValue().toString();
        }));
        // The credit query for Centro reaches the PAC stub; creditos polls until its 7 appears.
        assertEquals("7", creditos(c));

        Button play = campo(c, "btn_play");
        enFx(() -> {
            // Fired inside enFx like a user click. The license stub answers that no license exists
            // for SNO991222686, and the controller reports this in a dialog.
            play.fire();
            return null;
        });
        String d = dialogo();
        assertTrue(d.contains("No hay licencia vigente para el RFC SNO991222686"), d);
        // Play stays enabled and Stop stays disabled, so a refused license leaves the buttons as
        // they were before the click.
        assertFalse(enFx(play::isDisabled));
        assertTrue(enFx(() -> ((Button) campo(c, "btn_stop")).isDisabled()));
    }

    @Test
    void unaSolaEmpresaMuestraAlAbrirSusSucursalesYCreditos() throws Exception {
        // With rfc1 null only EKU9003173C9 is written, so opening the window alone must select
        // Centro and query its credits.
        configuracion(null, true);
        CfdiCorasaController c = abrir();
        ComboBox<ConfiguracionSucursalCFDi> sucursales = campo(c, "sucursales");
        // String.valueOf turns a missing selection into the text "null", so it shows up as an
        // assertion failure instead of a NullPointerException.
        assertEquals("Centro", enFx(() -> String.valueOf(sucursales.getValue())));
        assertEquals("7", creditos(c));
    }

    /** Espera a que la consulta de saldo del PAC llene la etiqueta de créditos y da su texto. */
    private static String creditos(CfdiCorasaController c) throws Exception {
        Label restantes = campo(c, "restantes");
        // Up to 200 checks 50 ms apart, about 10 s in total. On timeout it returns whatever text
        // is there, so the caller's assertEquals shows the actual value.
        for (int i = 0; i < 200 && !"7".equals(enFx(restantes::getText)); i++) {
            Thread.sleep(50);
        }
        return enFx(restantes::getText);
    }

    @Test
    void elPluginSeListaSoloParaUnRfcDeLaLista() throws Exception {
        configuracion("SNO991222686", true);
        Menu plugins = campo(abrir(), "plugins");
        // Only the compiled Divisor shows up, under the name its getNombrePlugin returns.
        assertEquals("[Divisor de prueba]", enFx(() -> plugins.getItems().stream().map(m -> m.getText())
                .collect(Collectors.toList()).toString()));
        assertTrue(enFx(plugins::isVisible));
        // Cleared first so the next assertion proves that this fire ran inicializar, not some
        // earlier run.
        System.clearProperty("plugin.iniciado");
        enFx(() -> {
            plugins.getItems().get(0).fire();
            return null;
        });
        // Checked right after enFx returns, with no polling in between.
        assertEquals("si", System.getProperty("plugin.iniciado"));

        // Con el RFC listado deshabilitado para este puerto sólo queda una empresa fuera de la lista.
        configuracion("SNO991222686", false);
        Menu otra = campo(abrir(), "plugins");
        // The menu is hidden as well as emptied when no plugin applies.
        assertTrue(enFx(() -> otra.getItems().isEmpty()));
        assertFalse(enFx(otra::isVisible));
    }

    @Test
    void elAvisoSeMuestraUnaVezYSeBorra() throws Exception {
        configuracion("AAA010101AAA", true);
        File aviso = new File("mensaje.txt");
        // Four lines: the first does not appear in the dialog text, the second appears before " |
        // ", and the remaining two appear after it, as the expected string below shows.
        Files.writeString(aviso.toPath(), "Aviso\nNueva versión\nLínea uno\nLínea dos", StandardCharsets.UTF_8);
        abrir();
        // La pausa antes del aviso no ocupa el hilo de JavaFX: la ventana responde enseguida.
        long inicio = System.nanoTime();
        // Times an empty round trip through enFx; more than 1 s (1_000_000_000 ns) fails the test.
        enFx(() -> null);
        assertTrue(System.nanoTime() - inicio < 1_000_000_000L, "la ventana no responde durante la pausa");
        assertEquals("Nueva versión | Línea uno\nLínea dos", dialogo());
        // borrado waits up to about 5 s for the file to disappear.
        assertTrue(borrado(aviso));

        // Con menos de tres líneas no muestra nada, pero también lo borra.
        Files.writeString(aviso.toPath(), "Sólo título\ny encabezado", StandardCharsets.UTF_8);
        abrir();
        assertTrue(borrado(aviso));
        // No window whose scene root is a DialogPane may exist after the two-line file.
        assertTrue(enFx(() -> javafx.stage.Window.getWindows().stream()
                .noneMatch(w -> w.getScene() != null && w.getScene().getRoot() instanceof javafx.scene.control.DialogPane)));
    }

    @Test
    void cerrarConArchivosEnProcesoAvisaYLaVentanaSigueRespondiendo() throws Exception {
        configuracion("AAA010101AAA", true);
        // start, the A15 entry in enProceso and the close request all run in one enFx task, so the
        // close handler already sees A15.
        Stage ventana = enFx(() -> {
            Stage s = new Stage();
            new CfdiCorasaApp().start(s);
            CfdiCorasaApp.enProceso.add("A15");
            // A WINDOW_CLOSE_REQUEST event, not hide(), so that the application's close handler
            // runs.
            s.fireEvent(new WindowEvent(s, WindowEvent.WINDOW_CLOSE_REQUEST));
            return s;
        });
        assertEquals("Los archivos A15 estan siendo procesados actualmente. | El programa se cerrará al terminar de "
                + "procesarlos.", dialogo());
        // A15 se queda en proceso: al vaciarse, el programa (aquí la JVM de la prueba) terminaría.
        assertTrue(enFx(ventana::isShowing));
    }

    @Test
    void sinBandejaElMensajeConGlobosLlegaALaBarraDeEstado() throws Exception {
        configuracion("AAA010101AAA", true);
        abrir();
        // assumeFalse aborts the test, rather than failing it, wherever a system tray exists; only
        // the no-tray path is checked here.
        assumeFalse(SystemTray.isSupported(), "el escritorio de la prueba (Xvfb) no tiene bandeja");
        // With no tray, the test expects the file name and message joined by one space to end up
        // in CfdiCorasaProperties' stringInformation property.
        SysTray.getInstance().mostrarMensaje("A15.txt", "Timbrado.", TrayIcon.MessageType.INFO, true);
        CfdiCorasaProperties p = campo(SysTray.getInstance(), "properties");
        // Up to 100 checks 50 ms apart, about 5 s, before the final assertion.
        for (int i = 0; i < 100 && !"A15.txt Timbrado.".equals(enFx(p.stringInformationProperty()::getValue)); i++) {
            Thread.sleep(50);
        }
        assertEquals("A15.txt Timbrado.", enFx(p.stringInformationProperty()::getValue));
    }

    private static boolean borrado(File f) throws InterruptedException {
        // Up to 100 checks 50 ms apart, about 5 s; returns whether the file is gone by then.
        for (int i = 0; i < 100 && f.exists(); i++) {
            Thread.sleep(50);
        }
        return !f.exists();
    }

    /** Dos empresas: rfc1 (Matriz y Norte, habilitada o no para el puerto; ninguna si es null) y EKU9003173C9 (sólo Centro). */
    private static void configuracion(String rfc1, boolean habilitada) throws Exception {
        // Deleting the file before recargar keeps empresas written by earlier tests out of the new
        // configuration.
        new File(ConfiguracionCFDi.location).delete();
        ConfiguracionCFDi c = recargar();
        // 12312 is the port that every setHabilitar call in this class uses, so enabling is
        // checked against the same port.
        c.setPuertoApp("12312");
        if (rfc1 != null) {
            ConfiguracionEmpresaCFDi a = new ConfiguracionEmpresaCFDi(1, rfc1, "Divisor");
            // With habilitada false this empresa stays in the file but is not enabled for port
            // 12312.
            a.setHabilitarEmpresa(habilitada, "12312");
            a.addSucursal(sucursal(10, 1, "Matriz", "A"));
            a.addSucursal(sucursal(11, 1, "Norte", "B"));
            c.addEmpresa(a);
        }
        ConfiguracionEmpresaCFDi b = new ConfiguracionEmpresaCFDi(2, "EKU9003173C9", "Escuela");
        b.setHabilitarEmpresa(true, "12312");
        b.addSucursal(sucursal(20, 2, "Centro", "C"));
        c.addEmpresa(b);
        // Written to disk and reloaded, so the window reads exactly what was saved to the file.
        c.escribirConfiguracion(ConfiguracionCFDi.location);
        recargar();
    }

    private static ConfiguracionSucursalCFDi sucursal(int id, int idEmpresa, String nombre, String serie) {
        ConfiguracionSucursalCFDi s = new ConfiguracionSucursalCFDi(id, idEmpresa, nombre, "");
        // The serie id is id * 10: 100 for Matriz, 110 for Norte, 200 for Centro.
        s.addSerie(new Series(id * 10, id, serie));
        s.setHabilitarSucursal(true, "12312");
        s.setPAC("PROD");
        // Contract, account and password are C1, cuenta and secreto for PROD, the same triple the
        // PacStub was built with.
        s.setContratoCSD("C1", "PROD");
        s.setCuentaCSD("cuenta", "PROD");
        s.setContraseñaCSD("secreto", "PROD");
        return s;
    }

    /** Olvida la configuración en memoria y la vuelve a leer de Sistema/config.xml. */
    private static ConfiguracionCFDi recargar() throws Exception {
        // Nulls the private static instance field by reflection so that getInstance builds a fresh
        // configuration from the file.
        Field f = ConfiguracionCFDi.class.getDeclaredField("instance");
        f.setAccessible(true);
        f.set(null, null);
        return ConfiguracionCFDi.getInstance();
    }

    /** Carga /fxml/CfdiCorasa.fxml en una ventana sin mostrar, como CfdiCorasaApp.start. */
    private static CfdiCorasaController abrir() throws Exception {
        // The stage is given the scene but never shown; the controller is taken from the loader
        // after load.
        return enFx(() -> {
            FXMLLoader l = new FXMLLoader(CfdiCorasaApp.class.getResource("/fxml/CfdiCorasa.fxml"));
            new Stage().setScene(new Scene(l.load()));
            return l.getController();
        });
    }

    @SuppressWarnings("unchecked")
    private static <T> T campo(Object o, String nombre) throws Exception {
        // getDeclaredField only sees fields declared on the object's own class, not inherited
        // ones.
        Field f = o.getClass().getDeclaredField(nombre);
        f.setAccessible(true);
        return (T) f.get(o);
    }

    /** plugins/divisor.jar con un CorasaPlugin "Divisor de prueba" que marca plugin.iniciado al iniciarse. */
    private static void pluginJar(Path dir) throws Exception {
        Path src = dir.resolve("demo/Divisor.java");
        Files.createDirectories(src.getParent());
        // The interface name is taken from CorasaPlugin.class, so the generated source follows the
        // real interface. getAccelerator returns null.
        Files.writeString(src, "package demo; public class Divisor implements " + CorasaPlugin.class.getName() + " {"
                + " public String getNombrePlugin() { return \"Divisor de prueba\"; }"
                + " public void inicializar() { System.setProperty(\"plugin.iniciado\", \"si\"); }"
                + " public javafx.scene.input.KeyCombination getAccelerator() { return null; } }");
        // Classpath made of the jar or folder holding CorasaPlugin and the one holding
        // KeyCombination, which the plugin's getAccelerator signature needs.
        String cp = ubicacion(CorasaPlugin.class) + File.pathSeparator + ubicacion(KeyCombination.class);
        // JavaCompiler.run returns 0 only when compilation succeeds.
        assertEquals(0, ToolProvider.getSystemJavaCompiler().run(null, null, null, "-cp", cp, "-d", dir.toString(),
                src.toString()));
        Files.createDirectories(Path.of("plugins"));
        // The jar holds the compiled class plus a META-INF/services entry naming demo.Divisor, in
        // ServiceLoader's provider-file format.
        try (JarOutputStream jar = new JarOutputStream(Files.newOutputStream(Path.of("plugins", "divisor.jar")))) {
            jar.putNextEntry(new JarEntry("demo/Divisor.class"));
            jar.write(Files.readAllBytes(dir.resolve("demo/Divisor.class")));
            jar.putNextEntry(new JarEntry("META-INF/services/" + CorasaPlugin.class.getName()));
            jar.write("demo.Divisor\n".getBytes(StandardCharsets.UTF_8));
        }
    }

    private static String ubicacion(Class<?> c) throws Exception {
        // Converts the class's code-source URL into a file path, either a jar file or a classes
        // directory.
        return new File(c.getProtectionDomain().getCodeSource().getLocation().toURI()).getPath();
    }
}
