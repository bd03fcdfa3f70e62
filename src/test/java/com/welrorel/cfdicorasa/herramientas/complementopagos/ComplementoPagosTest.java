/*
 * Tests for the payment complement. Before any test, a configuration is written with one company
 * and two branches, each with its own series and pending folder. One client and two PPD invoices
 * are stored, each with a CFDI XML built by guardar. The tests then run Pagos2Txt or open the
 * JavaFX payment windows and check the TXT read back or the field values. Actions that raise a
 * message are fired first, often through Platform.runLater, and dialogo() then waits for the
 * dialog and accepts it. The static empresa, cliente, facturaA and facturaB are set once and
 * reused by every test, and the static exento is read by every guardar call.
 */
package com.welrorel.cfdicorasa.herramientas.complementopagos;

import static com.welrorel.cfdicorasa.herramientas.Ventanas.enFx;
import static org.junit.jupiter.api.Assertions.*;

import com.welrorel.cfdicorasa.herramientas.complementopagos.pago.*;
import com.welrorel.cfdicorasa.herramientas.complementopagos.pago.documentorelacionado.*;
import com.welrorel.cfdicore.bd.*;
import com.welrorel.cfdicorasa.herramientas.Ventanas;
import com.welrorel.cfdicore.bd.BDTest;
import com.welrorel.cfdicore.bd.CatalogosPrueba;
import com.welrorel.cfdicore.bd.catalogos.*;
import com.welrorel.cfdicore.bd.tablas.*;
import com.welrorel.cfdicore.configuracion.Series;
import com.welrorel.cfdicore.configuracion.cfdi.*;
import com.welrorel.cfdicore.txt.Complementos.RecepcionPagos.*;
import com.welrorel.cfdicore.txt.TXT;

import java.io.File;
import java.math.*;
import java.nio.file.Files;
import java.time.*;
import java.util.*;
import java.util.concurrent.*;

import javafx.application.Platform;
import javafx.fxml.FXMLLoader;
import javafx.scene.*;
import javafx.scene.control.*;
import javafx.stage.*;

import org.junit.jupiter.api.*;

/**
 * Complemento de pagos contra MariaDB (cfdicorasa, corasa/corasa) con un cliente y dos facturas de IVA 16% guardadas con
 * su CFDi. Necesita pantalla (xvfb-run -a).
 */
@SuppressWarnings("unchecked")
class ComplementoPagosTest {

    /**
     * Company configuration passed to every complemento(), so the generated TXT goes to the
     * pending folder of the branch that owns the series.
     */
    static ConfiguracionEmpresaCFDi empresa;
    /**
     * pendientes holds series P of branch 1 and norte holds series PN of branch 2; both are made
     * absolute, so the configuration stores full paths.
     */
    static File pendientes, norte;
    static Clientes cliente;
    /**
     * Shared invoices: facturaA is folio 11 with 1000 + 160 = 1160, and facturaB is folio 12 with
     * 2000 + 320 = 2320.
     */
    static Documentos facturaA, facturaB;
    /**
     * guardar splices this raw XML after the 16% cfdi:Traslado; because it is static, whoever sets
     * it must reset it to empty before the next guardar.
     */
    static String exento = ""; // otro cfdi:Traslado de la factura que guarde guardar
    static final c_Moneda MXN = new c_Moneda("MXN", "Peso Mexicano", "2", null, null);

