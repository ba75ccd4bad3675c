/*
 * Stand-in for the site's analytics server, which can't be had here; the tests start it. An HTTPS
 * server on 127.0.0.1:443 (a hosts file points appsite.example there) that takes the app's
 * first-open POST, records each event from its JSON body and answers 201 Created. Another method
 * gets 405 and a body that is not a JSON object gets 400. Its key is the self-signed
 * appsite.example key that the build makes and the test JVM trusts.
 */
package analytics;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public final class AnalyticsServer implements AutoCloseable {
    /** Every first-open event received, in order. */
    public final List<JSONObject> firstOpenEvents = new CopyOnWriteArrayList<>();
    private final HttpsServer server;

    public AnalyticsServer(String keyStorePath, char[] password) throws IOException, GeneralSecurityException {
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(keyStorePath)) {
            keyStore.load(in, password);
        }
        KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keyManagers.init(keyStore, password);
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(keyManagers.getKeyManagers(), null, null);
        server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(tls));
        server.createContext("/analytics/mobile-app/first-open", this::recordFirstOpen);
        server.start();
    }

    private void recordFirstOpen(HttpExchange exchange) throws IOException {
        int status = 405;
        if ("POST".equals(exchange.getRequestMethod())) {
            try (InputStream body = exchange.getRequestBody()) {
                firstOpenEvents.add(new JSONObject(new String(body.readAllBytes(), StandardCharsets.UTF_8)));
                status = 201;
            } catch (JSONException e) {
                status = 400;
            }
        }
        exchange.sendResponseHeaders(status, -1);
        exchange.close();
    }

    @Override
    public void close() {
        server.stop(0);
    }
}
