package com.welrorel.cfdicorasa.herramientas.complementopagos;

import static org.junit.jupiter.api.Assertions.*;

import com.welrorel.cfdicorasa.herramientas.complementopagos.pago.ComplementoPagosPagoController;
import com.welrorel.cfdicorasa.herramientas.complementopagos.pago.ComplementoPagosPagoProperties;
import com.welrorel.cfdicorasa.herramientas.complementopagos.pago.documentorelacionado.DocumentoRelacionadoController;
import com.welrorel.cfdicorasa.herramientas.complementopagos.pago.documentorelacionado.DocumentoRelacionadoProperties;
import com.welrorel.cfdicore.bd.CfdiDAO;
import com.welrorel.cfdicore.bd.ClientesDAO;
import com.welrorel.cfdicore.bd.DocumentosDAO;
import com.welrorel.cfdicore.bd.PagosDAO;
import com.welrorel.cfdicore.bd.catalogos.c_FormaPago;
import com.welrorel.cfdicore.bd.catalogos.c_Moneda;
import com.welrorel.cfdicore.bd.catalogos.c_RegimenFiscal;
import com.welrorel.cfdicore.bd.tablas.CFDi;
import com.welrorel.cfdicore.bd.tablas.Clientes;
import com.welrorel.cfdicore.bd.tablas.Documentos;
import com.welrorel.cfdicore.bd.tablas.Pagos;
import com.welrorel.cfdicore.configuracion.Series;
import com.welrorel.cfdicore.configuracion.cfdi.ConfiguracionCFDi;
import com.welrorel.cfdicore.configuracion.cfdi.ConfiguracionEmpresaCFDi;
import com.welrorel.cfdicore.configuracion.cfdi.ConfiguracionSucursalCFDi;
import com.welrorel.cfdicore.txt.Complementos.RecepcionPagos.PagoDocumentoRelacionado;
import com.welrorel.cfdicore.txt.Complementos.RecepcionPagos.PagosImpuestosTrasladados;
import com.welrorel.cfdicore.txt.Complementos.RecepcionPagos.PagosPadre;
import com.welrorel.cfdicore.txt.Complementos.RecepcionPagos.RecepcionPagos;
import com.welrorel.cfdicore.txt.Complementos.RecepcionPagos.RecepcionPagosTotales;
import com.welrorel.cfdicore.txt.TXT;

import java.io.File;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

import javafx.application.Platform;
import javafx.fxml.FXMLLoader;
import javafx.scene.Parent;
import javafx.scene.Scene;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonType;
import javafx.scene.control.ComboBox;
import javafx.scene.control.DatePicker;
import javafx.scene.control.DialogPane;
import javafx.scene.control.TextField;
import javafx.stage.Stage;
import javafx.stage.Window;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * Complemento de pagos contra MariaDB (cfdicorasa en 127.0.0.1, corasa/corasa): un cliente con dos facturas de IVA 16%
 * guardadas con su CFDi; Pagos2Txt escribe el TXT del pago en pendientes y la ventana del documento relacionado propone
 * la parcialidad y el saldo a partir de los pagos guardados. Corre con pantalla (xvfb-run -a).
 */
class ComplementoPagosTest {

    static ConfiguracionEmpresaCFDi empresa;
    static File pendientes;
    static Clientes cliente;
    static Documentos facturaA, facturaB;
    static final c_Moneda MXN = new c_Moneda("MXN", "Peso Mexicano", "2", null, null);

