/*
 * Uploads one file per call by HTTP PUT to an address built from a configured base, the company
 * RFC and the file name, authorizing with a configured bearer token. A missing address, malformed
 * location, failed transfer or non-2xx reply all end in an IOException, and the connection is
 * closed either way.
 */
package com.welrorel.cfdicore.clouding;

import com.welrorel.cfdicore.Servicios;
import com.welrorel.cfdicore.configuracion.cfdi.ConfiguracionEmpresaCFDi;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import org.apache.commons.io.IOUtils;
import org.apache.log4j.Logger;

/**
 * Respaldo de archivos en la nube: sube cada archivo a la carpeta de la empresa (su RFC) del servicio de respaldo
 * configurado en {@code dropbox.url} con el token {@code dropbox.token} de {@link Servicios}.
 */
public class DropBox {

    private static final Logger LOG = Logger.getLogger(DropBox.class);
    /**
     * Milliseconds for both connect and read, so a stalled server fails after 30 seconds.
     */
    private static final int TIEMPO_ESPERA = 30000;

    private final ConfiguracionEmpresaCFDi ce;

    public DropBox(ConfiguracionEmpresaCFDi ce) {
        this.ce = ce;
    }

    /** Sube el archivo a {@code <dropbox.url>/<RFC>/<nombre>}; lanza IOException si el servicio no lo guarda. */
    public void cargarArchivo(File archivo) throws IOException {
        String base = Servicios.get("dropbox.url");
        if (base == null || base.isBlank()) {
            throw new IOException("No está configurada la dirección del respaldo (dropbox.url).");
        }
        URL url;
        try {
            URI b = new URI(base.endsWith("/") ? base : base + "/");
            // The path-only URI constructor percent-encodes characters such as spaces, so "f
            // 1.xml" becomes "f%201.xml".
            url = new URL(b.resolve(new URI(null, null, ce.getRfc() + "/" + archivo.getName(), null)).toASCIIString());
        } catch (URISyntaxException | IllegalArgumentException | IOException e) {
            throw new IOException("Dirección de respaldo no válida: " + base, e);
        }
        HttpURLConnection con = (HttpURLConnection) url.openConnection();
        try {
            con.setConnectTimeout(TIEMPO_ESPERA);
            con.setReadTimeout(TIEMPO_ESPERA);
            con.setRequestMethod("PUT");
            con.setDoOutput(true);
            con.setRequestProperty("Authorization", "Bearer " + Servicios.get("dropbox.token"));
            con.setRequestProperty("Content-Type", "application/octet-stream");
            // Declares the file size as the body length and streams without buffering; the file
            // must keep that size until the copy ends.
            con.setFixedLengthStreamingMode(archivo.length());
            try (OutputStream out = con.getOutputStream()) {
                Files.copy(archivo.toPath(), out);
            }
            int codigo = con.getResponseCode();
            // 200 and 204 pass; 304 or 404 fail.
            if (codigo / 100 != 2) {
                String detalle = "";
                // Null when the reply has no body, leaving detail empty.
                try (InputStream err = con.getErrorStream()) {
                    if (err != null) {
                        detalle = IOUtils.toString(err, StandardCharsets.UTF_8);
                    }
                }
                throw new IOException("El respaldo respondió " + codigo + " " + con.getResponseMessage() + " " + detalle);
            }
            LOG.info("Respaldado " + archivo.getName() + " en " + url);
        } finally {
            con.disconnect();
        }
    }
}
