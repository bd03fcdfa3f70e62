package stubs;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.welrorel.cfdicore.bd.catalogos.c_RegimenFiscal;
import com.welrorel.cfdicore.configuracion.cfdi.ConfiguracionEmpresaCFDi;
import com.welrorel.cfdicore.objects.Respuesta;
import com.welrorel.cfdicore.txt.TXT;
import com.welrorel.cfdicore.xml.CFDiXML;
import com.welrorel.cfdicore.xml.TXT2XML;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.io.StringReader;
import java.io.StringWriter;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.Signature;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import javax.xml.XMLConstants;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;
import org.apache.commons.io.FileUtils;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.xml.sax.InputSource;

/**
 * Stand-in for the PAC web services ("PROD" and "FEL") used by com.welrorel.cfdicore.pacs.Pacs: an HTTP server taking
 * {@code POST /pac/<timbrar|recuperar|cancelar|acuse|saldo>} with a JSON body (contrato, cuenta, contrasena, rfc and
 * the operation's fields) and answering JSON (exito, errorGeneral, respuesta, errores). It checks the credentials,
 * verifies the CFDI's seal, stamps it with a TimbreFiscalDigital 1.1 signed with its own key pair, keeps each stamp by
 * RFC and reference (a second send answers 307), cancels by UUID answering an acuse (a second cancellation answers 819)
 * and counts each contract's credits down. Given a TXT and the company's PFX (FEL "Facturador"), it builds and seals
 * the CFDI with the project's TXT and TXT2XML first. Everything is kept in memory.
 * Run: {@code stubs.PacStub <port> <credits> <contrato>:<cuenta>:<contraseña>...} with the project's classpath.
 */
public class PacStub {

    static final String RFC_PAC = "AAA010101AAA";
    static final String NO_CERTIFICADO_SAT = "00001000000700000001";
    private static final String CFDI = "http://www.sat.gob.mx/cfd/4";
    private static final String TFD = "http://www.sat.gob.mx/TimbreFiscalDigital";
    private static final ZoneId MEXICO = ZoneId.of("America/Mexico_City");
    private static final DateTimeFormatter FECHA = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss");
    private static final Gson GSON = new Gson();

    private final HttpServer server;
    private final KeyPair llaves;
    private final Map<String, String> contraseñas = new HashMap<>();
    private final Map<String, Long> creditos = new HashMap<>();
    private final Map<String, Timbre> porReferencia = new HashMap<>();
    private final Map<String, Timbre> porUuid = new HashMap<>();

    private static final class Timbre {
        String rfc;
        String xml;
        String acuse;
    }

    /** cuentas: "contrato:cuenta:contraseña"; cada contrato empieza con los créditos dados. */
    public PacStub(int puerto, long creditosIniciales, String... cuentas) throws Exception {
        for (String c : cuentas) {
            String[] p = c.split(":", 3);
            contraseñas.put(p[0] + ":" + p[1], p[2]);
            creditos.put(p[0], creditosIniciales);
        }
        // Each instance makes a new RSA key pair that no certificate describes, so the SelloSAT it
        // writes cannot be checked against any SAT certificate. A real stamp is signed with the
        // SAT-issued key that NoCertificadoSAT names, while here the fixed NoCertificadoSAT does
        // not identify the signing key.
        KeyPairGenerator gen = KeyPairGenerator.getInstance("RSA");
        gen.initialize(2048);
        llaves = gen.generateKeyPair();
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", puerto), 0);
        server.createContext("/pac/", this::atender);
    }

    public PacStub start() {
        server.start();
        return this;
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    private void atender(HttpExchange ex) throws IOException {
        try (ex) {
            Map<String, Object> r;
            int codigo = 200;
            try {
                JsonObject d = JsonParser.parseString(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)).getAsJsonObject();
                String contrato = texto(d, "contrato");
                if (contrato == null || !contraseñas.containsKey(contrato + ":" + texto(d, "cuenta"))
                        || !contraseñas.get(contrato + ":" + texto(d, "cuenta")).equals(texto(d, "contrasena"))) {
                    codigo = 401;
                    r = error("401 - Credenciales no válidas para el contrato " + contrato);
                } else {
                    synchronized (this) {
                        r = operar(ex.getRequestURI().getPath().substring("/pac/".length()), contrato, d);
                    }
                }
            } catch (Exception e) {
                codigo = 400;
                r = error("Solicitud no válida: " + e.getMessage());
            }
            byte[] b = GSON.toJson(r).getBytes(StandardCharsets.UTF_8);
            ex.getResponseHeaders().set("Content-Type", "application/json; charset=UTF-8");
            ex.sendResponseHeaders(codigo, b.length);
            try (OutputStream out = ex.getResponseBody()) {
                out.write(b);
            }
        }
    }

