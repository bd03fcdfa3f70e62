package com.welrorel.cfdicore;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.welrorel.cfdicore.objects.Respuesta;
import java.awt.Desktop;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.Format;
import java.time.Instant;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.time.temporal.ChronoUnit;
import java.util.Date;
import java.util.Locale;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import javafx.scene.control.TextField;
import javafx.scene.image.Image;
import javafx.stage.DirectoryChooser;
import javafx.stage.FileChooser;
import javafx.stage.Window;
import javax.imageio.ImageIO;
import org.apache.log4j.Logger;

/**
 * Utilerías generales del programa: números y moneda, serie/folio, fechas, archivos, diálogos de archivos y el
 * icono de la aplicación.
 */
public final class Util {

    private static final Logger LOG = Logger.getLogger(Util.class);

    /** Año-mes-día separados por guiones; acepta mes y día de uno o dos dígitos. */
    public static final DateTimeFormatter DATEFORMATTER = DateTimeFormatter.ofPattern("uuuu-M-d");

    private static final String ICONO = "/assets/icono.png";

    private Util() {
    }

    /** La fecha (zona del sistema) como texto que {@link #DATEFORMATTER} lee, p. ej. {@code 2017-01-31}. */
    public static String getFecha(Date fecha) {
        return Instant.ofEpochMilli(fecha.getTime()).atZone(ZoneId.systemDefault()).toLocalDate().format(DateTimeFormatter.ISO_LOCAL_DATE);
    }

    /**
     * Separa "A123" en {"A", "123"}: la serie son las letras iniciales y el folio el resto, sin separadores al
     * inicio ("A-123" da {"A", "123"}). Nunca devuelve null; cualquiera de las dos partes puede quedar vacía.
     */
    public static String[] separarSerieFolio(String serieFolio) {
        if (serieFolio == null) {
            return new String[]{"", ""};
        }
        String sf = serieFolio.trim();
        int i = 0;
        while (i < sf.length() && Character.isLetter(sf.charAt(i))) {
            i++;
        }
        String folio = sf.substring(i).replaceFirst("^[\\s\\-_/]+", "");
        return new String[]{sf.substring(0, i), folio};
    }

    /** Verdadero si el texto es un número decimal simple (con signo opcional) que {@code new BigDecimal} lee. */
    public static boolean isNumero(String numero) {
        return numero != null && numero.matches("[-+]?(\\d+(\\.\\d*)?|\\.\\d+)");
    }

    /** Verdadero si el texto es un entero que cabe en un {@code int} (por tanto también en long y BigInteger). */
    public static boolean isEntero(String numero) {
        if (numero == null || !numero.matches("[-+]?\\d+")) {
            return false;
        }
        try {
            Integer.parseInt(numero);
            return true;
        } catch (NumberFormatException e) {
            return false;
        }
    }

    /** El número con formato de moneda, p. ej. "$1,234.50"; un texto que no es número se devuelve igual. */
    public static String tryCurrency(String numero) {
        if (numero == null) {
            return "";
        }
        try {
            return tryCurrency(new BigDecimal(numero.trim()));
        } catch (NumberFormatException e) {
            return numero;
        }
    }

    /** El importe con formato de moneda, p. ej. "$1,234.50"; null da "". */
    public static String tryCurrency(BigDecimal numero) {
        return numero == null ? "" : getCurrencyFormat().format(numero);
    }

    /** Formato de moneda "$#,##0.00" (redondeo a la mitad hacia arriba), igual en cualquier configuración regional. */
    public static Format getCurrencyFormat() {
        DecimalFormat df = new DecimalFormat("$#,##0.00", DecimalFormatSymbols.getInstance(Locale.US));
        df.setRoundingMode(RoundingMode.HALF_UP);
        return df;
    }

    /** Días completos de {@code desde} a {@code hasta} ({@code hasta - desde}); negativo si {@code hasta} ya pasó. */
    public static long difDatesDays(Date hasta, Date desde) {
        return ChronoUnit.DAYS.between(Instant.ofEpochMilli(desde.getTime()), Instant.ofEpochMilli(hasta.getTime()));
    }

    /** Crea o reemplaza el archivo con el texto en UTF-8, creando sus carpetas si faltan. */
    public static void writeFile(File archivo, String contenido) throws IOException {
        File padre = archivo.getAbsoluteFile().getParentFile();
        if (padre != null) {
            Files.createDirectories(padre.toPath());
        }
        Files.write(archivo.toPath(), contenido.getBytes(StandardCharsets.UTF_8));
    }

    /** Todo el archivo como texto UTF-8 (sin la marca BOM inicial). */
    public static String readFile(File archivo) throws IOException {
        String texto = new String(Files.readAllBytes(archivo.toPath()), StandardCharsets.UTF_8);
        return texto.startsWith("\uFEFF") ? texto.substring(1) : texto;
    }

    /** El icono de la aplicación para las ventanas. */
    public static Image getLogoCorasa() {
        return new Image(Util.class.getResource(ICONO).toExternalForm());
    }

