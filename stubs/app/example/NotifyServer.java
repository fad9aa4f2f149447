// Stand-in for the app's server at app.example, which can't be had here: it takes the sponsor notifications of notify.php.
// Point the app at it with the JVM settings http.proxyHost=127.0.0.1 and http.proxyPort=<port>.
package app.example;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.util.HashMap;
import java.util.Map;

public class NotifyServer {

    public static HttpServer start(int port) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/notify.php", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                Map<String, String> query = new HashMap<>();
                String raw = exchange.getRequestURI().getRawQuery();
                if (raw != null)
                    for (String pair : raw.split("&")) {
                        String[] kv = pair.split("=", 2);
                        query.put(URLDecoder.decode(kv[0], "UTF-8"), kv.length > 1 ? URLDecoder.decode(kv[1], "UTF-8") : "");
                    }
                String type = query.get("type"), email = query.get("email");
                boolean ok = type != null && !type.isEmpty() && email != null && !email.isEmpty();
                if (ok)
                    System.out.println("notify: lang=" + query.get("lang") + " type=" + type + " email=" + email);
                byte[] answer = (ok ? "success" : "error").getBytes("UTF-8");
                exchange.sendResponseHeaders(ok ? 200 : 400, answer.length);
                OutputStream out = exchange.getResponseBody();
                out.write(answer);
                out.close();
            }
        });
        server.start();
        return server;
    }

    public static void main(String[] args) throws IOException {
        start(Integer.parseInt(args[0]));
    }
}