    @BeforeAll
    static void antes() throws Exception {
        Ventanas.iniciar();
        pendientes = new File("pendientes").getAbsoluteFile();
        pendientes.mkdirs(); // como lo deja el configurador
        new File(ConfiguracionCFDi.location).delete(); // sin la configuración que dejen otras pruebas
        ConfiguracionCFDi c = BDTest.configurar();
        empresa = new ConfiguracionEmpresaCFDi(1, "EKU9003173C9", "ESCUELA KEMPER URGATE");
        empresa.setCp("64000");
        ConfiguracionSucursalCFDi s = new ConfiguracionSucursalCFDi(1, 1, "Matriz", "Matriz");
        // Series P ties branch 1 to pendientes, which generar() reads from.
        s.addSerie(new Series(1, 1, "P"));
        s.setTxtPendientes(pendientes.getPath(), "P");
        empresa.addSucursal(s);
        norte = new File("pendientesNorte").getAbsoluteFile();
        norte.mkdirs();
        ConfiguracionSucursalCFDi n = new ConfiguracionSucursalCFDi(2, 1, "Norte", "Norte");
        // Series PN ties branch 2 to norte, which the branch-routing test checks.
        n.addSerie(new Series(2, 2, "PN"));
        n.setTxtPendientes(norte.getPath(), "P");
        empresa.addSucursal(n);
        c.addEmpresa(empresa);
        c.escribirConfiguracion(ConfiguracionCFDi.location);
        assertTrue(new File(ConfiguracionCFDi.location).isFile());

        // Catalog rows the tests select: form 03 in complemento(), form 01 in the TXT with two
        // payments, and PPD on every invoice guardar stores.
        CatalogosPrueba.asegurar(MXN, new c_FormaPago("01", "Efectivo", null, null),
                new c_FormaPago("03", "Transferencia", null, null),
                new c_MetodoPago("PPD", "Pago en parcialidades o diferido", null, null),
                new c_MetodoPago("PUE", "Pago en una sola exhibición", null, null));
        cliente = new Clientes();
        cliente.setId_Empresa(1);
        // The key takes the first 8 characters of a random UUID, so each run stores a client with
        // a fresh key.
        cliente.setClave("CP-" + id().substring(0, 8));
        cliente.setRfc("URE180429TM6");
        cliente.setRazonSocial("UNIVERSIDAD ROBOTICA ESPAÑOLA");
        ClientesDAO.guardarCliente(cliente);
        facturaA = guardar("I", 11, "1000.00", "160.00", null, "1160.00", "");
        facturaB = guardar("I", 12, "2000.00", "320.00", null, "2320.00", "");
    }

    /**
     * Upper-cased random UUID, used both as the CFDI UUID and as the source of the client key.
     */
    static String id() {
        return UUID.randomUUID().toString().toUpperCase();
    }

    /**
     * Guarda un documento del cliente con su CFDi 4.0 timbrado (IVA 16% si lleva iva, IVA retenido a 0.106667 en el
     * concepto si lleva ret; pagos va en el Complemento).
     */
    static Documentos guardar(String tipo, long folio, String sub, String iva, String ret, String total, String pagos) throws Exception {
        String uuid = id();
        Documentos d = new Documentos();
        d.setId_Empresa(1);
        d.setId_Sucursal(1);
        d.setId_Cliente(cliente.getId_Cliente());
        d.setEstatus(true);
        // Payments (tipo P) are dated May 1 and other documents May 2; the seconds are folio % 60,
        // so folio 90 gives 10:00:30 and folio 11 gives 10:00:11.
        d.setFechaEmision(LocalDateTime.of(2024, 5, tipo.equals("P") ? 1 : 2, 10, 0, (int) (folio % 60)));
        d.setSerie("F");
        d.setFolio(folio);
        // Payment documents get no payment method and currency XXX; invoices get PPD and MXN.
        d.setMetodoPago(tipo.equals("P") ? null : "PPD");
        d.setTipoComprobante(tipo);
        d.setMoneda(tipo.equals("P") ? "XXX" : "MXN");
        d.setUUID(uuid);
        d.setSubtotal(new BigDecimal(sub));
        // Without iva the stored total of transferred taxes stays null rather than zero.
        d.setTotalTrasladados(iva == null ? null : new BigDecimal(iva));
        d.setTotal(new BigDecimal(total));
        // The CFDi row below is linked through d.getId_Documento(), which is read after this save,
        // so the document must be saved first.
        DocumentosDAO.guardarDocumento(d);
        // ObjetoImp is 01 without iva and 02 with it. A retention appears inside the concept only
        // when ret is given, and the comprobante-level Impuestos block only when iva is given. The
        // pagos XML goes inside cfdi:Complemento before the timbre. The XML Fecha is fixed and
        // does not follow d's emission date. Example: folio 13 gives 949.37 + 151.90 − 101.27 =
        // 1000.00.
        String xml = "<cfdi:Comprobante xmlns:cfdi='http://www.sat.gob.mx/cfd/4' xmlns:tfd='http://www.sat.gob.mx/TimbreFiscalDigital'"
                + " xmlns:pago20='http://www.sat.gob.mx/Pagos20' Version='4.0' Fecha='2024-05-02T10:00:00' SubTotal='" + sub + "' Moneda='" + d.getMoneda() + "' Total='" + total + "'"
                + " TipoDeComprobante='" + tipo + "' Exportacion='01' LugarExpedicion='64000'><cfdi:Emisor Rfc='EKU9003173C9'"
                + " RegimenFiscal='601'/><cfdi:Receptor Rfc='URE180429TM6' Nombre='UNIVERSIDAD'"
                + " DomicilioFiscalReceptor='65000' RegimenFiscalReceptor='601' UsoCFDI='G03'/><cfdi:Conceptos><cfdi:Concepto"
                + " ClaveProdServ='01010101' Cantidad='1' ClaveUnidad='H87' Descripcion='X' ValorUnitario='" + sub + "'"
                + " Importe='" + sub + "' ObjetoImp='0" + (iva == null ? 1 : 2) + "'>" + (ret == null ? "" : "<cfdi:Impuestos>"
                + "<cfdi:Retenciones><cfdi:Retencion Base='" + sub + "' Impuesto='002' TipoFactor='Tasa' TasaOCuota='0.106667'"
                + " Importe='" + ret + "'/></cfdi:Retenciones></cfdi:Impuestos>") + "</cfdi:Concepto></cfdi:Conceptos>"
                + (iva == null ? "" : "<cfdi:Impuestos" + (ret == null ? "" : " TotalImpuestosRetenidos='" + ret + "'")
                + " TotalImpuestosTrasladados='" + iva + "'>" + (ret == null ? "" : "<cfdi:Retenciones><cfdi:Retencion"
                + " Impuesto='002' Importe='" + ret + "'/></cfdi:Retenciones>") + "<cfdi:Traslados><cfdi:Traslado Base='" + sub
                + "' Impuesto='002' TipoFactor='Tasa' TasaOCuota='0.160000' Importe='" + iva + "'/>" + exento + "</cfdi:Traslados></cfdi:Impuestos>")
                + "<cfdi:Complemento>" + pagos + "<tfd:TimbreFiscalDigital Version='1.1' UUID='" + uuid + "'"
                + " FechaTimbrado='2024-05-02T10:00:05'/></cfdi:Complemento></cfdi:Comprobante>";
        // The XML is stored under the same UUID as the document, with no validation of the
        // amounts.
        CFDi x = new CFDi();
        x.setId_Documento(d.getId_Documento());
        x.setUUID(uuid);
        x.setCFDi(xml);
        CfdiDAO.guardarCFDi(x);
        return d;
    }

