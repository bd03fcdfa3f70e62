/*
 * Integration tests that run the DAOs and CFDiBD against a live database whose connection comes
 * from system properties. configurar runs once before all tests and points the shared
 * ConfiguracionCFDi singleton at that database; CargaCatalogosTest reuses it. The helpers save a
 * client, then a document, then its XML, because each row needs the id of the one before it. The
 * tests delete nothing, so claves, series and RFCs get random suffixes from id() to keep runs from
 * colliding with earlier data.
 */
package com.welrorel.cfdicore.bd;

import static org.junit.jupiter.api.Assertions.*;

import com.welrorel.cfdicore.bd.tablas.Acuses;
import com.welrorel.cfdicore.bd.tablas.CFDi;
import com.welrorel.cfdicore.bd.tablas.Clientes;
import com.welrorel.cfdicore.bd.tablas.Documentos;
import com.welrorel.cfdicore.bd.tablas.Pagos;
import com.welrorel.cfdicore.configuracion.Series;
import com.welrorel.cfdicore.configuracion.cfdi.ConfiguracionCFDi;
import com.welrorel.cfdicore.configuracion.cfdi.ConfiguracionEmpresaCFDi;
import com.welrorel.cfdicore.configuracion.cfdi.ConfiguracionSucursalCFDi;

import java.io.File;
import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.LocalDateTime;
import java.util.List;
import java.util.UUID;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Pruebas de CFDiBD y los DAO contra MariaDB (cfdicorasa en 127.0.0.1, corasa/corasa; se cambian con -Dbd.servidor,
 * -Dbd.database, -Dbd.usuario, -Dbd.password y -Dbd.instancia).
 */
public class BDTest {

    static final String INSTANCIA = System.getProperty("bd.instancia", "MySQL");
    static final String SERVIDOR = System.getProperty("bd.servidor", "127.0.0.1:3306");
    static final String DATABASE = System.getProperty("bd.database", "cfdicorasa");
    static final String USUARIO = System.getProperty("bd.usuario", "corasa");
    static final String PASSWORD = System.getProperty("bd.password", "corasa");

    /** Apunta la configuración en memoria a la base de pruebas. */
    public static ConfiguracionCFDi configurar() throws Exception {
        // getInstance returns the shared configuration, so these setters change the connection for
        // anything else in the same JVM that reads that instance.
        ConfiguracionCFDi c = ConfiguracionCFDi.getInstance();
        c.setServidor(SERVIDOR);
        c.setInstancia(INSTANCIA);
        c.setDatabase(DATABASE);
        c.setUss(USUARIO);
        c.setPass(PASSWORD);
        return c;
    }

    @BeforeAll
    static void antes() throws Exception {
        configurar();
    }

    /**
     * Eight uppercase hex characters taken from a random UUID, e.g. "3F2A9C1B", enough to keep
     * clave, serie and RFC values unique per run.
     */
    private static String id() {
        return UUID.randomUUID().toString().substring(0, 8).toUpperCase();
    }

    /**
     * Tests read the client id from the object ClientesDAO returns, so the DAO has to fill in the
     * generated id.
     */
    private static Clientes cliente(String clave, String rfc) throws Exception {
        Clientes c = new Clientes();
        c.setId_Empresa(1);
        c.setClave(clave);
        c.setRfc(rfc);
        c.setRazonSocial("Cliente " + clave);
        return ClientesDAO.guardarCliente(c);
    }

    /**
     * folioL is used both as the numeric folio and as the folio within serieL, while serie stays
     * fixed at F. Lookups by serie therefore go through serieL. The fixed emission time lets a
     * test compare the value read back to the second.
     */
    private static Documentos documento(Clientes c, String tipo, String serieL, long folioL, String total) throws Exception {
        Documentos d = new Documentos();
        d.setId_Empresa(1);
        d.setId_Sucursal(1);
        d.setId_Cliente(c.getId_Cliente());
        d.setEstatus(true);
        d.setFechaEmision(LocalDateTime.of(2024, 5, 2, 10, 30, 15));
        d.setSerie("F");
        d.setFolio(folioL);
        d.setSerieL(serieL);
        d.setFolioL(folioL);
        d.setTipoComprobante(tipo);
        d.setMoneda("MXN");
        d.setUUID(UUID.randomUUID().toString().toUpperCase());
        d.setTotal(new BigDecimal(total));
        return DocumentosDAO.guardarDocumento(d);
    }

