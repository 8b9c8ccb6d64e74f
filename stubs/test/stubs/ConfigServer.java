// Stand-in for the game's config server (http://config.example:8998): answers /getWxApp with the
// WeChat ids of the package that the Base64 "value" names, from its own table.
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;

public final class ConfigServer {
    /** package: appid, mchid, apikey, appsecret, notifyurl */
    static final Map<String, String[]> APPS = Map.of("cn.alletia.adsdk.demo", new String[] {
            "wx00000000conf0001", "1900000001", "00000000000000000000000000apikey",
            "00000000000000000000000000secret", "http://config.example:8998/notify"});

    private static HttpServer server;

    /** Starts the server once for this JVM. */
    public static synchronized void start() throws IOException {
        if (server != null) {
            return;
        }
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 8998), 0);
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