    @BeforeAll
    static void antes() throws Exception {
        try {
            Platform.startup(() -> { });
        } catch (IllegalStateException yaIniciado) {
            // el toolkit ya estaba iniciado
        }
        Platform.setImplicitExit(false);
        pendientes = new File("pendientes").getAbsoluteFile();
        pendientes.mkdirs(); // como lo deja el configurador
        ConfiguracionCFDi c = ConfiguracionCFDi.getInstance();
        c.setServidor("127.0.0.1:3306");
        c.setInstancia("MySQL");
        c.setDatabase("cfdicorasa");
        c.setUss("corasa");
        c.setPass("corasa");
        empresa = new ConfiguracionEmpresaCFDi(1, "EKU9003173C9", "ESCUELA KEMPER URGATE");
        empresa.setCp("64000");
        empresa.setRegimenFiscal(new c_RegimenFiscal("601", null, true, true, null, null));
        ConfiguracionSucursalCFDi s = new ConfiguracionSucursalCFDi(1, 1, "Matriz", "Matriz");
        s.addSerie(new Series(1, 1, "P"));
        s.setTxtPendientes(pendientes.getPath(), "P");
        empresa.addSucursal(s);
        c.addEmpresa(empresa);
        c.escribirConfiguracion(ConfiguracionCFDi.location);
        assertTrue(new File(ConfiguracionCFDi.location).isFile());

        cliente = new Clientes();
        cliente.setId_Empresa(1);
        cliente.setClave("CP-" + id().substring(0, 8));
        cliente.setRfc("URE180429TM6");
        cliente.setRazonSocial("UNIVERSIDAD ROBOTICA ESPAÑOLA");
        ClientesDAO.guardarCliente(cliente);
        facturaA = guardar("I", 11, "1000.00", "160.00", "1160.00", "");
        facturaB = guardar("I", 12, "2000.00", "320.00", "2320.00", "");
    }

    static String id() {
        return UUID.randomUUID().toString().toUpperCase();
    }

    /** Guarda un documento del cliente con su CFDi 4.0 timbrado (IVA 16% si lleva iva; pagos va en el Complemento). */
    static Documentos guardar(String tipo, long folio, String sub, String iva, String total, String pagos) throws Exception {
        String uuid = id();
        Documentos d = new Documentos();
        d.setId_Empresa(1);
        d.setId_Sucursal(1);
        d.setId_Cliente(cliente.getId_Cliente());
        d.setEstatus(true);
        d.setFechaEmision(LocalDateTime.of(2024, 5, tipo.equals("P") ? 1 : 2, 10, 0, (int) (folio % 60)));
        d.setSerie("F");
        d.setFolio(folio);
        d.setSerieL("F");
        d.setFolioL(folio);
        d.setMetodoPago(tipo.equals("P") ? null : "PPD");
        d.setTipoComprobante(tipo);
        d.setMoneda(tipo.equals("P") ? "XXX" : "MXN");
        d.setTipoCambios(BigDecimal.ONE);
        d.setUUID(uuid);
        d.setSubtotal(new BigDecimal(sub));
        d.setTotalTrasladados(iva == null ? null : new BigDecimal(iva));
        d.setTotal(new BigDecimal(total));
        DocumentosDAO.guardarDocumento(d);
        String tras = iva == null ? "" : "<cfdi:Traslado Base=\"" + sub + "\" Impuesto=\"002\" TipoFactor=\"Tasa\""
                + " TasaOCuota=\"0.160000\" Importe=\"" + iva + "\"/>";
        String xml = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<cfdi:Comprobante xmlns:cfdi=\"http://www.sat.gob.mx/cfd/4\""
                + " xmlns:tfd=\"http://www.sat.gob.mx/TimbreFiscalDigital\" xmlns:pago20=\"http://www.sat.gob.mx/Pagos20\""
                + " Version=\"4.0\" Serie=\"F\" Folio=\"" + folio + "\" Fecha=\"2024-05-02T10:00:00\" SubTotal=\"" + sub + "\""
                + " Moneda=\"" + d.getMoneda() + "\" Total=\"" + total + "\" TipoDeComprobante=\"" + tipo + "\" Exportacion=\"01\""
                + " LugarExpedicion=\"64000\"><cfdi:Emisor Rfc=\"EKU9003173C9\" Nombre=\"ESCUELA KEMPER URGATE\" RegimenFiscal=\"601\"/>"
                + "<cfdi:Receptor Rfc=\"URE180429TM6\" Nombre=\"UNIVERSIDAD ROBOTICA ESPAÑOLA\" DomicilioFiscalReceptor=\"65000\""
                + " RegimenFiscalReceptor=\"601\" UsoCFDI=\"G03\"/><cfdi:Conceptos><cfdi:Concepto ClaveProdServ=\"01010101\""
                + " Cantidad=\"1\" ClaveUnidad=\"H87\" Descripcion=\"X\" ValorUnitario=\"" + sub + "\" Importe=\"" + sub + "\""
                + " ObjetoImp=\"" + (iva == null ? "01\">" : "02\"><cfdi:Impuestos><cfdi:Traslados>" + tras
                + "</cfdi:Traslados></cfdi:Impuestos>") + "</cfdi:Concepto></cfdi:Conceptos>"
                + (iva == null ? "" : "<cfdi:Impuestos TotalImpuestosTrasladados=\"" + iva + "\"><cfdi:Traslados>" + tras
                + "</cfdi:Traslados></cfdi:Impuestos>")
                + "<cfdi:Complemento>" + pagos + "<tfd:TimbreFiscalDigital Version=\"1.1\" UUID=\"" + uuid + "\""
                + " FechaTimbrado=\"2024-05-02T10:00:05\" RfcProvCertif=\"SPR190613I52\" SelloCFD=\"a\""
                + " NoCertificadoSAT=\"30001000000500003456\" SelloSAT=\"b\"/></cfdi:Complemento></cfdi:Comprobante>";
        CFDi x = new CFDi();
        x.setId_Documento(d.getId_Documento());
        x.setUUID(uuid);
        x.setCFDi(xml);
        CfdiDAO.guardarCFDi(x);
        return d;
    }

