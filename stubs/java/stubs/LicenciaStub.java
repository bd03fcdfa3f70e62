package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for the software licence server asked by com.welrorel.cfdicore.Util.curlValidateServer: an HTTP server
 * that takes {@code POST /licencia} with the form fields rfc and servicio and answers JSON {@code {"exito":false,
 * "errorGeneral":"..."}}. It holds no licences, so it refuses every RFC and service, naming both in the message.
 * Run: {@code java stubs/java/stubs/LicenciaStub.java <port>}.
 */
public class LicenciaStub {

    private final HttpServer server;

    public LicenciaStub(int puerto) throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", puerto), 0);
        server.createContext("/licencia", this::validar);
    }

    public LicenciaStub start() {
        server.start();
        return this;
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    private void validar(HttpExchange ex) throws IOException {
        try (ex) {
            Map<String, String> form = new HashMap<>();
            for (String par : new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8).split("&")) {
                int i = par.indexOf('=');
                if (i > 0) {
                    form.put(URLDecoder.decode(par.substring(0, i), StandardCharsets.UTF_8),
                            URLDecoder.decode(par.substring(i + 1), StandardCharsets.UTF_8));
                }
            }
            String mensaje = "No hay licencia vigente para el RFC " + form.getOrDefault("rfc", "(sin RFC)")
                    + " en el servicio " + form.getOrDefault("servicio", "(sin servicio)")
                    + ". Contacte a soporte técnico: soporte@empresa.example";
            byte[] b = ("{\"exito\":false,\"errorGeneral\":\"" + mensaje.replaceAll("\\p{Cntrl}", " ").replace("\\", "\\\\").replace("\"", "\\\"")
                    + "\"}").getBytes(StandardCharsets.UTF_8);
            ex.getResponseHeaders().set("Content-Type", "application/json; charset=UTF-8");
            ex.sendResponseHeaders(200, b.length);
            try (OutputStream out = ex.getResponseBody()) {
                out.write(b);
            }
        }
    }

    public static void main(String[] args) throws IOException {
        LicenciaStub s = new LicenciaStub(args.length > 0 ? Integer.parseInt(args[0]) : 8788).start();
        System.out.println("Licencia stand-in on http://127.0.0.1:" + s.getPort() + "/licencia (refuses every licence)");
    }
}
