// Stand-in for WeChat's sign-in server (https://api.weixin.qq.com): exchanges an authorisation code
// for tokens, refreshes them, and gives the signed-in user's info. Apps are those of ConfigServer's
// table; the code names the user. It serves with the key the build makes (javax.net.ssl.keyStore).
package stubs;

import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.security.GeneralSecurityException;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import javax.net.ssl.SSLContext;

public final class WeChatServer {
    static final long EXPIRES_IN = 7200;

    /** A signed-in user of an app. */
    private static final class Grant {
        final String appid;
        final String openid;
        final String user;

        Grant(String appid, String user) {
            this.appid = appid;
            this.openid = "o" + Integer.toHexString((appid + "/" + user).hashCode());
            this.user = user;
        }
    }

    private static final Map<String, Grant> accessTokens = new ConcurrentHashMap<>();
    private static final Map<String, Grant> refreshTokens = new ConcurrentHashMap<>();
    private static HttpsServer server;

    /** Starts the server once for this JVM. */
    public static synchronized void start() throws IOException, GeneralSecurityException {
        if (server != null) {
            return;
        }
        server = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 443), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(SSLContext.getDefault()));
        server.createContext("/", exchange -> {
            Map<String, String> params = ConfigServer.query(exchange.getRequestURI().getRawQuery());
            ConfigServer.respond(exchange, answer(exchange.getRequestURI().getPath(), params));
        });
        server.start();
    }

    static String answer(String path, Map<String, String> params) {
        switch (path) {
            case "/sns/oauth2/access_token": {
                String appid = params.get("appid");
                boolean known = ConfigServer.APPS.values().stream().anyMatch(app ->
                        app[0].equals(appid) && app[3].equals(params.get("secret")));
                if (!known) {
                    return error(40125, "invalid appsecret");
                }
                // Any non-empty code is accepted, as often as it is sent, and grant_type is never
                // checked, unlike WeChat's server, which takes each code only once and needs
                // grant_type=authorization_code.
                String code = params.getOrDefault("code", "");
                return code.isEmpty() ? error(40029, "invalid code")
                        : issue(new Grant(appid, code), UUID.randomUUID().toString());
            }
            case "/sns/oauth2/refresh_token": {
                Grant grant = refreshTokens.get(params.getOrDefault("refresh_token", ""));
                return grant == null || !grant.appid.equals(params.get("appid"))
                        ? error(40030, "invalid refresh_token") : issue(grant, params.get("refresh_token"));
            }
            case "/sns/userinfo": {
                Grant grant = accessTokens.get(params.getOrDefault("access_token", ""));
                if (grant == null) {
                    return error(40001, "invalid access_token");
                }
                if (!grant.openid.equals(params.get("openid"))) {
                    return error(40003, "invalid openid");
                }
                return String.format("{\"openid\":\"%s\",\"nickname\":\"%s\",\"sex\":0,\"province\":\"\",\"city\":\"\","
                        + "\"country\":\"\",\"headimgurl\":\"\",\"privilege\":[],\"unionid\":\"u%s\"}",
                        grant.openid, grant.user, grant.openid.substring(1));
            }
            default:
                return error(40066, "invalid url");
        }
    }

    private static String issue(Grant grant, String refreshToken) {
        String accessToken = UUID.randomUUID().toString();
        // Tokens stay valid for the rest of the JVM's life here, whereas WeChat's access tokens
        // stop working after the expires_in seconds it reports.
        accessTokens.put(accessToken, grant);
        refreshTokens.put(refreshToken, grant);
        return String.format("{\"access_token\":\"%s\",\"expires_in\":%d,\"refresh_token\":\"%s\",\"openid\":\"%s\","
                + "\"scope\":\"snsapi_userinfo\"}", accessToken, EXPIRES_IN, refreshToken, grant.openid);
    }

    private static String error(int code, String message) {
        return String.format("{\"errcode\":%d,\"errmsg\":\"%s\"}", code, message);
    }
}