    static DocumentoRelacionadoProperties relacionado(Documentos f, String ant, String pagado, String insoluto) {
        DocumentoRelacionadoProperties r = new DocumentoRelacionadoProperties();
        r.setDocumento(f);
        r.setIdDocumento(f.getUUID());
        r.setSerie(f.getSerie());
        r.setFolio(BigInteger.valueOf(f.getFolio()));
        r.setMoneda(MXN);
        r.setNumParcialidad(BigInteger.ONE);
        r.setSaldoAnterior(new BigDecimal(ant));
        r.setImportePagado(new BigDecimal(pagado));
        r.setSaldoRestante(new BigDecimal(insoluto));
        return r;
    }

    static <T> T enFx(Callable<T> c) throws Exception {
        FutureTask<T> t = new FutureTask<>(c);
        Platform.runLater(t);
        return t.get(30, TimeUnit.SECONDS);
    }

    /** Espera el diálogo abierto, lo acepta y da su encabezado y contenido. */
    static String dialogo() throws Exception {
        for (int i = 0; i < 200; i++) {
            String s = enFx(() -> {
                DialogPane dp = Window.getWindows().stream().filter(w -> w.getScene() != null)
                        .map(w -> w.getScene().getRoot()).filter(r -> r instanceof DialogPane)
                        .map(r -> (DialogPane) r).findFirst().orElse(null);
                if (dp == null) {
                    return null;
                }
                ((Button) dp.lookupButton(ButtonType.OK)).fire();
                return dp.getHeaderText() + " | " + dp.getContentText();
            });
            if (s != null) {
                return s;
            }
            Thread.sleep(50);
        }
        return fail("no apareció el diálogo");
    }

    static Map<String, Object> ventana(String fxml) throws Exception {
        return enFx(() -> {
            FXMLLoader loader = new FXMLLoader();
            Parent root = loader.load(ComplementoPagosTest.class.getResource(fxml).openStream());
            Stage st = new Stage();
            st.setScene(new Scene(root));
            st.show();
            loader.getNamespace().put("controlador", loader.getController());
            return loader.getNamespace();
        });
    }

