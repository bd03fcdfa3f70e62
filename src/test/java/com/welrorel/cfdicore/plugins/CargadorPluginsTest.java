/*
 * Checks that CargadorPlugins discovers CorasaPlugin implementations through the META-INF/services
 * entry of jars in a folder. The test compiles a tiny plugin with the system Java compiler and
 * packs it into plugins/demo.jar, next to a text file that is not a jar. It then loads that
 * folder. Finally it loads a missing folder, which must leave the plugin list empty.
 */
package com.welrorel.cfdicore.plugins;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;
import javafx.scene.input.KeyCombination;
import javax.tools.ToolProvider;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class CargadorPluginsTest {

    @Test
    void encuentraElPluginDeUnJar(@TempDir Path dir) throws Exception {
        Path src = dir.resolve("src/demo/Demo.java");
        Files.createDirectories(src.getParent());
        Files.writeString(src, "package demo; public class Demo implements com.welrorel.cfdicore.plugins.CorasaPlugin {"
                + " public String getNombrePlugin() { return \"Divisor demo\"; }"
                + " public void inicializar() {}"
                + " public javafx.scene.input.KeyCombination getAccelerator() { return null; } }");
        // The compile classpath holds the locations of CorasaPlugin and KeyCombination, because
        // the plugin interface refers to the JavaFX type.
        String cp = ubicacion(CorasaPlugin.class) + File.pathSeparator + ubicacion(KeyCombination.class);
        Path clases = dir.resolve("clases");
        // An exit code of zero means the compiler wrote Demo.class under clases.
        assertEquals(0, ToolProvider.getSystemJavaCompiler().run(null, null, null,
                "-cp", cp, "-d", clases.toString(), src.toString()));

        Path plugins = Files.createDirectories(dir.resolve("plugins"));
        try (JarOutputStream jar = new JarOutputStream(Files.newOutputStream(plugins.resolve("demo.jar")))) {
            jar.putNextEntry(new JarEntry("demo/Demo.class"));
            jar.write(Files.readAllBytes(clases.resolve("demo/Demo.class")));
            jar.putNextEntry(new JarEntry("META-INF/services/" + CorasaPlugin.class.getName()));
            jar.write("demo.Demo\n".getBytes(StandardCharsets.UTF_8));
        }
        // The non-jar file must be skipped, so exactly one plugin is expected.
        Files.writeString(plugins.resolve("leeme.txt"), "no es jar");

        // The folder path is passed with a trailing separator.
        CargadorPlugins.cargarPlugins(plugins + File.separator);
        CorasaPlugin[] encontrados = CargadorPlugins.getPlugins();
        assertEquals(1, encontrados.length);
        assertEquals("Divisor demo", encontrados[0].getNombrePlugin());

        // Loading a missing folder replaces the earlier result with an empty array instead of
        // keeping the demo plugin.
        CargadorPlugins.cargarPlugins(dir.resolve("no-existe").toString());
        assertEquals(0, CargadorPlugins.getPlugins().length);
    }

    /**
     * Path of the jar or classes directory that the class was loaded from.
     */
    private static String ubicacion(Class<?> c) throws Exception {
        return new File(c.getProtectionDomain().getCodeSource().getLocation().toURI()).getPath();
    }
}