    /** El icono de la aplicación para la bandeja del sistema, o null si no se puede leer. */
    public static java.awt.Image getLogoCorasaAWT() {
        URL url = Util.class.getResource(ICONO);
        try {
            return url == null ? null : ImageIO.read(url);
        } catch (IOException e) {
            LOG.error("No se pudo leer el icono " + ICONO, e);
            return null;
        }
    }

    /** Memoria usada, total y máxima de la JVM en MB. */
    public static String getMemUsage() {
        Runtime rt = Runtime.getRuntime();
        long mb = 1024L * 1024L;
        return "usada " + (rt.totalMemory() - rt.freeMemory()) / mb + " MB, total " + rt.totalMemory() / mb
                + " MB, máxima " + rt.maxMemory() / mb + " MB";
    }

    /** Abre el archivo con la aplicación predeterminada del sistema, en otro hilo; los errores solo se registran. */
    public static void abrirArchivo(File archivo) {
        Thread t = new Thread(() -> {
            try {
                if (Desktop.isDesktopSupported() && Desktop.getDesktop().isSupported(Desktop.Action.OPEN)) {
                    Desktop.getDesktop().open(archivo);
                } else {
                    new ProcessBuilder(comandoAbrir(), archivo.getAbsolutePath()).start();
                }
            } catch (IOException | RuntimeException e) {
                LOG.error("No se pudo abrir el archivo " + archivo, e);
            }
        }, "abrirArchivo");
        t.setDaemon(true);
        t.start();
    }

    private static String comandoAbrir() {
        String os = System.getProperty("os.name", "").toLowerCase();
        return os.contains("mac") ? "open" : os.contains("win") ? "explorer" : "xdg-open";
    }

    /** Abre la dirección en el navegador predeterminado. */
    public static void irUrl(String url) throws Exception {
        if (Desktop.isDesktopSupported() && Desktop.getDesktop().isSupported(Desktop.Action.BROWSE)) {
            Desktop.getDesktop().browse(new URI(url));
        } else {
            new ProcessBuilder(comandoAbrir(), url).start();
        }
    }

    /** Diálogo para abrir un archivo con la extensión dada (p. ej. "xml"); null si se cancela. */
    public static File fileChooser(Window owner, String rutaInicial, String extension) {
        FileChooser fc = new FileChooser();
        fc.setInitialDirectory(carpetaInicial(rutaInicial));
        if (extension != null) {
            fc.getExtensionFilters().add(new FileChooser.ExtensionFilter(extension.toUpperCase(), "*." + extension));
        }
        return fc.showOpenDialog(owner);
    }

    /** Diálogo para abrir cualquier archivo; null si se cancela. */
    public static File fileChooser(Window owner, String rutaInicial) {
        return fileChooser(owner, rutaInicial, null);
    }

    /** Diálogo de carpeta: la ruta absoluta terminada en separador, o null si se cancela. */
    public static String dirChooser(Window owner, String rutaInicial) {
        DirectoryChooser dc = new DirectoryChooser();
        dc.setInitialDirectory(carpetaInicial(rutaInicial));
        File dir = dc.showDialog(owner);
        if (dir == null) {
            return null;
        }
        String ruta = dir.getAbsolutePath();
        return ruta.endsWith(File.separator) ? ruta : ruta + File.separator;
    }

    /** Diálogo "guardar como" con la extensión dada, que se agrega al nombre si falta; null si se cancela. */
    public static File createFile(Window owner, String extension) {
        FileChooser fc = new FileChooser();
        fc.getExtensionFilters().add(new FileChooser.ExtensionFilter(extension.toUpperCase(), "*." + extension));
        File f = fc.showSaveDialog(owner);
        if (f != null && !f.getName().toLowerCase().endsWith("." + extension.toLowerCase())) {
            f = new File(f.getPath() + "." + extension);
        }
        return f;
    }

    private static File carpetaInicial(String ruta) {
        if (ruta == null || ruta.trim().isEmpty()) {
            return null;
        }
        File f = new File(ruta.trim());
        File dir = f.isDirectory() ? f : f.getAbsoluteFile().getParentFile();
        return dir != null && dir.isDirectory() ? dir : null;
    }

    /** Marca en rojo el campo (obligatorio) mientras la ruta escrita no exista. */
    public static void fileExists(TextField campo) {
        marcarRuta(campo, false);
    }

    /** Como {@link #fileExists}, pero el campo vacío se acepta. */
    public static void fileExistsOpc(TextField campo) {
        marcarRuta(campo, true);
    }

    private static void marcarRuta(TextField campo, boolean opcional) {
        campo.textProperty().addListener((obs, anterior, texto) -> marcar(campo, texto, opcional));
        marcar(campo, campo.getText(), opcional);
    }

    private static void marcar(TextField campo, String texto, boolean opcional) {
        boolean vacio = texto == null || texto.trim().isEmpty();
        boolean ok = vacio ? opcional : new File(texto.trim()).exists();
        campo.setStyle(ok ? "" : "-fx-border-color: red;");
    }