    /**
     * The related document is always parcialidad 1 in MXN; the three amounts are taken as given,
     * and insoluto is not checked against ant − pagado.
     */
    static DocumentoRelacionadoProperties relacionado(Documentos f, String ant, String pagado, String insoluto) {
        var r = new DocumentoRelacionadoProperties();
        r.setDocumento(f);
        r.setIdDocumento(f.getUUID());
        r.setMoneda(MXN);
        r.setNumParcialidad(BigInteger.ONE);
        r.setSaldoAnterior(new BigDecimal(ant));
        r.setImportePagado(new BigDecimal(pagado));
        r.setSaldoRestante(new BigDecimal(insoluto));
        return r;
    }

    /**
     * Compares by compareTo, so "1740" matches 1740.00; the value goes through toString, so both
     * BigDecimal values and text-field strings are accepted.
     */
    static void igual(String esperado, Object real) {
        assertEquals(0, new BigDecimal(esperado).compareTo(new BigDecimal(real.toString())), esperado + " <> " + real);
    }

    /**
     * The text is read on the FX thread through enFx.
     */
    static String texto(Map<String, Object> ns, String id) throws Exception {
        return enFx(() -> ((TextField) ns.get(id)).getText());
    }

    /**
     * Wraps the Runnable as a Callable that returns null, which is the form enFx takes.
     */
    static void fx(Runnable r) throws Exception {
        enFx(Executors.callable(r));
    }

