/*
 * A stand-in for the game portal's connect server, which cannot be had here. After a win the game
 * GETs /common/connect.jsp?gameid=X from the host in its Connect-Host property and shows the UTF-8
 * reply; this server builds that reply from the request. Any other path gets 404.
 * Run: java stubs/ConnectServer.java [port]   (listens on 127.0.0.1, port 8090 by default)
 */
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

public class ConnectServer {
    public static void main(String[] args) throws IOException {
        start(args.length > 0 ? Integer.parseInt(args[0]) : 8090);
    }

    /** Starts the server on 127.0.0.1; port 0 takes a free one. */
    public static HttpServer start(int port) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", new HttpHandler() {
            public void handle(HttpExchange exchange) throws IOException {
                String gameId = "";
                String query = exchange.getRequestURI().getRawQuery();
                for (String pair : query == null ? new String[0] : query.split("&")) {
                    if (pair.startsWith("gameid=")) {
                        gameId = URLDecoder.decode(pair.substring(7), "UTF-8");
                    }
                }
                boolean found = exchange.getRequestURI().getPath().equals("/common/connect.jsp");
                byte[] body = (found ? "成绩已上传\n游戏 " + gameId + "\n感谢您的参与!\n" : "not found\n").getBytes("UTF-8");
                exchange.getResponseHeaders().set("Content-Type", "text/plain; charset=UTF-8");
                exchange.sendResponseHeaders(found ? 200 : 404, body.length);
                OutputStream out = exchange.getResponseBody();
                out.write(body);
                out.close();
            }
        });
        server.start();
        return server;
    }
}