    private Map<String, Object> operar(String operacion, String contrato, JsonObject d) throws Exception {
        String rfc = texto(d, "rfc");
        switch (operacion) {
            case "saldo":
                return exito(String.valueOf(creditos.get(contrato)), null);
            case "timbrar":
                return timbrar(contrato, rfc, d);
            case "recuperar": {
                Timbre t = porReferencia.get(rfc + "|" + texto(d, "referencia"));
                return t == null ? error("No existe comprobante timbrado con la referencia " + texto(d, "referencia"))
                        : exito(t.xml, String.valueOf(creditos.get(contrato)));
            }
            case "cancelar":
                return cancelar(rfc, d);
            case "acuse": {
                Timbre t = porUuid.get(String.valueOf(texto(d, "uuid")).toUpperCase());
                return t == null || t.acuse == null || !t.rfc.equals(rfc)
                        ? error("No hay cancelación registrada del UUID " + texto(d, "uuid")) : exito(t.acuse, null);
            }
            default:
                return error("Operación desconocida: " + operacion);
        }
    }

    private Map<String, Object> timbrar(String contrato, String rfc, JsonObject d) throws Exception {
        String referencia = texto(d, "referencia");
        if (referencia == null || referencia.isBlank()) {
            return error("Falta la referencia del comprobante");
        }
        Timbre previo = porReferencia.get(rfc + "|" + referencia);
        if (previo != null) {
            return error("307 - La referencia " + referencia + " no es única: el comprobante ya fue timbrado");
        }
        if (creditos.get(contrato) <= 0) {
            return error("No quedan créditos de timbrado en el contrato " + contrato);
        }
        String xml = texto(d, "xml");
        if (texto(d, "txt") != null) {
            Respuesta armado = facturar(rfc, d);
            if (!armado.isExito()) {
                Map<String, Object> r = error("No se pudo generar el CFDI del TXT: " + armado.getErrorGeneral());
                r.put("errores", armado.getErroresDetallados());
                return r;
            }
            xml = armado.getRespuesta().toString();
        }
        if (xml == null) {
            return error("No se recibió el comprobante");
        }
        DocumentBuilderFactory f = DocumentBuilderFactory.newInstance();
        f.setNamespaceAware(true);
        Document doc = f.newDocumentBuilder().parse(new InputSource(new StringReader(xml)));
        Element comp = doc.getDocumentElement();
        if (!CFDI.equals(comp.getNamespaceURI()) || !"Comprobante".equals(comp.getLocalName())) {
            return error("301 - El XML no es un CFDI 4.0");
        }
        Element emisor = hijo(comp, CFDI, "Emisor");
        if (emisor == null || !emisor.getAttribute("Rfc").equals(rfc)) {
            return error("301 - El emisor del comprobante no es el RFC " + rfc);
        }
        if (comp.getElementsByTagNameNS(TFD, "TimbreFiscalDigital").getLength() > 0) {
            return error("307 - El comprobante contiene un timbre previo");
        }
        String sello = comp.getAttribute("Sello");
        // Only the seal is checked, against whatever certificate the comprobante carries. Unlike a
        // real PAC, this stub does not check that the certificate was issued by SAT, is in force
        // or belongs to the Emisor RFC, and does not validate the XML against the CFDI 4.0 schema
        // or its catalogues.
        X509Certificate cert = (X509Certificate) CertificateFactory.getInstance("X.509")
                .generateCertificate(new ByteArrayInputStream(Base64.getDecoder().decode(comp.getAttribute("Certificado"))));
        Signature v = Signature.getInstance("SHA256withRSA");
        v.initVerify(cert.getPublicKey());
        v.update(new CFDiXML(xml).getCadenaOriginal().getBytes(StandardCharsets.UTF_8));
        if (sello.isEmpty() || !v.verify(Base64.getDecoder().decode(sello))) {
            return error("302 - Sello del comprobante mal formado o inválido");
        }

        String uuid = UUID.randomUUID().toString().toUpperCase();
        String fecha = ZonedDateTime.now(MEXICO).format(FECHA);
        String cadena = "||1.1|" + uuid + "|" + fecha + "|" + RFC_PAC + "|" + sello + "|" + NO_CERTIFICADO_SAT + "||";
        Signature s = Signature.getInstance("SHA256withRSA");
        s.initSign(llaves.getPrivate());
        s.update(cadena.getBytes(StandardCharsets.UTF_8));
        Element tfd = doc.createElementNS(TFD, "tfd:TimbreFiscalDigital");
        tfd.setAttributeNS(XMLConstants.XMLNS_ATTRIBUTE_NS_URI, "xmlns:tfd", TFD);
        tfd.setAttributeNS(XMLConstants.W3C_XML_SCHEMA_INSTANCE_NS_URI, "xsi:schemaLocation",
                TFD + " http://www.sat.gob.mx/sitio_internet/cfd/TimbreFiscalDigital/TimbreFiscalDigitalv11.xsd");
        tfd.setAttribute("Version", "1.1");
        tfd.setAttribute("UUID", uuid);
        tfd.setAttribute("FechaTimbrado", fecha);
        tfd.setAttribute("RfcProvCertif", RFC_PAC);
        tfd.setAttribute("SelloCFD", sello);
        tfd.setAttribute("NoCertificadoSAT", NO_CERTIFICADO_SAT);
        tfd.setAttribute("SelloSAT", Base64.getEncoder().encodeToString(s.sign()));
        Element complemento = hijo(comp, CFDI, "Complemento");
        if (complemento == null) {
            complemento = doc.createElementNS(CFDI, comp.getPrefix() == null ? "Complemento" : comp.getPrefix() + ":Complemento");
            comp.insertBefore(complemento, hijo(comp, CFDI, "Addenda"));
        }
        complemento.appendChild(tfd);

        doc.setXmlStandalone(true);
        StringWriter w = new StringWriter();
        javax.xml.transform.Transformer t = TransformerFactory.newInstance().newTransformer();
        t.setOutputProperty(OutputKeys.ENCODING, "UTF-8");
        t.transform(new DOMSource(doc), new StreamResult(w));
        Timbre timbre = new Timbre();
        timbre.rfc = rfc;
        timbre.xml = w.toString();
        porReferencia.put(rfc + "|" + referencia, timbre);
        porUuid.put(uuid, timbre);
        creditos.put(contrato, creditos.get(contrato) - 1);
        return exito(timbre.xml, String.valueOf(creditos.get(contrato)));
    }