    /** Espera el diálogo abierto, lo acepta y da su encabezado y contenido. */
    static String dialogo() throws Exception {
        // Polls up to 200 times with 50 ms sleeps, about 10 s; the first check has no wait. Only
        // the first DialogPane found gets its OK fired, and the result is "header | content".
        for (int i = 0; i < 200; i++, Thread.sleep(50)) {
            String s = enFx(() -> Window.getWindows().stream().filter(w -> w.getScene() != null)
                    .map(w -> w.getScene().getRoot()).filter(r -> r instanceof DialogPane).map(r -> (DialogPane) r)
                    .peek(dp -> ((Button) dp.lookupButton(ButtonType.OK)).fire())
                    .map(dp -> dp.getHeaderText() + " | " + dp.getContentText()).findFirst().orElse(null));
            if (s != null) {
                return s;
            }
        }
        // fail is generic, so its result serves as the return value that is never reached.
        return fail("no apareció el diálogo");
    }

    /**
     * The controller is put into the FXML namespace under "controlador", so tests fetch both the
     * controller and the fx:id nodes from one map.
     */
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

    /** Pagos2Txt escribe el P, se acepta su aviso y se lee su complemento de pagos de pendientes. */
    static PagosPadre generar(ComplementoPagosProperties p, String serieFolio) throws Exception {
        // call() must report success, and the dialog it raises is accepted before the file is
        // read; only pendientes is read, so serieFolio must be a branch-1 series.
        assertTrue(new Pagos2Txt(null, p).call());
        dialogo();
        return (PagosPadre) new TXT(new File(pendientes, serieFolio + ".txt"), false).getComprobante().getComplementos().get(0);
    }

    /** Complemento del cliente con un pago por transferencia (20/05/2024) de ese monto sobre esos documentos. */
    static ComplementoPagosProperties complemento(String serieFolio, String monto, DocumentoRelacionadoProperties... docs) {
        // One payment on 2024-05-20 by transfer, in MXN at rate 1; the related documents keep the
        // order given.
        ComplementoPagosPagoProperties pago = new ComplementoPagosPagoProperties();
        pago.setFechaPago(LocalDate.of(2024, 5, 20));
        pago.setFormaPago(new c_FormaPago("03", "Transferencia", null, null));
        pago.setMoneda(MXN);
        pago.setTipoCambio(BigDecimal.ONE);
        pago.setMontoPagado(new BigDecimal(monto));
        pago.getRegistros().addAll(docs);
        // The complement is dated 2024-05-21 09:30:00, the day after the payment.
        ComplementoPagosProperties p = new ComplementoPagosProperties();
        p.setConfiguracionEmpresa(empresa);
        p.setSerieFolio(serieFolio);
        p.setFechaComp(LocalDate.of(2024, 5, 21));
        p.setHora(9);
        p.setMinuto(30);
        p.setSegundo(0);
        p.setCliente(cliente);
        p.getRegistros().add(pago);
        return p;
    }

    @Test
    void pagoSobreDosFacturasDaImpuestosProporcionalesYTotales() throws Exception {
        // 1740 = 1160 paid in full on A + 580 on B, leaving B with 2320 − 580 = 1740.
        ComplementoPagosProperties p = complemento("P101", "1740.00", relacionado(facturaA, "1160.00", "1160.00", "0.00"),
                relacionado(facturaB, "2320.00", "580.00", "1740.00"));

        // The dialog is accepted before ok is asserted, so a failing run still closes it, and its
        // text becomes the failure message.
        boolean ok = new Pagos2Txt(null, p).call();
        String msg = dialogo();
        assertTrue(ok, msg);
        assertTrue(msg.startsWith("Se ha generado correctamente el complemento de pago"), msg);

        TXT txt = new TXT(new File(pendientes, "P101.txt"), false);
        // 65000 comes from DomicilioFiscalReceptor in the stored invoice XML.
        assertEquals("65000", txt.getComprobante().getReceptor().getCodigoPostal());
        var pp = (PagosPadre) txt.getComprobante().getComplementos().get(0);
        var rp = pp.getPagos().get(0);
        igual("1740", rp.getMonto());
        var drs = rp.getDocumentosRelacionados();
        assertEquals(2, drs.size());
        assertEquals(facturaA.getUUID(), drs.get(0).getIdDocumento());
        // Factura A pagada toda: su IVA completo; factura B pagada 580 de 2320: la cuarta parte.
        traslado(drs.get(0).getImpuestosTrasladados(), "1000", "160");
        // 580 / 2320 = 0.25, so B's base is 2000 × 0.25 = 500 and its IVA is 320 × 0.25 = 80.
        traslado(drs.get(1).getImpuestosTrasladados(), "500", "80");
        igual("1740", drs.get(1).getImpSaldoInsoluto());
        // At payment level the documents add up: bases 1000 + 500 = 1500, IVA 160 + 80 = 240.
        traslado(rp.getImpuestosTrasladados(), "1500", "240");
        var t = pp.getRecepcionPagosTotales();
        igual("1500", t.getTotalTrasladosBaseIVA16());
        igual("240", t.getTotalTrasladosImpuestoIVA16());
        igual("1740", t.getMontoTotalPagos());
        // With no 8% IVA in any document, that total is expected to be absent, not zero.
        assertNull(t.getTotalTrasladosBaseIVA8());
    }

