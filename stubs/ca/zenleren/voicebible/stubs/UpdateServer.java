// Stands in for the update host (https://updates.example/version.json) that data/UpdateChecker
// asks for the latest APK: serves a given manifest file over HTTP on 127.0.0.1.
package ca.zenleren.voicebible.stubs;

import com.sun.net.httpserver.HttpServer;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;

/**
 * GET /version.json answers with the file's bytes, read anew on every request so an edited
 * manifest is served at once; a missing file answers 404. Start it with
 * {@code java stubs/ca/zenleren/voicebible/stubs/UpdateServer.java <manifest.json> [port]}
 * and point the app at it with {@code -Dvoicebible.updateUrl=http://127.0.0.1:<port>/version.json}.
 */
public final class UpdateServer {
    private UpdateServer() {}

    /** Serves {@code manifest} on 127.0.0.1:{@code port} (0 picks a free port) until stopped. */
    public static HttpServer start(Path manifest, int port) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/version.json", exchange -> {
            try (exchange) {
                if (!"GET".equals(exchange.getRequestMethod())) {
                    exchange.sendResponseHeaders(405, -1);
                    return;
                }
                if (!Files.isRegularFile(manifest)) {
                    exchange.sendResponseHeaders(404, -1);
                    return;
                }
                byte[] body = Files.readAllBytes(manifest);
                exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
                exchange.sendResponseHeaders(200, body.length);
                try (OutputStream out = exchange.getResponseBody()) {
                    out.write(body);
                }
            }
        });
        server.start();
        return server;
    }

    public static void main(String[] args) throws IOException {
        if (args.length < 1) {
            System.err.println("usage: UpdateServer <manifest.json> [port]");
            System.exit(2);
        }
        HttpServer server = start(Path.of(args[0]), args.length > 1 ? Integer.parseInt(args[1]) : 8080);
        System.out.println("serving " + args[0] + " at http://127.0.0.1:" + server.getAddress().getPort() + "/version.json");
    }
}
