// Stand-in for the rates page's server (gulf_draft_rates.asp), which can't be reached here.
// It serves that page on 127.0.0.1, built on each request from a rates file: one line a currency,
// "Name|CODE|morning|evening|yesterday", each rate any text. The app reaches it through the
// JVM's proxy settings (http.proxyHost=127.0.0.1, http.proxyPort=PORT).
// Alone: java stubs/test/ratespage/RatesPageServer.java RATES_FILE PORT
package ratespage;

import com.sun.net.httpserver.HttpServer;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

public final class RatesPageServer {

    public static HttpServer start(Path ratesFile, int port) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/gulf_draft_rates.asp", exchange -> {
            byte[] page = page(ratesFile).getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().set("Content-Type", "text/html; charset=utf-8");
            exchange.sendResponseHeaders(200, page.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(page);
            }
        });
        server.start();
        return server;
    }

    static String page(Path ratesFile) throws IOException {
        StringBuilder html = new StringBuilder("<html><body><div id=\"kt_story_sec_IN\"><table>\n");
        for (String line : Files.readAllLines(ratesFile, StandardCharsets.UTF_8)) {
            if (line.isBlank()) {
                continue;
            }
            String[] fields = line.split("\\|");
            html.append("<tr><td>").append(fields[0]).append("&nbsp;(").append(fields[1]).append(")</td>");
            for (int i = 2; i < fields.length; i++) {
                html.append("<td>").append(fields[i]).append("</td>");
            }
            html.append("</tr>\n");
        }
        return html.append("</table></div></body></html>\n").toString();
    }

    public static void main(String[] args) throws IOException {
        start(Paths.get(args[0]), Integer.parseInt(args[1]));
        System.out.println("Serving " + args[0] + " on 127.0.0.1:" + args[1]);
    }
}
