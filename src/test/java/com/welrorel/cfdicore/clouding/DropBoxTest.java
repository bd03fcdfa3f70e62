/*
 * Tests DropBox uploads against a local DropBoxStub that is started for each test, with a storage
 * folder under the temp dir. DropBox is pointed at the stub through the dropbox.url and
 * dropbox.token system properties. These are set before each test and cleared afterwards so they
 * don't carry into other tests.
 */
package com.welrorel.cfdicore.clouding;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.welrorel.cfdicore.configuracion.cfdi.ConfiguracionEmpresaCFDi;
import java.io.File;
import java.io.IOException;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import stubs.DropBoxStub;

class DropBoxTest {

    @TempDir
    Path tmp;

    private DropBoxStub servicio;
    private File xml;
    private final ConfiguracionEmpresaCFDi ce = new ConfiguracionEmpresaCFDi(1, "EKU9003173C9", "Escuela Kemper Urgate");

    @BeforeEach
    void iniciar() throws IOException {
        // Port 0 lets the stub pick a free port, which getPort reports.
        servicio = new DropBoxStub(0, tmp.resolve("nube"), "token-prueba").start();
        System.setProperty("dropbox.url", "http://127.0.0.1:" + servicio.getPort() + "/dropbox");
        System.setProperty("dropbox.token", "token-prueba");
        xml = tmp.resolve("A-15.xml").toFile();
        Files.write(xml.toPath(), "<cfdi:Comprobante Folio=\"15\"/>".getBytes(StandardCharsets.UTF_8));
    }

    @AfterEach
    void detener() {
        servicio.stop();
        System.clearProperty("dropbox.url");
        System.clearProperty("dropbox.token");
    }

    @Test
    void subeALaCarpetaDeLaEmpresa() throws Exception {
        new DropBox(ce).cargarArchivo(xml);
        // The upload is expected under a folder named after the company RFC, keeping the file's
        // own name.
        Path guardado = tmp.resolve("nube").resolve("EKU9003173C9").resolve("A-15.xml");
        assertArrayEquals(Files.readAllBytes(xml.toPath()), Files.readAllBytes(guardado));
    }

    @Test
    void fallaSiElServicioNoLoGuarda() throws IOException {
        // A token the stub rejects must raise IOException and create no company folder.
        System.setProperty("dropbox.token", "otro");
        assertThrows(IOException.class, () -> new DropBox(ce).cargarArchivo(xml));
        assertFalse(Files.exists(tmp.resolve("nube").resolve("EKU9003173C9")));

        int libre;
        // Opening and closing a socket on port 0 yields a port with no listener, so the second
        // upload cannot connect and must also end in IOException.
        try (ServerSocket s = new ServerSocket(0)) {
            libre = s.getLocalPort();
        }
        System.setProperty("dropbox.url", "http://127.0.0.1:" + libre + "/dropbox");
        System.setProperty("dropbox.token", "token-prueba");
        assertThrows(IOException.class, () -> new DropBox(ce).cargarArchivo(xml));
    }
}