    private static void cfdi(Documentos d, String xml) throws Exception {
        CFDi x = new CFDi();
        // The CFDi row copies both the document id and the UUID so it can be read back by either
        // key.
        x.setId_Documento(d.getId_Documento());
        x.setUUID(d.getUUID());
        x.setCFDi(xml);
        CfdiDAO.guardarCFDi(x);
    }

    @Test
    void clienteGuardadoYHalladoPorClaveSinDuplicarse() throws Exception {
        String clave = "CL" + id();
        Clientes c = cliente(clave, "XAXX010101000");
        assertTrue(c.getId_Cliente() > 0);

        Clientes hallado = ClientesDAO.getClienteClave(clave, 1);
        assertEquals(c.getId_Cliente(), hallado.getId_Cliente());
        assertEquals("XAXX010101000", hallado.getRfc());
        // Lookup by clave is scoped by empresa, so the same clave under empresa 2 must give null.
        assertNull(ClientesDAO.getClienteClave(clave, 2));

        // Un objeto nuevo con la misma clave actualiza al mismo cliente.
        Clientes otra = cliente(clave, "AAA010101AAA");
        assertEquals(c.getId_Cliente(), otra.getId_Cliente());
        assertEquals("AAA010101AAA", ClientesDAO.getClienteClave(clave, 1).getRfc());
        // contains relies on Clientes equality, so the returned object must match a row in the
        // full list.
        assertTrue(ClientesDAO.getClientes().contains(otra));
    }

    @Test
    void documentoHalladoPorSerieFolioYPorUUID() throws Exception {
        Clientes c = cliente("CL" + id(), "XAXX010101000");
        String serie = "S" + id();
        Documentos d = documento(c, "I", serie, 77, "116.00");
        assertTrue(d.getId_Documento() > 0);

        // The folio is passed as text. "A1" must give null rather than a parse error, and so must
        // a folio with no row.
        Documentos porFolio = DocumentosDAO.getDocumento(serie, "77", 1);
        assertEquals(d, porFolio);
        // compareTo is used because BigDecimal.equals treats 116.00 and 116 as different, and the
        // stored scale may differ from the one sent.
        assertEquals(0, new BigDecimal("116").compareTo(porFolio.getTotal()));
        assertEquals(LocalDateTime.of(2024, 5, 2, 10, 30, 15), porFolio.getFechaEmision());
        assertNull(DocumentosDAO.getDocumento(serie, "78", 1));
        assertNull(DocumentosDAO.getDocumento(serie, "A1", 1));

        Documentos porUUID = DocumentosDAO.getDocumento(d.getUUID());
        assertEquals(d.getId_Documento(), porUUID.getId_Documento());
        assertNull(DocumentosDAO.getDocumento("NO-EXISTE"));

        // Guardar otra vez el mismo UUID actualiza la fila.
        Documentos again = new Documentos();
        again.setId_Cliente(c.getId_Cliente());
        again.setTipoComprobante("I");
        again.setUUID(d.getUUID());
        again.setSerieL(serie);
        again.setFolioL(77);
        again.setId_Empresa(1);
        assertEquals(d.getId_Documento(), DocumentosDAO.guardarDocumento(again).getId_Documento());
    }