    @Test
    void laRetencionDeDosTerciosDeIvaConservaSuTasa() throws Exception {
        // 949.37 × 0.16 ≈ 151.90 and 949.37 × 0.106667 ≈ 101.27, so the total is 949.37 + 151.90 −
        // 101.27 = 1000.00.
        Documentos facturaC = guardar("I", 13, "949.37", "151.90", "101.27", "1000.00", "");
        var pp = generar(complemento("P103", "1000.00", relacionado(facturaC, "1000.00", "1000.00", "0.00")), "P103");
        var rp = pp.getPagos().get(0);
        // Both the document-level and the payment-level retentions are checked; the payment is
        // full, so the base is the whole subtotal, and the amount is rounded half-up to cents
        // before comparing.
        for (var rets : List.of(rp.getDocumentosRelacionados().get(0).getImpuestosRetenidos(), rp.getImpuestosRetenidos())) {
            assertEquals(1, rets.size());
            igual("0.106667", rets.get(0).getTasaCuota());
            igual("949.37", rets.get(0).getBase());
            igual("101.27", rets.get(0).getImporteRetenido().setScale(2, java.math.RoundingMode.HALF_UP));
        }
        igual("101.27", pp.getRecepcionPagosTotales().getTotalRetencionesIVA());
    }

    @Test
    void elComplementoDeLaSerieDeOtraSucursalVaASusPendientes() throws Exception {
        // The earlier file is deleted so isFile can only pass if this run wrote it.
        new File(norte, "PN104.txt").delete();
        // Series PN belongs to branch 2, so the TXT is expected in norte rather than pendientes.
        assertTrue(new Pagos2Txt(null, complemento("PN104", "1160.00", relacionado(facturaA, "1160.00", "1160.00", "0.00"))).call());
        dialogo();
        assertTrue(new File(norte, "PN104.txt").isFile());
    }

    @Test
    void elMontoTotalDeUnPagoEnDolaresVaEnPesos() throws Exception {
        // 100 USD × 11.60 = 1160 MXN is the expected MontoTotalPagos.
        var p = complemento("P105", "100.00", relacionado(facturaA, "1160.00", "1160.00", "0.00"));
        p.getRegistros().get(0).setMoneda(new c_Moneda("USD", "Dolar americano", "2", null, null));
        p.getRegistros().get(0).setTipoCambio(new BigDecimal("11.60"));
        var pp = generar(p, "P105");
        igual("1160", pp.getRecepcionPagosTotales().getMontoTotalPagos());
    }

    @Test
    void unaFacturaConIvaExentoDaSuBaseExentaSinTasa() throws Exception {
        // Adds an exempt traslado of base 500, making the total 1000 + 160 + 500 = 1660; exento is
        // reset right after so later guardar calls leave it out.
        exento = "<cfdi:Traslado Base='500.00' Impuesto='002' TipoFactor='Exento'/>";
        Documentos f = guardar("I", 14, "1000.00", "160.00", null, "1660.00", "");
        exento = "";
        var pp = generar(complemento("P106", "1660.00", relacionado(f, "1660.00", "1660.00", "0.00")), "P106");
        var rp = pp.getPagos().get(0);
        for (var l : List.of(rp.getDocumentosRelacionados().get(0).getImpuestosTrasladados(), rp.getImpuestosTrasladados())) {
            assertEquals(2, l.size());
            // Each list holds the 16% entry plus the exempt one; the exempt one must keep base 500
            // with no rate and no amount.
            var ex = l.stream().filter(t -> "Exento".equals(t.getTipoFactor())).findFirst().get();
            igual("500", ex.getBase());
            assertNull(ex.getTasaCuota());
            assertNull(ex.getImporteTraslado());
        }
        // The exempt base is totalled apart from the 16% base of 1000.
        igual("1000", pp.getRecepcionPagosTotales().getTotalTrasladosBaseIVA16());
        igual("500", pp.getRecepcionPagosTotales().getTotalTrasladosBaseIVAExento());
    }