    @Test
    void pagoSobreDosFacturasDaImpuestosProporcionalesYTotales() throws Exception {
        ComplementoPagosPagoProperties pago = new ComplementoPagosPagoProperties();
        pago.setFechaPago(LocalDate.of(2024, 5, 20));
        pago.setFormaPago(new c_FormaPago("03", "Transferencia", null, null));
        pago.setMoneda(MXN);
        pago.setTipoCambio(BigDecimal.ONE);
        pago.setMontoPagado(new BigDecimal("1740.00"));
        pago.getRegistros().add(relacionado(facturaA, "1160.00", "1160.00", "0.00"));
        pago.getRegistros().add(relacionado(facturaB, "2320.00", "580.00", "1740.00"));
        ComplementoPagosProperties p = new ComplementoPagosProperties();
        p.setConfiguracionEmpresa(empresa);
        p.setSerieFolio("P101");
        p.setFechaComp(LocalDate.of(2024, 5, 21));
        p.setHora(9);
        p.setMinuto(30);
        p.setSegundo(0);
        p.setCliente(cliente);
        p.getRegistros().add(pago);

        boolean ok = new Pagos2Txt(null, p).call();
        String msg = dialogo();
        assertTrue(ok, msg);
        assertTrue(msg.startsWith("Se ha generado correctamente el complemento de pago"), msg);

        TXT txt = new TXT(new File(pendientes, "P101.txt"), false);
        assertEquals("P", txt.getComprobante().getClaveCfdi().getC_TipoDeComprobante());
        assertEquals("65000", txt.getComprobante().getReceptor().getCodigoPostal());
        PagosPadre pp = (PagosPadre) txt.getComprobante().getComplementos().get(0);
        RecepcionPagos rp = pp.getPagos().get(0);
        assertEquals(0, new BigDecimal("1740").compareTo(rp.getMonto()));
        List<PagoDocumentoRelacionado> drs = rp.getDocumentosRelacionados();
        assertEquals(2, drs.size());
        assertEquals(facturaA.getUUID(), drs.get(0).getIdDocumento());
        assertEquals("02", drs.get(0).getObjetoImp().getC_ObjetoImp());
        // Factura A pagada toda: su IVA completo; factura B pagada 580 de 2320: la cuarta parte.
        traslado(drs.get(0).getImpuestosTrasladados(), "1000", "160");
        traslado(drs.get(1).getImpuestosTrasladados(), "500", "80");
        assertEquals(0, new BigDecimal("1740").compareTo(drs.get(1).getImpSaldoInsoluto()));
        traslado(rp.getImpuestosTrasladados(), "1500", "240");
        RecepcionPagosTotales t = pp.getRecepcionPagosTotales();
        assertEquals(0, new BigDecimal("1500").compareTo(t.getTotalTrasladosBaseIVA16()));
        assertEquals(0, new BigDecimal("240").compareTo(t.getTotalTrasladosImpuestoIVA16()));
        assertEquals(0, new BigDecimal("1740").compareTo(t.getMontoTotalPagos()));
        assertNull(t.getTotalTrasladosBaseIVA8());
        assertNull(t.getTotalRetencionesISR());
    }

    static void traslado(List<PagosImpuestosTrasladados> l, String base, String importe) {
        assertEquals(1, l.size());
        assertEquals("002", l.get(0).getImpuestoTraslado().getC_Impuesto());
        assertEquals(0, new BigDecimal("0.16").compareTo(l.get(0).getTasaCuota()));
        assertEquals(0, new BigDecimal(base).compareTo(l.get(0).getBase()), l.get(0).getBase() + "");
        assertEquals(0, new BigDecimal(importe).compareTo(l.get(0).getImporteTraslado()), l.get(0).getImporteTraslado() + "");
    }