    @Test
    void cfdiGuardadoYLeido() throws Exception {
        Clientes c = cliente("CL" + id(), "XAXX010101000");
        Documentos d = documento(c, "I", "S" + id(), 1, "10");
        // The ñ checks that non-ASCII text comes back from the database unchanged.
        cfdi(d, "<cfdi:Comprobante Total=\"10\">ñ</cfdi:Comprobante>");
        assertEquals("<cfdi:Comprobante Total=\"10\">ñ</cfdi:Comprobante>", CfdiDAO.getCFDi(d.getId_Documento()).getCFDi());
        // A second save for the same document replaces the stored XML, which is read back this
        // time by UUID.
        cfdi(d, "<segundo/>");
        assertEquals("<segundo/>", CfdiDAO.getCFDi(d.getUUID()).getCFDi());
        // The fresh client has only this document, so getLastDocumento must return it.
        assertEquals(d.getId_Documento(), DocumentosDAO.getLastDocumento(c).getId_Documento());
        // A negative id is expected to throw rather than return null.
        assertThrows(Exception.class, () -> CfdiDAO.getCFDi(-5));
    }

    @Test
    void documentoMarcadoCancelado() throws Exception {
        // A per-run RFC ensures getDocumentoRFCCliente sees only this test's document.
        String rfc = "C" + id() + "AB1";
        Clientes c = cliente("CL" + id(), rfc);
        Documentos d = documento(c, "I", "S" + id(), 5, "50");
        assertEquals(1, DocumentosDAO.getDocumentoRFCCliente(c).size());

        Acuses a = new Acuses();
        a.setId_Documento(d.getId_Documento());
        a.setUUID(d.getUUID());
        a.setAcuse("<Acuse/>");
        // Saving the same acuse twice must not fail, so a repeated cancellation is tolerated.
        AcusesDAO.guardaAcuseCancelacion(a);
        AcusesDAO.guardaAcuseCancelacion(a);
        // Marking the document cancelled turns estatus false, and cancelled documents drop out of
        // the RFC lookup.
        AcusesDAO.setCanceladoDocumento(d.getUUID());

        assertEquals("<Acuse/>", AcusesDAO.getAcuse(d.getUUID()).getAcuse());
        assertFalse(DocumentosDAO.getDocumento(d.getUUID()).isEstatus());
        assertTrue(DocumentosDAO.getDocumentoRFCCliente(c).isEmpty());
    }

    @Test
    void configuracionDeEmpresaRecibeIdsNuevos() throws Exception {
        // Ids of -1 mark new objects. After the save, the generated ids must be written back into
        // the objects and passed down to the sucursal and its serie.
        ConfiguracionEmpresaCFDi ce = new ConfiguracionEmpresaCFDi(-1, "E" + id() + "AB1", "");
        ConfiguracionSucursalCFDi cs = new ConfiguracionSucursalCFDi(-1, -1, "Matriz", "");
        cs.addSerie(new Series(-1, -1, "A"));
        ce.addSucursal(cs);

        ConfiguracionDAO.saveConfiguracionesEmpresa(ce);
        int idEmpresa = ce.getId_Empresa(), idSucursal = cs.getId_Sucursal(), idSerie = cs.getSeries().get(0).getId_Serie();
        assertTrue(idEmpresa > 0 && idSucursal > 0 && idSerie > 0);
        assertEquals(idEmpresa, cs.getId_Empresa());
        assertEquals(idSucursal, cs.getSeries().get(0).getId_Sucursal());

        // The second save adds serie B to objects that are already stored. Existing ids must stay
        // the same, and only the new serie gets a fresh, larger id.
        cs.addSerie(new Series(-1, idSucursal, "B"));
        ConfiguracionDAO.saveConfiguracionesEmpresa(ce);
        assertEquals(idEmpresa, ce.getId_Empresa());
        assertEquals(idSucursal, cs.getId_Sucursal());
        assertEquals(idSerie, cs.getSeries().get(0).getId_Serie());
        assertTrue(cs.getSeries().get(1).getId_Serie() > idSerie);
    }

