package stubs;

import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.GeneralSecurityException;
import java.security.KeyStore;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/**
 * Stand-in for the game's config server, which can't be had here. It answers
 * GET /g/server/sdt.json (the path MainActivity asks for) with stubs/sdt.json, whose "url" is
 * this machine, where GameServer runs. stubs/hosts points the host name at 127.0.0.1.
 * It speaks HTTPS with stubs/config.p12, a certificate for config.example made for this stand-in,
 * which pom.xml gives the test JVM as its trust store.
 */
public class ConfigServer {
    public static final int PORT = 9090;
    private final HttpsServer server;

    public ConfigServer() throws IOException, GeneralSecurityException {
        char[] password = "stubs-config".toCharArray();
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream("stubs/config.p12")) {
            keys.load(in, password);
        }
        KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keyManagers.init(keys, password);
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(keyManagers.getKeyManagers(), null, null);
        server = HttpsServer.create(new InetSocketAddress("127.0.0.1", PORT), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(tls));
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
