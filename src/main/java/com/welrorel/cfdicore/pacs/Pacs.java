package com.welrorel.cfdicore.pacs;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.welrorel.cfdicore.Servicios;
import com.welrorel.cfdicore.configuracion.cfdi.ConfiguracionCFDi;
import com.welrorel.cfdicore.configuracion.cfdi.ConfiguracionEmpresaCFDi;
import com.welrorel.cfdicore.configuracion.cfdi.ConfiguracionSucursalCFDi;
import com.welrorel.cfdicore.objects.Respuesta;
import com.welrorel.cfdicore.txt.TXT;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;

/**
 * Cliente de los servicios web del PAC de una sucursal ("PROD" o "FEL", dirección {@code pac.<PAC>.url} de
 * {@link Servicios}): timbrado, recuperación por referencia, cancelación, acuse y créditos restantes. Cada operación es
 * un POST JSON a {@code <url>/<operación>} con las credenciales de la sucursal para ese PAC; la respuesta JSON trae
 * exito, errorGeneral, respuesta y errores.
 */
public class Pacs {

    private static final Logger LOG = Logger.getLogger(Pacs.class);
    private static final Gson GSON = new Gson();

    private final ConfiguracionEmpresaCFDi ce;
    private final String url;
    private final String contrato;
    private final String cuenta;
    private final String contraseña;

    private Pacs(ConfiguracionEmpresaCFDi ce, String url, String contrato, String cuenta, String contraseña) {
        this.ce = ce;
        this.url = url.endsWith("/") ? url : url + "/";
        this.contrato = contrato;
        this.cuenta = cuenta;
        this.contraseña = contraseña;
    }

    /** El cliente del PAC que tiene configurado la sucursal, con sus credenciales de ese PAC. */
    public static Pacs getInstance(ConfiguracionEmpresaCFDi ce, ConfiguracionSucursalCFDi cs) throws Exception {
        String pac = cs.getPAC();
        if (!"PROD".equals(pac) && !"FEL".equals(pac)) {
            throw new Exception("PAC no reconocido: " + pac);
        }
        String url = Servicios.get("pac." + pac + ".url");
        if (StringUtils.isBlank(url)) {
            throw new Exception("No está configurada la dirección del PAC " + pac + " (pac." + pac + ".url)");
        }
        return new Pacs(ce, url, cs.getContratoCSD(pac), cs.getCuentaCSD(pac), cs.getContraseñaCSD(pac));
    }

    /**
     * Timbra el comprobante con la referencia dada (serie y folio). Un String es el XML sellado y va tal cual; un
     * {@link TXT} va como texto junto con el sello de la empresa (PFX) para que el PAC arme y selle el CFDI. En éxito
     * getRespuesta es el XML timbrado y getErrorGeneral los créditos restantes.
     */
    public Respuesta enviarComprobante(Object paraTimbrado, String referencia) throws Exception {
        Map<String, Object> datos = datos();
        datos.put("referencia", referencia);
        if (paraTimbrado instanceof TXT) {
            File tmp = File.createTempFile("timbrar", ".txt");
            try {
                ((TXT) paraTimbrado).escribirTXT(tmp.getAbsolutePath());
                datos.put("txt", new String(Files.readAllBytes(tmp.toPath()), StandardCharsets.UTF_8));
            } finally {
                Files.deleteIfExists(tmp.toPath());
            }
            if (StringUtils.isBlank(ce.getPFX()) || ce.getContraseñaSello() == null) {
                throw new Exception("La empresa " + ce.getRfc() + " no tiene cargado su sello (PFX)");
            }
            datos.put("pfx", pfxConContraseñaSello());
            datos.put("contrasenaPfx", ce.getContraseñaSello());
            datos.put("razonSocial", ce.getRazonSocial());
            datos.put("regimenFiscal", ce.getRegimenFiscal() == null ? null : ce.getRegimenFiscal().getC_RegimenFiscal());
            datos.put("cp", ce.getCp());
        } else if (paraTimbrado instanceof String) {
            datos.put("xml", paraTimbrado);
        } else {
            throw new Exception("No se puede timbrar un " + (paraTimbrado == null ? "null" : paraTimbrado.getClass().getName()));
        }
        return llamar("timbrar", datos);
    }

