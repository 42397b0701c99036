// Stand-in for the online-config server that the app calls at http://config.example/ (a server
// that can't be had here). It answers /Television/index.php?s=/api/onlineconfs&appid=… with the
// entries of a JSON data file ([{appid,key,value}, …]) whose appid matches, and serves
// /speedtest.bin, a file to download for the speed test. start() points the JVM's HTTP proxy at
// it, so the app's own URLs reach it unchanged.
package onlineconfig;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;

public class ConfigServer {
    public static final String DEFAULT_DATA = "stubs/onlineconfig/onlineconfs.json";
    static final int DOWNLOAD_SIZE = 4 * 1024 * 1024;

    /**
     * Starts on a free port of 127.0.0.1 and makes it the JVM's HTTP proxy. A data file that
     * can't be read gives errorCode 1.
     */
    public static HttpServer start(final String dataFile) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/Television/index.php", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                String reply;
                try {
                    String appid = param(exchange.getRequestURI().getRawQuery(), "appid");
                    JSONArray all = new JSONArray(new String(Files.readAllBytes(Paths.get(dataFile)), StandardCharsets.UTF_8));
                    JSONArray entries = new JSONArray();
                    for (int i = 0; i < all.length(); i++) {
                        if (all.getJSONObject(i).getString("appid").equals(appid)) {
                            entries.put(all.getJSONObject(i));
                        }
                    }
                    reply = new JSONObject().put("errorCode", 0)
                            .put("data", new JSONObject().put("onlineconfs", entries)).toString();
                } catch (Exception e) {
                    reply = "{\"errorCode\":1,\"msg\":" + JSONObject.quote(String.valueOf(e)) + "}";
                }
                send(exchange, reply.getBytes(StandardCharsets.UTF_8));
            }
        });
        server.createContext("/speedtest.bin", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                send(exchange, new byte[DOWNLOAD_SIZE]);
            }
        });
        server.start();
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(server.getAddress().getPort()));
        return server;
    }

    static String param(String query, String name) throws IOException {
        for (String pair : query.split("&")) {
            if (pair.startsWith(name + "=")) {
                return URLDecoder.decode(pair.substring(name.length() + 1), "UTF-8");
            }
        }
        return null;
    }

    static void send(HttpExchange exchange, byte[] body) throws IOException {
        exchange.sendResponseHeaders(200, body.length);
        OutputStream out = exchange.getResponseBody();
        out.write(body);
        out.close();
    }
}