    /** FEL "Facturador": arma y sella el CFDI del TXT con el PFX de la empresa, en un keystore temporal. */
    private Respuesta facturar(String rfc, JsonObject d) throws Exception {
        Path dir = Files.createTempDirectory("pacstub");
        try {
            File archivo = dir.resolve("comprobante.txt").toFile();
            Files.write(archivo.toPath(), texto(d, "txt").getBytes(StandardCharsets.UTF_8));
            TXT txt = new TXT(archivo, false);
            if (!txt.getRespuesta().isExito()) {
                return txt.getRespuesta();
            }
            char[] clavePfx = String.valueOf(texto(d, "contrasenaPfx")).toCharArray();
            KeyStore pfx = KeyStore.getInstance("PKCS12");
            pfx.load(new ByteArrayInputStream(Base64.getDecoder().decode(texto(d, "pfx"))), clavePfx);
            String alias = pfx.aliases().nextElement();
            String clave = UUID.randomUUID().toString();
            KeyStore ks = KeyStore.getInstance("PKCS12");
            ks.load(null, null);
            ks.setKeyEntry(rfc, pfx.getKey(alias, clavePfx), clave.toCharArray(), pfx.getCertificateChain(alias));
            File almacen = dir.resolve("sellos.p12").toFile();
            try (OutputStream out = Files.newOutputStream(almacen.toPath())) {
                ks.store(out, clave.toCharArray());
            }
            ConfiguracionEmpresaCFDi emisor = new ConfiguracionEmpresaCFDi(0, rfc, texto(d, "razonSocial"));
            c_RegimenFiscal regimen = new c_RegimenFiscal();
            regimen.setC_RegimenFiscal(texto(d, "regimenFiscal"));
            emisor.setRegimenFiscal(regimen);
            emisor.setCp(texto(d, "cp"));
            return new TXT2XML(txt, emisor).getCFDi(almacen, clave);
        } finally {
            FileUtils.deleteQuietly(dir.toFile());
        }
    }

