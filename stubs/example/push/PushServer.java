/*
 * Stand-in for the push server behind GCMIntentService's REGISTER_URL
 * (https://push-server.example/register.aspx), which can't be had here. It serves HTTPS on
 * 127.0.0.1:443 with the keystore named by javax.net.ssl.trustStore, and keeps, per app id, the
 * device ids registered with GET /register.aspx?device=<id>&id=<app id>[&deregister=y].
 */
package example.push;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public final class PushServer {

    private final Map<String, Set<String>> devices = new ConcurrentHashMap<>();
    private final HttpsServer server;

    public PushServer() throws Exception {
        char[] password = System.getProperty("javax.net.ssl.trustStorePassword").toCharArray();
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(System.getProperty("javax.net.ssl.trustStore"))) {
            keyStore.load(in, password);
        }
        KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keys.init(keyStore, password);
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(keys.getKeyManagers(), null, null);

        server = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 443), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(ssl));
        server.createContext("/register.aspx", this::register);
        server.start();
    }

    /**
     * The device ids registered for an app id.
     */
    public Set<String> devices(String appId) {
        return devices.getOrDefault(appId, Set.of());
    }

    public void stop() {
        server.stop(0);
    }

    private void register(HttpExchange exchange) throws IOException {
        Map<String, String> query = new HashMap<>();
        String raw = exchange.getRequestURI().getRawQuery();
        for (String pair : raw == null ? new String[0] : raw.split("&")) {
            String[] parts = pair.split("=", 2);
            query.put(URLDecoder.decode(parts[0], StandardCharsets.UTF_8),
                    parts.length > 1 ? URLDecoder.decode(parts[1], StandardCharsets.UTF_8) : "");
        }
        String device = query.get("device");
        String appId = query.get("id");
        int status = 200;
        if (device == null || appId == null) {
            status = 400;
        } else {
            Set<String> registered = devices.computeIfAbsent(appId, key -> ConcurrentHashMap.newKeySet());
            if ("y".equals(query.get("deregister"))) {
                registered.remove(device);
            } else {
                registered.add(device);
            }
        }
        exchange.sendResponseHeaders(status, -1);
        exchange.close();
    }
}