    /**
     * Expects exactly one transferred tax, at 16%, with the given base and amount.
     */
    static void traslado(List<PagosImpuestosTrasladados> l, String base, String importe) {
        assertEquals(1, l.size());
        igual("0.16", l.get(0).getTasaCuota());
        igual(base, l.get(0).getBase());
        igual(importe, l.get(0).getImporteTraslado());
    }

    @Test
    void laFacturaPagadaEnParteProponeParcialidadDosYSuSaldo() throws Exception {
        // Un complemento vigente ya pagó 580 de la factura B (2320).
        String pago20 = "<pago20:Pagos Version='2.0'><pago20:Pago Monto='580.00'><pago20:DoctoRelacionado IdDocumento='"
                + facturaB.getUUID().toLowerCase() + "' NumParcialidad='1' ImpPagado='580.00'/></pago20:Pago></pago20:Pagos>";
        // Payment document folio 90 whose pago20 complement cites facturaB; the UUID is written in
        // lower case, whereas id() stores it upper-cased.
        Documentos p = guardar("P", 90, "0", null, null, "0", pago20);
        // Pagos row of 580 linked to that payment document.
        Pagos fila = new Pagos();
        fila.setId_Documento(p.getId_Documento());
        fila.setMonto(new BigDecimal("580.00"));
        PagosDAO.guardarPago(fila);

        var ns = ventana("/fxml/ComplementoPagosPagoDocumentoRelacionado.fxml");
        var c = (DocumentoRelacionadoController) ns.get("controlador");
        var combo = (ComboBox<Documentos>) ns.get("documento");
        // The combo choices are filled on the FX thread.
        fx(() -> c.llenarDocumentos(List.of(facturaA, facturaB)));
        // Queued with runLater, so the test thread stays free to accept the saldo dialog through
        // dialogo().
        Platform.runLater(() -> combo.setValue(facturaB));
        assertTrue(dialogo().startsWith("Por favor verifique el saldo anterior del documento"));
        // After the earlier 580 payment, the window is expected to propose parcialidad 2 with
        // saldo 2320 − 580 = 1740, showing B's folio 12.
        assertEquals("2", texto(ns, "numeroParcialidad"));
        igual("1740", texto(ns, "saldoAnterior"));
        assertEquals("12", texto(ns, "folio"));

        // Un pago de cero no se acepta.
        fx(() -> ((TextField) ns.get("importePagado")).setText("0.00"));
        // Fired through runLater because the rejection raises a dialog that dialogo() must accept.
        Platform.runLater(() -> ((Button) ns.get("agregar")).fire());
        assertTrue(dialogo().startsWith("El importe pagado del comprobante debe ser mayor a cero"));
        // After the rejection the controller yields no related document.
        assertNull(enFx(c::getDocumentoRelacionado));

        // Paga el resto: el saldo restante se vuelve cero y la ventana lo acepta.
        fx(() -> ((TextField) ns.get("importePagado")).setText("1740.00"));
        // 1740 − 1740 leaves a remaining balance of 0.
        igual("0", texto(ns, "saldoRestante"));
        // Fired with fx and no dialogo(), since this path is expected to show no dialog.
        fx(() -> ((Button) ns.get("agregar")).fire());
        var r = enFx(c::getDocumentoRelacionado);
        assertEquals(facturaB.getUUID(), r.getIdDocumento());
        // The proposed parcialidad 2 carries into the accepted document.
        assertEquals(BigInteger.TWO, r.getNumParcialidad());
    }

    @Test
    void unDocumentoQueSeEditaConservaSusDatos() throws Exception {
        var ns = ventana("/fxml/ComplementoPagosPagoDocumentoRelacionado.fxml");
        var c = (DocumentoRelacionadoController) ns.get("controlador");
        // Saldo 1000 with 400 paid and parcialidad 2, values the window must keep.
        var r = relacionado(facturaA, "1000.00", "400.00", "600.00");
        r.setNumParcialidad(BigInteger.TWO);
        fx(() -> c.llenarDocumentos(List.of(facturaA)));
        Platform.runLater(() -> c.update(r)); // sin el diálogo del saldo que abre elegir un documento
        // The field shows r's parcialidad 2, and r's saldo anterior is expected to stay 1000 after
        // update.
        assertEquals("2", texto(ns, "numeroParcialidad"));
        igual("1000", r.getSaldoAnterior());
    }

