/*
 * Tests the ConfiguracionCFDi tree of empresas, sucursales and series. It covers writing the tree
 * to XML and reading it back, lookups, per-type folder settings, id propagation, and defaults when
 * the file is missing. ejemplo builds a fresh configuration with new, so these tests leave the
 * shared singleton used by the database tests alone. Many sucursal settings are keyed by
 * comprobante type or PAC name, and the asserts show which keys give a value and which give null
 * or 0.
 */
package com.welrorel.cfdicore.configuracion.cfdi;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.welrorel.cfdicore.bd.catalogos.c_Estado;
import com.welrorel.cfdicore.bd.catalogos.c_RegimenFiscal;
import com.welrorel.cfdicore.configuracion.Series;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.LocalDate;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ConfiguracionCFDiTest {

    @TempDir
    Path dir;

    /** Dos empresas con sucursales, series, carpetas, credenciales de PAC y catálogos. */
    private static ConfiguracionCFDi ejemplo() {
        ConfiguracionCFDi c = new ConfiguracionCFDi();
        c.setPuertoApp("12312");
        c.setServidor("localhost");
        c.setInstancia("PostgreSQL");
        c.setDatabase("cfdi");
        c.setUss("sa");
        // The password holds XML special characters and quotes, to check they are escaped on write
        // and restored on read.
        c.setPass("clave <&> \"rara\"");
        c.setTipoRespaldo("porFecha");
        c.setHoraRespaldo("23");

        ConfiguracionEmpresaCFDi a = new ConfiguracionEmpresaCFDi(1, "AAA010101AAA", "Empresa Ñandú");
        // Enabling takes the app port, so the empresa counts as enabled only for that port;
        // another port or null gives false.
        a.setHabilitarEmpresa(true, "12312");
        a.setRegimenFiscal(new c_RegimenFiscal("601", "General de Ley", false, true, LocalDate.of(2022, 1, 1), null));
        a.setEstado(new c_Estado("JAL", "MEX", "Jalisco"));
        a.setDistribucion("DÍA");
        a.setPrueba(true);
        a.setContraseñaSello("12345678a");
        ConfiguracionSucursalCFDi matriz = new ConfiguracionSucursalCFDi(10, 1, "Matriz", "");
        matriz.addSerie(new Series(100, 10, "A"));
        matriz.addSerie(new Series(101, 10, "NC"));
        matriz.setHabilitarSucursal(true, "12312");
        matriz.setPAC("PROD");
        // CSD values are stored per PAC name, and null is also a valid key, as getCuentaCSD(null)
        // shows.
        matriz.setContratoCSD("contrato-prod", "PROD");
        matriz.setContraseñaCSD("pw-fel", "FEL");
        matriz.setCuentaCSD("sin-pac", null);
        matriz.setTxtPendientes("/datos/pendientes", "I");
        matriz.setTxtPendientes("/datos/pagos/", "P");
        matriz.setTxtPlantillaO("/plantillas/factura.jasper", "I");
        matriz.setContadoO(2, "I");
        matriz.setPuerto(587);
        matriz.setPdfOContado(true);
        matriz.setMensaje("<p>Factura #SF#</p>");
        matriz.setcp("44100");
        a.addSucursal(matriz);
        a.addSucursal(new ConfiguracionSucursalCFDi(11, 1, "Norte", ""));
        c.addEmpresa(a);

        ConfiguracionEmpresaCFDi b = new ConfiguracionEmpresaCFDi(2, "BBB020202BBB", "Otra");
        b.setHabilitarEmpresa(true, "5000");
        ConfiguracionSucursalCFDi unica = new ConfiguracionSucursalCFDi(20, 2, "Única", "");
        unica.addSerie(new Series(200, 20, "B"));
        b.addSucursal(unica);
        c.addEmpresa(b);
        return c;
    }

    @Test
    void escritaYLeidaEsIgual() throws Exception {
        // The Sistema folder does not exist in the fresh temp dir, so writing must create it.
        String f1 = dir.resolve("Sistema/config.xml").toString();
        String f2 = dir.resolve("otra.xml").toString();
        ejemplo().escribirConfiguracion(f1);
        ConfiguracionCFDi leida = ConfiguracionCFDi.leerConfiguracion(f1);
        // Writing the read copy and comparing the two files as text shows nothing is lost or
        // reordered in a round trip.
        leida.escribirConfiguracion(f2);
        assertEquals(Files.readString(Path.of(f1)), Files.readString(Path.of(f2)));

        assertEquals("clave <&> \"rara\"", leida.getPass());
        assertEquals(2, leida.getEmpresas().size());
        // Lookup by RFC ignores case.
        ConfiguracionEmpresaCFDi a = leida.getEmpresa("aaa010101aaa");
        assertSame(a, a.getEmisor());
        assertEquals("AAA010101AAA - Empresa Ñandú", a.toString());
        assertEquals("DÍA", a.getDistribucion());
        assertTrue(a.isPrueba());
        assertEquals("General de Ley", a.getRegimenFiscal().getDescripcion());
        assertEquals(LocalDate.of(2022, 1, 1), a.getRegimenFiscal().getFechaInicial());
        assertTrue(a.getRegimenFiscal().getMoral());
        // c_Estado equality depends only on its key here, while the state name is still restored.
        assertEquals(new c_Estado("JAL", null, null), a.getEstado());
        assertEquals("Jalisco", a.getEstado().getNombreEstado());

        ConfiguracionSucursalCFDi cs = a.getSucursales().get(0);
        assertEquals("Matriz", cs.toString());
        assertEquals("[A, NC]", cs.getSeries().toString());
        assertEquals(100, cs.getSeries().get(0).getId_Serie());
        assertEquals("contrato-prod", cs.getContratoCSD("PROD"));
        // Values stay under their own PAC key, so the PROD contract is not returned for FEL.
        assertNull(cs.getContratoCSD("FEL"));
        assertEquals("pw-fel", cs.getContraseñaCSD("FEL"));
        assertEquals("sin-pac", cs.getCuentaCSD(null));
        assertEquals(2, cs.getContadoO("I"));
        // A type with no count set gives 0 rather than null.
        assertEquals(0, cs.getContadoO("E"));
        assertEquals(587, cs.getPuerto());
        assertTrue(cs.isPdfOContado());
        assertEquals("<p>Factura #SF#</p>", cs.getMensaje());
        assertEquals("44100", cs.getcp());
        assertEquals("/plantillas/factura.jasper", cs.getTxtPlantillaO("I"));
    }

    @Test
    void carpetasTerminanEnSeparadorYVaciasSonNull() {
        ConfiguracionSucursalCFDi cs = new ConfiguracionSucursalCFDi(-1, -1, "S", "");
        // A folder without a trailing separator gets File.separator appended. One already ending
        // in a backslash is kept as is. Blank or empty values become null and are not counted, so
        // only two error folders remain.
        cs.setTxtErrores("/datos/errores", "I");
        cs.setTxtErrores("C:\\errores\\", "E");
        cs.setTxtErrores("  ", "P");
        cs.setTxtPrincipal("");
        assertEquals("/datos/errores" + File.separator, cs.getTxtErrores("I"));
        assertEquals("C:\\errores\\", cs.getTxtErrores("E"));
        assertNull(cs.getTxtErrores("P"));
        assertNull(cs.getTxtPrincipal());
        assertEquals(2, cs.getTxtErrores().size());
        assertTrue(cs.getTxtPendientes().isEmpty());
    }

    @Test
    void busquedasPorSerieRfcIdYPuerto() {
        ConfiguracionCFDi c = ejemplo();
        ConfiguracionEmpresaCFDi a = c.getEmpresa("AAA010101AAA");
        ConfiguracionEmpresaCFDi b = c.getEmpresa("BBB020202BBB");
        // On the configuration, getSucursal searches by serie across all empresas and is
        // case-sensitive, so "a" and a sucursal name both give null.
        assertEquals("Matriz", c.getSucursal("NC").getNombre());
        assertEquals("Única", c.getSucursal("B").getNombre());
        assertNull(c.getSucursal("a"));
        assertNull(c.getSucursal("Matriz"));
        assertSame(b, c.getEmpresaSerie("B"));
        assertNull(c.getEmpresaSerie("Z"));
        assertSame(b, c.getEmpresaId(2));
        assertNull(c.getEmpresaId(3));
        // On an empresa, getSucursal takes the sucursal name, and getSucursalSerie searches only
        // that empresa's own sucursales.
        assertEquals("Norte", a.getSucursal("Norte").getNombre());
        assertNull(a.getSucursal("A"));
        assertNull(a.getSucursalSerie("B"));

        assertTrue(a.isHabilitarEmpresa("12312"));
        assertFalse(a.isHabilitarEmpresa("5000"));
        assertFalse(a.isHabilitarEmpresa(null));
        assertTrue(b.isHabilitarEmpresa("5000"));
        assertTrue(a.getSucursales().get(0).isHabilitarSucursal("12312"));
        assertFalse(a.getSucursales().get(1).isHabilitarSucursal("12312"));

        // Removing serie NC makes the global lookup fail, and removeEmpresa accepts the RFC in any
        // case.
        a.getSucursales().get(0).removeSerie("NC");
        assertNull(c.getSucursal("NC"));
        a.removeSucursales("Norte");
        assertEquals(1, a.getSucursales().size());
        c.removeEmpresa("bbb020202bbb");
        assertNull(c.getEmpresaSerie("B"));
    }

    @Test
    void idsNuevosPasanALasSucursalesYSeries() {
        ConfiguracionEmpresaCFDi ce = new ConfiguracionEmpresaCFDi(-1, "CCC030303CCC", "");
        ConfiguracionSucursalCFDi cs = new ConfiguracionSucursalCFDi(-1, ce.getId_Empresa(), "S", "");
        cs.addSerie(new Series(-1, cs.getId_Sucursal(), "X"));
        ce.addSucursal(cs);
        // Ids set after the objects are linked still reach the children: setId_Empresa updates the
        // sucursal, and setId_Sucursal updates its series.
        ce.setId_Empresa(7);
        cs.setId_Sucursal(8);
        assertEquals(7, cs.getId_Empresa());
        assertEquals(8, cs.getSeries().get(0).getId_Sucursal());
    }

    @Test
    void sinArchivoEsVaciaYElKeystoreSaleDeAjustes() throws Exception {
        // A missing file yields an empty configuration instead of an error, and the keystore path
        // and password fall back to defaults.
        ConfiguracionCFDi vacia = ConfiguracionCFDi.leerConfiguracion(dir.resolve("no.xml").toString());
        assertTrue(vacia.getEmpresas().isEmpty());
        assertNull(vacia.getPuertoApp());
        assertFalse(vacia.getConfiguracionDatabase());
        assertEquals(new File("Sistema", "keystore.jks"), ConfiguracionCFDi.keyStoreDe(vacia));
        assertEquals("corasa-sellos", ConfiguracionCFDi.passwordDe(vacia));

        Path xml = dir.resolve("config.xml");
        // Only keyStore and password are set, and keyStoreDe and passwordDe take them from the
        // file.
        Files.writeString(xml, "<configuracion><keyStore>llaves/sellos.jks</keyStore>"
                + "<password>secreto</password></configuracion>", StandardCharsets.UTF_8);
        ConfiguracionCFDi c = ConfiguracionCFDi.leerConfiguracion(xml.toString());
        assertEquals(new File("llaves/sellos.jks"), ConfiguracionCFDi.keyStoreDe(c));
        assertEquals("secreto", ConfiguracionCFDi.passwordDe(c));

        // Truncated XML must throw, unlike a missing file.
        Files.writeString(xml, "<configuracion><empresas>", StandardCharsets.UTF_8);
        assertThrows(Exception.class, () -> ConfiguracionCFDi.leerConfiguracion(xml.toString()));
    }
}