    @Test
    void laFacturaPagadaEnParteProponeParcialidadDosYSuSaldo() throws Exception {
        // Un complemento vigente ya pagó 580 de la factura B (2320).
        String pago20 = "<pago20:Pagos Version=\"2.0\"><pago20:Totales MontoTotalPagos=\"580.00\"/><pago20:Pago"
                + " FechaPago=\"2024-05-10T00:00:00\" FormaDePagoP=\"03\" MonedaP=\"MXN\" Monto=\"580.00\"><pago20:DoctoRelacionado"
                + " IdDocumento=\"" + facturaB.getUUID().toLowerCase() + "\" MonedaDR=\"MXN\" NumParcialidad=\"1\""
                + " ImpSaldoAnt=\"2320.00\" ImpPagado=\"580.00\" ImpSaldoInsoluto=\"1740.00\" ObjetoImpDR=\"02\"/>"
                + "</pago20:Pago></pago20:Pagos>";
        Documentos p = guardar("P", 90, "0", null, "0", pago20);
        Pagos fila = new Pagos();
        fila.setId_Documento(p.getId_Documento());
        fila.setUUID(p.getUUID());
        fila.setFormaPago("03");
        fila.setFechaPago(LocalDateTime.of(2024, 5, 10, 0, 0));
        fila.setMonto(new BigDecimal("580.00"));
        PagosDAO.guardarPago(fila);

        Map<String, Object> ns = ventana("/fxml/ComplementoPagosPagoDocumentoRelacionado.fxml");
        DocumentoRelacionadoController c = (DocumentoRelacionadoController) ns.get("controlador");
        @SuppressWarnings("unchecked")
        ComboBox<Documentos> combo = (ComboBox<Documentos>) ns.get("documento");
        enFx(() -> {
            c.llenarDocumentos(List.of(facturaA, facturaB));
            return null;
        });
        Platform.runLater(() -> combo.setValue(facturaB));
        assertTrue(dialogo().startsWith("Por favor verifique el saldo anterior del documento"));
        assertEquals("2", enFx(() -> ((TextField) ns.get("numeroParcialidad")).getText()));
        assertEquals(0, new BigDecimal("1740").compareTo(new BigDecimal(enFx(() -> ((TextField) ns.get("saldoAnterior")).getText()))));
        assertEquals("12", enFx(() -> ((TextField) ns.get("folio")).getText()));

        // Paga el resto: el saldo restante se vuelve cero y la ventana lo acepta.
        enFx(() -> {
            ((TextField) ns.get("importePagado")).setText("1740.00");
            return null;
        });
        assertEquals(0, BigDecimal.ZERO.compareTo(new BigDecimal(enFx(() -> ((TextField) ns.get("saldoRestante")).getText()))));
        Platform.runLater(() -> ((Button) ns.get("agregar")).fire());
        DocumentoRelacionadoProperties r = null;
        for (int i = 0; i < 100 && r == null; i++) {
            Thread.sleep(50);
            r = enFx(c::getDocumentoRelacionado);
        }
        assertNotNull(r, "la ventana no aceptó el documento");
        assertEquals(facturaB.getUUID(), r.getIdDocumento());
        assertEquals(BigInteger.TWO, r.getNumParcialidad());
        assertEquals("MXN", r.getMoneda().getC_Moneda());
    }

