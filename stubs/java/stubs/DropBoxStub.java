package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;

/**
 * Stand-in for the Dropbox backup service used by com.welrorel.cfdicore.clouding.DropBox: an HTTP server that takes
 * {@code PUT /dropbox/<company>/<file>} with {@code Authorization: Bearer <token>} and stores the body as
 * {@code <folder>/<company>/<file>}. Run: {@code java stubs.DropBoxStub <port> <folder> <token>}.
 */
public class DropBoxStub {

    private final HttpServer server;
    private final Path carpeta;
    private final String token;

    public DropBoxStub(int puerto, Path carpeta, String token) throws IOException {
        this.carpeta = carpeta;
        this.token = token;
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", puerto), 0);
        server.createContext("/dropbox/", this::recibir);
    }

    public DropBoxStub start() {
        server.start();
        return this;
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    private void recibir(HttpExchange ex) throws IOException {
        try (ex) {
            if (!"PUT".equals(ex.getRequestMethod())) {
                responder(ex, 405, "Only PUT");
                return;
            }
            if (!("Bearer " + token).equals(ex.getRequestHeaders().getFirst("Authorization"))) {
                responder(ex, 401, "Bad token");
                return;
            }
            URI uri = ex.getRequestURI();
            // Only a path of exactly two non-empty segments is taken, and an existing file is
            // overwritten. The Dropbox HTTP API instead uploads by POST to /2/files/upload with
            // the path in a Dropbox-API-Arg header, allows nested folders, and by default reports
            // a conflict rather than overwriting.
            String[] partes = uri.getPath().substring("/dropbox/".length()).split("/");
            if (partes.length != 2 || partes[0].isEmpty() || partes[1].isEmpty()
                    || partes[0].startsWith(".") || partes[1].startsWith(".")) {
                responder(ex, 400, "Expected /dropbox/<company>/<file>");
                return;
            }
            Path destino = carpeta.resolve(partes[0]).resolve(partes[1]);
            Files.createDirectories(destino.getParent());
            try (InputStream in = ex.getRequestBody()) {
                Files.copy(in, destino, StandardCopyOption.REPLACE_EXISTING);
            }
            responder(ex, 201, "Stored " + partes[0] + "/" + partes[1]);
        }
    }

    private static void responder(HttpExchange ex, int codigo, String texto) throws IOException {
        byte[] b = texto.getBytes(StandardCharsets.UTF_8);
        ex.sendResponseHeaders(codigo, b.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(b);
        }
    }

    public static void main(String[] args) throws IOException {
        DropBoxStub s = new DropBoxStub(Integer.parseInt(args[0]), Paths.get(args[1]), args[2]).start();
        System.out.println("Dropbox stand-in on http://127.0.0.1:" + s.getPort() + "/dropbox, storing in " + args[1]);
    }
}
