/*
 * A stand-in for the CUE content and score server, which cannot be had. It listens on localhost
 * and:
 * - GET /<path> serves the file of that path from its folder (the query string is ignored); a
 *   request for <name>.gz where <name> exists is answered with <name> gzipped, as
 *   RemoteConfigLoader expects; anything else is 404.
 * - POST /score takes {"serviceId", "userId", "deviceId", "points"} and ranks it among the
 *   submissions of that serviceId: rank = 1 + the stored submissions with a higher userId value
 *   (numbers compared as numbers), total = the submissions of that serviceId, this one included,
 *   newBest = rank <= points. Answers {"newBest":..,"rank":..,"total":..}.
 * - POST /details keeps the body in memory and answers {}.
 * Run: java -cp target/test-classes cueserver.CueServer [port] [folder]
 * (defaults 38765 and stubs/server/data). Tests call start(port, folder) and stop(0) the result.
 */
package cueserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigDecimal;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.GZIPOutputStream;

public class CueServer {

    public static HttpServer start(int port, final File folder) throws IOException {
        // Each stored score is {serviceId, userId}.
        final List<String[]> scores = new ArrayList<>();
        final List<String> details = new ArrayList<>();
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", exchange -> {
            int code = 200;
            byte[] answer;
            try {
                String path = exchange.getRequestURI().getPath();
                if ("POST".equals(exchange.getRequestMethod())) {
                    String body = new String(readAll(exchange.getRequestBody()), StandardCharsets.UTF_8);
                    if ("/score".equals(path)) {
                        answer = score(scores, body).getBytes(StandardCharsets.UTF_8);
                    } else if ("/details".equals(path)) {
                        synchronized (details) {
                            details.add(body);
                        }
                        answer = "{}".getBytes(StandardCharsets.UTF_8);
                    } else {
                        code = 404;
                        answer = new byte[0];
                    }
                } else {
                    File file = new File(folder, path);
                    File plain = new File(folder, path.replaceAll("\\.gz$", ""));
                    if (file.isFile()) {
                        answer = Files.readAllBytes(file.toPath());
                    } else if (path.endsWith(".gz") && plain.isFile()) {
                        ByteArrayOutputStream out = new ByteArrayOutputStream();
                        try (GZIPOutputStream gz = new GZIPOutputStream(out)) {
                            gz.write(Files.readAllBytes(plain.toPath()));
                        }
                        answer = out.toByteArray();
                    } else {
                        code = 404;
                        answer = new byte[0];
                    }
                }
            } catch (RuntimeException e) {
                code = 400;
                answer = String.valueOf(e).getBytes(StandardCharsets.UTF_8);
            }
            System.out.println(exchange.getRequestMethod() + " " + exchange.getRequestURI() + " -> " + code);
            send(exchange, code, answer);
        });
        server.start();
        return server;
    }

    private static String score(List<String[]> scores, String body) {
        String serviceId = field(body, "serviceId");
        String userId = field(body, "userId");
        long points = Long.parseLong(field(body, "points"));
        int higher = 0;
        int total = 1;
        synchronized (scores) {
            for (String[] stored : scores) {
                if (Objects.equals(stored[0], serviceId)) {
                    total++;
                    if (compare(stored[1], userId) > 0) {
                        higher++;
                    }
                }
            }
            scores.add(new String[]{serviceId, userId});
        }
        int rank = 1 + higher;
        return "{\"newBest\":" + (rank <= points) + ",\"rank\":" + rank + ",\"total\":" + total + "}";
    }

    private static int compare(String a, String b) {
        try {
            return new BigDecimal(a).compareTo(new BigDecimal(b));
        } catch (NumberFormatException e) {
            return a.compareTo(b);
        }
    }

    /**
     * The value of a flat JSON field, a string without its quotes or a bare number/literal; null
     * when absent.
     */
    private static String field(String json, String name) {
        Matcher m = Pattern.compile("\"" + name + "\"\\s*:\\s*(\"([^\"]*)\"|[^,}\\s]+)").matcher(json);
        if (!m.find()) {
            return null;
        }
        return m.group(2) != null ? m.group(2) : m.group(1);
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        int n;
        while ((n = in.read(buffer)) > 0) {
            out.write(buffer, 0, n);
        }
        return out.toByteArray();
    }

    private static void send(HttpExchange exchange, int code, byte[] answer) throws IOException {
        if (answer.length > 0 && answer[0] == '{') {
            exchange.getResponseHeaders().set("Content-Type", "application/json");
        }
        exchange.sendResponseHeaders(code, answer.length == 0 ? -1 : answer.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(answer);
        }
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 38765;
        File folder = new File(args.length > 1 ? args[1] : "stubs/server/data");
        start(port, folder);
        System.out.println("CUE server stand-in on http://localhost:" + port + "/ serving " + folder.getAbsolutePath());
    }
}
