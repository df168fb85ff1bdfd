package stubs;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Paths;

/**
 * Stand-in for the game's config server, which can't be had here. It answers
 * GET /g/server/sdt.json (the path MainActivity asks for) with stubs/sdt.json, whose "url" is
 * this machine, where GameServer runs. stubs/hosts points the host name at 127.0.0.1.
 */
public class ConfigServer {
    public static final int PORT = 9090;
    private final HttpServer server;

    public ConfigServer() throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", PORT), 0);
        server.createContext("/g/server/sdt.json", exchange -> {
            byte[] body = Files.readAllBytes(Paths.get("stubs", "sdt.json"));
            exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
    }

    public void stop() {
        server.stop(0);
    }
}
