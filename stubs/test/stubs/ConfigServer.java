// Stand-in for the game's config server (https://config.example:8998): answers /getWxApp with the
// WeChat ids of the package that the Base64 "value" names, from its own table. It serves with the key
// the build makes (javax.net.ssl.keyStore).
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;

import javax.net.ssl.SSLContext;

public final class ConfigServer {
    /** package: appid, mchid, apikey, appsecret, notifyurl */
    static final Map<String, String[]> APPS = Map.of("cn.alletia.adsdk.demo", new String[] {
            "wx00000000conf0001", "1900000001", "00000000000000000000000000apikey",
            "00000000000000000000000000secret", "https://config.example:8998/notify"});

    private static HttpsServer server;

    /** Starts the server once for this JVM, or again after stop(). */
    public static synchronized void start() throws IOException, GeneralSecurityException {
        if (server != null) {
            return;
        }
        server = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 8998), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(SSLContext.getDefault()));
        server.createContext("/getWxApp", exchange -> {
            String value = query(exchange.getRequestURI().getRawQuery()).getOrDefault("value", "");
            Map<String, String> params = query(new String(Base64.getDecoder().decode(value), StandardCharsets.UTF_8));
            String[] app = APPS.get(params.get("package"));
            respond(exchange, app == null ? "<xml><resultCode>1</resultCode></xml>" : String.format(
                    "<xml><resultCode>0</resultCode><appid>%s</appid><mchid>%s</mchid><apikey>%s</apikey>"
                            + "<appsecret>%s</appsecret><notifyurl>%s</notifyurl></xml>", (Object[]) app));
        });
        server.start();
    }

    /** Takes the server off the network, as when it can't be reached. */
    public static synchronized void stop() {
        server.stop(0);
        server = null;
    }

    /** name=value pairs joined by '&', taken as they stand. */
    static Map<String, String> query(String query) {
        Map<String, String> map = new HashMap<>();
        for (String pair : (query == null ? "" : query).split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                map.put(pair.substring(0, eq), pair.substring(eq + 1));
            }
        }
        return map;
    }

    static void respond(HttpExchange exchange, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(200, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