    /**
     * Mueve el archivo, reemplazando el destino y creando su carpeta si falta. Si falla lanza
     * {@link UncheckedIOException}.
     */
    public static void moveFile(String origen, String destino) {
        try {
            Path d = new File(destino).toPath();
            if (d.toAbsolutePath().getParent() != null) {
                Files.createDirectories(d.toAbsolutePath().getParent());
            }
            Files.move(new File(origen).toPath(), d, StandardCopyOption.REPLACE_EXISTING);
        } catch (IOException e) {
            LOG.error("No se pudo mover " + origen + " a " + destino, e);
            throw new UncheckedIOException(e);
        }
    }

    /**
     * Mueve el documento procesado a su carpeta. {@code adicional} es el texto de errores del PAC acumulado en el
     * proceso; se registra en el log junto con el movimiento. Un destino null (carpeta sin configurar) es error.
     */
    public static void moveFile(String origen, String destino, String adicional) throws IOException {
        if (destino == null) {
            throw new IOException("No hay carpeta de destino configurada para " + origen);
        }
        if (adicional != null && !adicional.trim().isEmpty()) {
            LOG.info("Moviendo " + origen + " a " + destino + ". Respuesta del PAC:\n" + adicional.trim());
        }
        try {
            moveFile(origen, destino);
        } catch (UncheckedIOException e) {
            throw e.getCause();
        }
    }

    /** Copia un recurso del programa a un archivo, creando su carpeta si falta. */
    public static void ExportResource(InputStream recurso, File destino) throws IOException {
        if (recurso == null) {
            throw new IOException("No se encontró el recurso para " + destino);
        }
        try (InputStream in = recurso) {
            File padre = destino.getAbsoluteFile().getParentFile();
            if (padre != null) {
                Files.createDirectories(padre.toPath());
            }
            Files.copy(in, destino.toPath(), StandardCopyOption.REPLACE_EXISTING);
        }
    }

    /** Descomprime el zip en la carpeta destino, reemplazando los archivos existentes. */
    public static void unZip(File zip, File destino) throws IOException {
        Path base = destino.toPath().toAbsolutePath().normalize();
        try (ZipInputStream zis = new ZipInputStream(Files.newInputStream(zip.toPath()))) {
            for (ZipEntry e = zis.getNextEntry(); e != null; e = zis.getNextEntry()) {
                Path p = base.resolve(e.getName()).normalize();
                if (!p.startsWith(base)) {
                    throw new IOException("Entrada fuera de la carpeta destino: " + e.getName());
                }
                if (e.isDirectory()) {
                    Files.createDirectories(p);
                } else {
                    Files.createDirectories(p.getParent());
                    Files.copy(zis, p, StandardCopyOption.REPLACE_EXISTING);
                }
            }
        }
    }

    /**
     * Valida la licencia del programa para el RFC y el servicio (p. ej. "TIMBRADORPROD") con el servidor de licencias
     * ({@code licencia.url} de {@link Servicios}): envía rfc y servicio como formulario y devuelve su respuesta JSON
     * (exito, errorGeneral). Si no hay respuesta válida del servidor, devuelve una Respuesta fallida. Un rechazo lleva
     * además su motivo como error detallado (lo que muestra quien inicia el monitor).
     */
    public static Respuesta curlValidateServer(String rfc, String servicio) {
        Respuesta r = new Respuesta();
        String url = Servicios.get("licencia.url");
        try {
            HttpURLConnection con = (HttpURLConnection) new URL(url).openConnection();
            con.setConnectTimeout(15000);
            con.setReadTimeout(30000);
            con.setRequestMethod("POST");
            con.setDoOutput(true);
            con.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
            String form = "rfc=" + URLEncoder.encode(String.valueOf(rfc), StandardCharsets.UTF_8)
                    + "&servicio=" + URLEncoder.encode(String.valueOf(servicio), StandardCharsets.UTF_8);
            try (OutputStream out = con.getOutputStream()) {
                out.write(form.getBytes(StandardCharsets.UTF_8));
            }
            InputStream in = con.getResponseCode() < 400 ? con.getInputStream() : con.getErrorStream();
            String cuerpo = in == null ? "" : new String(in.readAllBytes(), StandardCharsets.UTF_8);
            JsonObject json = JsonParser.parseString(cuerpo).getAsJsonObject();
            r.setExito(json.has("exito") && json.get("exito").getAsBoolean());
            r.setErrorGeneral(json.has("errorGeneral") && !json.get("errorGeneral").isJsonNull()
                    ? json.get("errorGeneral").getAsString() : null);
        } catch (Exception e) {
            LOG.error("No se pudo validar la licencia con " + url, e);
            r.setExito(false);
            r.setErrorGeneral("No se pudo validar la licencia con el servidor: " + e.getMessage());
        }
        if (!r.isExito() && r.getErrorGeneral() != null) {
            r.addErrorDetallado(r.getErrorGeneral());
        }
        return r;
    }
}