    @Test
    void unPagoSinDocumentoRelacionadoSeRechaza() throws Exception {
        Map<String, Object> ns = ventana("/fxml/ComplementoPagosPago.fxml");
        ComplementoPagosPagoController c = (ComplementoPagosPagoController) ns.get("controlador");
        enFx(() -> {
            c.setCliente(cliente);
            ((DatePicker) ns.get("fechaPago")).setValue(LocalDate.of(2024, 5, 20));
            @SuppressWarnings("unchecked")
            ComboBox<c_FormaPago> fp = (ComboBox<c_FormaPago>) ns.get("formaPago");
            fp.setValue(new c_FormaPago("03", "Transferencia", null, null));
            @SuppressWarnings("unchecked")
            ComboBox<c_Moneda> mon = (ComboBox<c_Moneda>) ns.get("moneda");
            mon.setValue(MXN);
            ((TextField) ns.get("monto")).setText("100.00");
            return null;
        });
        Platform.runLater(() -> ((Button) ns.get("agregarPago")).fire());
        assertEquals("Los documentos relacionados no pueden ir en blanco | Debe capturar al menos un documentos relacionado.",
                dialogo());
        assertNull(enFx(c::getPago));
    }

    @Test
    @SuppressWarnings("unchecked")
    void unTxtPConDosPagosSeAbreConSusPagosYRechazaUnaHoraFueraDeRango() throws Exception {
        String docrel = "DOCREL|idDocumento=%s|serie=F|folio=%d|moneda=MXN|tipoCambio=1|numParcialidad=1|impSaldoAnt=%s"
                + "|impPagado=%s|impSaldoInsoluto=%s|objetoImp=02\n";
        File f = new File(pendientes.getParentFile(), "P102.txt");
        java.nio.file.Files.writeString(f.toPath(), "DL|serieFolio=P102\nCOMP|tipo=P|fecha=2024-05-21T09:30:00|moneda=XXX"
                + "|subtotal=0|total=0|exportacion=01|lugarExpedicion=64000\nREC|claveCliente=" + cliente.getClave()
                + "|rfc=URE180429TM6|nombre=UNIVERSIDAD ROBOTICA|codigoPostal=65000|regimenFiscal=601|usoCfdi=CP01\n"
                + "CONC|claveProdServ=84111506|claveUnidad=ACT|descripcion=Pago|cantidad=1|valorUnitario=0|importe=0|objetoImp=01\n"
                + "PAGOS\nPTOT|montoTotalPagos=1740.00\nPAGO|fechaPago=2024-05-20T00:00:00|formaPago=03|moneda=MXN|monto=1160.00\n"
                + String.format(docrel, facturaA.getUUID(), 11, "1160.00", "1160.00", "0.00")
                + "PAGO|fechaPago=2024-05-21T00:00:00|formaPago=01|moneda=MXN|monto=580.00\n"
                + String.format(docrel, facturaB.getUUID(), 12, "2320.00", "580.00", "1740.00"));
        TXT txt = new TXT(f, false);
        Map<String, Object> ns = ventana("/fxml/ComplementoPagos.fxml");
        ComplementoPagosController c = (ComplementoPagosController) ns.get("controlador");
        enFx(() -> {
            c.setPago(txt);
            return null;
        });
        List<ComplementoPagosPagoProperties> filas = enFx(() -> List.copyOf(
                ((javafx.scene.control.TableView<ComplementoPagosPagoProperties>) ns.get("tabla")).getItems()));
        assertEquals(2, filas.size());
        assertEquals(0, new BigDecimal("1160").compareTo(filas.get(0).getMontoPagado()));
        assertEquals(facturaA.getUUID(), filas.get(0).getRegistros().get(0).getIdDocumento());
        assertEquals(1, filas.get(0).getRegistros().size());
        assertEquals("01", filas.get(1).getFormaPago().getC_FormaPago());
        assertEquals(0, new BigDecimal("580").compareTo(filas.get(1).getMontoPagado()));
        assertEquals(1, filas.get(1).getRegistros().size());
        assertEquals(cliente.getId_Cliente(), enFx(() -> ((ComboBox<Clientes>) ns.get("receptor")).getValue()).getId_Cliente());

        Platform.runLater(() -> {
            ((TextField) ns.get("hora")).setText("25");
            ((Button) ns.get("generarComplemento")).fire();
        });
        assertEquals("El campo hora está fuera del rango | Debe ser un valor entre 0 y 23.", dialogo());
    }
}