    private Map<String, Object> cancelar(String rfc, JsonObject d) {
        List<Timbre> timbres = new ArrayList<>();
        StringBuilder folios = new StringBuilder();
        for (JsonElement e : d.getAsJsonArray("uuids")) {
            // Only the text before a vertical bar is read. No cancellation reason is asked for or
            // checked, although SAT requires one to cancel a CFDI 4.0.
            String uuid = e.getAsString().split("\\|")[0].trim().toUpperCase();
            Timbre t = porUuid.get(uuid);
            if (t == null || !t.rfc.equals(rfc)) {
                return error("205 - El UUID " + uuid + " no existe para el RFC " + rfc);
            }
            if (t.acuse != null) {
                return error("819 - El UUID " + uuid + " ya se encuentra cancelado");
            }
            timbres.add(t);
            folios.append("<Folios><UUID>").append(uuid).append("</UUID><EstatusUUID>201</EstatusUUID></Folios>");
        }
        if (timbres.isEmpty()) {
            return error("No se recibió ningún UUID a cancelar");
        }
        // The acuse is built by hand and carries no signature, unlike SAT's signed acuse. Every
        // folio gets status 201 at once, with no wait for the receiver's acceptance that SAT may
        // require.
        String acuse = "<?xml version=\"1.0\" encoding=\"UTF-8\"?><Acuse xmlns=\"http://cancelacfd.sat.gob.mx\" Fecha=\""
                + ZonedDateTime.now(MEXICO).format(FECHA) + "\" RfcEmisor=\"" + rfc.replace("&", "&amp;").replace("\"", "&quot;").replace("<", "&lt;")
                + "\">" + folios + "</Acuse>";
        timbres.forEach(t -> t.acuse = acuse);
        return exito(acuse, null);
    }

    private static Element hijo(Element padre, String ns, String nombre) {
        for (Node n = padre.getFirstChild(); n != null; n = n.getNextSibling()) {
            if (n instanceof Element && ns.equals(n.getNamespaceURI()) && nombre.equals(n.getLocalName())) {
                return (Element) n;
            }
        }
        return null;
    }

    private static String texto(JsonObject d, String campo) {
        return d.has(campo) && !d.get(campo).isJsonNull() ? d.get(campo).getAsString() : null;
    }

    private static Map<String, Object> exito(String respuesta, String errorGeneral) {
        Map<String, Object> r = new LinkedHashMap<>();
        r.put("exito", true);
        r.put("errorGeneral", errorGeneral);
        r.put("respuesta", respuesta);
        return r;
    }

    private static Map<String, Object> error(String mensaje) {
        Map<String, Object> r = new LinkedHashMap<>();
        r.put("exito", false);
        r.put("errorGeneral", mensaje);
        return r;
    }

    public static void main(String[] args) throws Exception {
        if (args.length < 3) {
            System.err.println("usage: stubs.PacStub <port> <credits> <contrato>:<cuenta>:<contraseña>...");
            System.exit(2);
        }
        String[] cuentas = java.util.Arrays.copyOfRange(args, 2, args.length);
        PacStub s = new PacStub(Integer.parseInt(args[0]), Long.parseLong(args[1]), cuentas).start();
        System.out.println("PAC stand-in on http://127.0.0.1:" + s.getPort() + "/pac with " + cuentas.length + " account(s)");
    }
}