    /** Recupera el comprobante ya timbrado con esa referencia; misma forma que un timbrado exitoso. */
    public Respuesta recuperarComprobante(String referencia) throws Exception {
        Map<String, Object> datos = datos();
        datos.put("referencia", referencia);
        return llamar("recuperar", datos);
    }

    /** Cancela los comprobantes ("UUID|idCliente|RFC|total"); en éxito getRespuesta es el acuse XML. */
    public Respuesta cancelarComprobante(List<String> uuids) throws Exception {
        Map<String, Object> datos = datos();
        datos.put("uuids", uuids);
        return llamar("cancelar", datos);
    }

    /** El acuse de cancelación del UUID; en éxito getRespuesta es el acuse XML. */
    public Respuesta acuseComprobante(String uuid) throws Exception {
        Map<String, Object> datos = datos();
        datos.put("uuid", uuid);
        return llamar("acuse", datos);
    }

    /** Créditos restantes de la cuenta: en éxito getRespuesta es el número como texto. No lanza excepciones. */
    public Respuesta comprobantesRestantes() {
        try {
            return llamar("saldo", datos());
        } catch (Exception e) {
            LOG.error("Error al consultar créditos con el PAC", e);
            Respuesta r = new Respuesta();
            r.setErrorGeneral("Error al consultar créditos con el PAC: " + e.getMessage());
            return r;
        }
    }

    private Map<String, Object> datos() {
        Map<String, Object> datos = new LinkedHashMap<>();
        datos.put("contrato", contrato);
        datos.put("cuenta", cuenta);
        datos.put("contrasena", contraseña);
        datos.put("rfc", ce.getRfc());
        return datos;
    }

    /** El PFX de la empresa (protegido con la contraseña del keystore) vuelto a proteger con la del sello. */
    private String pfxConContraseñaSello() throws Exception {
        KeyStore ks = KeyStore.getInstance("PKCS12");
        ks.load(new ByteArrayInputStream(Base64.getDecoder().decode(ce.getPFX())), ConfiguracionCFDi.getPassword().toCharArray());
        String alias = ks.aliases().nextElement();
        char[] nueva = ce.getContraseñaSello().toCharArray();
        KeyStore salida = KeyStore.getInstance("PKCS12");
        salida.load(null, null);
        salida.setKeyEntry(alias, ks.getKey(alias, ConfiguracionCFDi.getPassword().toCharArray()), nueva,
                ks.getCertificateChain(alias));
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        salida.store(out, nueva);
        return Base64.getEncoder().encodeToString(out.toByteArray());
    }

    /** POST JSON a la operación; las excepciones de red (p. ej. "Connection reset") llegan al llamador. */
    private Respuesta llamar(String operacion, Map<String, Object> datos) throws Exception {
        HttpURLConnection con = (HttpURLConnection) new URL(url + operacion).openConnection();
        con.setConnectTimeout(30000);
        con.setReadTimeout(120000);
        con.setRequestMethod("POST");
        con.setDoOutput(true);
        con.setRequestProperty("Content-Type", "application/json; charset=UTF-8");
        try (OutputStream out = con.getOutputStream()) {
            out.write(GSON.toJson(datos).getBytes(StandardCharsets.UTF_8));
        }
        int codigo = con.getResponseCode();
        InputStream in = codigo < 400 ? con.getInputStream() : con.getErrorStream();
        String cuerpo = in == null ? "" : new String(in.readAllBytes(), StandardCharsets.UTF_8);
        Respuesta r = new Respuesta();
        JsonObject json;
        try {
            json = JsonParser.parseString(cuerpo).getAsJsonObject();
        } catch (RuntimeException e) {
            r.setErrorGeneral("Respuesta no válida del PAC (HTTP " + codigo + "): " + cuerpo);
            return r;
        }
        r.setExito(json.has("exito") && json.get("exito").getAsBoolean());
        r.setErrorGeneral(texto(json.get("errorGeneral")));
        r.setRespuesta(texto(json.get("respuesta")));
        if (json.has("errores") && json.get("errores").isJsonArray()) {
            json.getAsJsonArray("errores").forEach(e -> r.addErrorDetallado(texto(e)));
        }
        if (!r.isExito() && r.getErrorGeneral() == null) {
            r.setErrorGeneral("Error del PAC (HTTP " + codigo + ")");
        }
        return r;
    }

    private static String texto(JsonElement e) {
        return e == null || e.isJsonNull() ? null : e.getAsString();
    }
}