    @Test
    void unPagoSinDocumentoRelacionadoSeRechaza() throws Exception {
        var ns = ventana("/fxml/ComplementoPagosPago.fxml");
        var c = (ComplementoPagosPagoController) ns.get("controlador");
        // Every payment field except the related documents is filled in a single FX call.
        fx(() -> {
            c.setCliente(cliente);
            ((DatePicker) ns.get("fechaPago")).setValue(LocalDate.of(2024, 5, 20));
            ((ComboBox<c_FormaPago>) ns.get("formaPago")).setValue(new c_FormaPago("03", "Transferencia", null, null));
            ((ComboBox<c_Moneda>) ns.get("moneda")).setValue(MXN);
            ((TextField) ns.get("monto")).setText("100.00");
        });
        // Fired through runLater so dialogo() can accept the rejection message.
        Platform.runLater(() -> ((Button) ns.get("agregarPago")).fire());
        assertEquals("Los documentos relacionados no pueden ir en blanco | Debe capturar al menos un documentos relacionado.",
                dialogo());
        // The rejected payment leaves getPago() null.
        assertNull(enFx(c::getPago));
    }

    @Test
    void unTxtPConDosPagosSeAbreConSusPagosYRechazaUnaHoraFueraDeRango() throws Exception {
        // One DOCREL line per payment, filled with the invoice UUID and the amount paid.
        String docrel = "DOCREL|idDocumento=%s|moneda=MXN|numParcialidad=1|impPagado=%s\n";
        // The TXT is written to the parent of pendientes, not into it.
        File f = new File(pendientes.getParentFile(), "P102.txt");
        // Two PAGO blocks: 1160 by form 03 on A, then 580 by form 01 on B, each followed by its
        // one DOCREL; REC names the stored client by its key.
        Files.writeString(f.toPath(), "DL|serieFolio=P102\nCOMP|tipo=P|fecha=2024-05-21T09:30:00\nREC|claveCliente="
                + cliente.getClave() + "\nPAGOS\nPAGO|fechaPago=2024-05-20T00:00:00|formaPago=03|moneda=MXN|monto=1160.00\n"
                + String.format(docrel, facturaA.getUUID(), "1160.00")
                + "PAGO|fechaPago=2024-05-21T00:00:00|formaPago=01|moneda=MXN|monto=580.00\n"
                + String.format(docrel, facturaB.getUUID(), "580.00"));
        TXT txt = new TXT(f, false);
        var ns = ventana("/fxml/ComplementoPagos.fxml");
        var c = (ComplementoPagosController) ns.get("controlador");
        // setPago runs on the FX thread as a Callable that returns null.
        enFx(() -> {
            c.setPago(txt);
            return null;
        });
        // The table rows are copied on the FX thread, so the later checks never touch the live
        // list.
        var filas = enFx(() -> List.copyOf(
                ((TableView<ComplementoPagosPagoProperties>) ns.get("tabla")).getItems()));
        assertEquals(2, filas.size());
        igual("1160", filas.get(0).getMontoPagado());
        assertEquals(facturaA.getUUID(), filas.get(0).getRegistros().get(0).getIdDocumento());
        assertEquals(1, filas.get(0).getRegistros().size());
        assertEquals("01", filas.get(1).getFormaPago().getC_FormaPago());
        igual("580", filas.get(1).getMontoPagado());
        assertEquals(1, filas.get(1).getRegistros().size());
        // The receptor combo is expected to resolve claveCliente to the stored client.
        assertEquals(cliente.getId_Cliente(), enFx(() -> ((ComboBox<Clientes>) ns.get("receptor")).getValue()).getId_Cliente());

        // The hour is set to 25 and the button fired in one queued task; the expected message
        // allows 0 to 23.
        Platform.runLater(() -> {
            ((TextField) ns.get("hora")).setText("25");
            ((Button) ns.get("generarComplemento")).fire();
        });
        assertEquals("El campo hora está fuera del rango | Debe ser un valor entre 0 y 23.", dialogo());
    }
}
