/*
 * Stand-in for the BI log server, which cannot be had here. It is not the real server: it only
 * listens on loopback, gunzips each POST body (LogSender always gzips it), prints it as one line
 * and answers 200 with an empty body, which LogSender counts as sent.
 *
 * Run: java stubs/LogServerStub.java <port>
 */
import com.sun.net.httpserver.HttpServer;

import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.zip.GZIPInputStream;

public class LogServerStub {
    public static void main(String[] args) throws Exception {
        int port = Integer.parseInt(args[0]);
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", exchange -> {
            try (InputStream in = new GZIPInputStream(exchange.getRequestBody())) {
                System.out.println(new String(in.readAllBytes(), StandardCharsets.UTF_8));
            } catch (Exception e) {
                System.out.println("unreadable request: " + e);
            }
            exchange.sendResponseHeaders(200, -1);
            exchange.close();
        });
        server.start();
        System.out.println("log server stub listening on http://127.0.0.1:" + port);
    }
}