    @Test
    void pagosDeUnaFacturaPagada() throws Exception {
        Clientes c = cliente("CL" + id(), "XAXX010101000");
        Documentos factura = documento(c, "I", "S" + id(), 1, "100");
        Documentos otra = documento(c, "I", "S" + id(), 2, "300");
        Documentos pago = documento(c, "P", "P" + id(), 1, "0");
        // The payment XML is the only link between the payment and the invoices, because getPagos
        // reads its DoctoRelacionado entries. The factura UUID is lowercased to show that matching
        // ignores case. Here factura appears once with 40, and otra appears twice, with 100 and
        // 50.
        cfdi(pago, "<cfdi:Comprobante xmlns:cfdi=\"http://www.sat.gob.mx/cfd/4\" xmlns:pago20=\"http://www.sat.gob.mx/Pagos20\">"
                + "<cfdi:Complemento><pago20:Pagos><pago20:Pago Monto=\"140\">"
                + "<pago20:DoctoRelacionado IdDocumento=\"" + factura.getUUID().toLowerCase() + "\" ImpPagado=\"40.00\"/>"
                + "<pago20:DoctoRelacionado IdDocumento=\"" + otra.getUUID() + "\" ImpPagado=\"100.00\"/>"
                + "</pago20:Pago><pago20:Pago Monto=\"50\">"
                + "<pago20:DoctoRelacionado IdDocumento=\"" + otra.getUUID() + "\" ImpPagado=\"50\"/>"
                + "</pago20:Pago></pago20:Pagos></cfdi:Complemento></cfdi:Comprobante>");
        // One Pagos row per pago20:Pago element, both stored for the same payment document.
        for (String monto : new String[]{"140", "50"}) {
            Pagos p = new Pagos();
            p.setId_Documento(pago.getId_Documento());
            p.setUUID(pago.getUUID());
            p.setFechaPago(LocalDateTime.of(2024, 6, 1, 12, 0));
            p.setMonto(new BigDecimal(monto));
            PagosDAO.guardarPago(p);
        }

        List<Pagos> deFactura = PagosDAO.getPagos(factura.getId_Documento());
        assertEquals(1, deFactura.size());
        // The monto returned is the ImpPagado of the related document, 40, not the Monto of its
        // pago, 140.
        assertEquals(0, new BigDecimal("40").compareTo(deFactura.get(0).getMonto()));
        assertEquals(pago.getId_Documento(), deFactura.get(0).getId_Documento());
        assertEquals(2, PagosDAO.getPagos(otra.getId_Documento()).size());
        // The payment document is not listed as related to itself, so it gets no pagos.
        assertTrue(PagosDAO.getPagos(pago.getId_Documento()).isEmpty());

        // Un complemento cancelado ya no cuenta.
        AcusesDAO.setCanceladoDocumento(pago.getUUID());
        assertTrue(PagosDAO.getPagos(factura.getId_Documento()).isEmpty());
    }

    @Test
    void pruebaDeConexion() throws Exception {
        // testConnection returns normally with good credentials and throws with a wrong password.
        CFDiBD.testConnection(SERVIDOR, INSTANCIA, DATABASE, USUARIO, PASSWORD);
        assertThrows(Exception.class, () -> CFDiBD.testConnection(SERVIDOR, INSTANCIA, DATABASE, USUARIO, PASSWORD + "x"));
        assertNotNull(CFDiBD.getInstance());
    }

    @Test
    void respaldoConservaSoloLaCantidadIndicada(@TempDir Path carpeta) throws Exception {
        CFDiBD bd = CFDiBD.getInstance();
        // Three backups with a limit of 2 must leave only two files, so the older files are
        // removed.
        for (int i = 0; i < 3; i++) {
            bd.backupDB(carpeta.toString(), "Respaldo de prueba", 2);
        }
        File[] archivos = carpeta.toFile().listFiles();
        assertEquals(2, archivos.length);
        // Either remaining file serves, since both must start with the given text as an SQL
        // comment and include the documentos table definition.
        String dump = new String(Files.readAllBytes(archivos[0].toPath()), StandardCharsets.UTF_8);
        assertTrue(dump.startsWith("-- Respaldo de prueba"));
        assertTrue(dump.toLowerCase().matches("(?s).*create table [`a-z.]*documentos.*"));

        // A limit of 0 removes nothing, so the count grows to 3.
        bd.backupDB(carpeta.toString(), "Sin límite", 0);
        assertEquals(3, carpeta.toFile().listFiles().length);
        assertThrows(Exception.class, () -> bd.backupDB(null, "x", 0));
    }
}
