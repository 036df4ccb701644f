/*
 * Stand-in for the remote stock-data API that BelvalioClient calls, which can't be reached here.
 * It holds no data: it answers GET /<group>/.../<licence>[?query] with a JSON object computed from
 * the request alone, the decoded path segments before the licence and the decoded query.
 *
 * Start: java stubs/ApiServer.java <port> <licence>
 */
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

public class ApiServer {

    /** BelvalioClient 调用的路由分组（路径第一段）。 */
    private static final Set<String> GROUPS = Set.of(
            "hslt", "hsstock", "hsrl", "hscp", "hszg", "hsindex", "bj", "fd", "kc", "hitc", "hilh", "himk", "hicw",
            "hibk", "higg", "hizj", "ht", "kzz", "js", "jj", "factor");

    public static void main(String[] args) throws IOException {
        int port = Integer.parseInt(args[0]);
        String licence = args[1];
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", exchange -> handle(exchange, licence));
        server.start();
        System.out.println("ApiServer listening on http://127.0.0.1:" + port);
    }

    /** 按请求本身计算应答：licence 不符 401，分组未知 404，否则 200。 */
    private static void handle(HttpExchange exchange, String licence) throws IOException {
        List<String> segments = new ArrayList<>();
        for (String raw : exchange.getRequestURI().getRawPath().split("/")) {
            if (!raw.isEmpty()) segments.add(decode(raw));
        }
        Map<String, String> query = new LinkedHashMap<>();
        String rawQuery = exchange.getRequestURI().getRawQuery();
        if (rawQuery != null) {
            for (String pair : rawQuery.split("&")) {
                int eq = pair.indexOf('=');
                query.put(decode(eq < 0 ? pair : pair.substring(0, eq)), eq < 0 ? "" : decode(pair.substring(eq + 1)));
            }
        }

        if (segments.isEmpty() || !segments.get(segments.size() - 1).equals(licence)) {
            reply(exchange, 401, "{\"error\":\"licence 无效\"}");
        } else if (segments.size() < 2 || !GROUPS.contains(segments.get(0))) {
            reply(exchange, 404, "{\"error\":" + quote("未知路径: " + exchange.getRequestURI().getRawPath()) + "}");
        } else {
            String path = segments.subList(0, segments.size() - 1).stream()
                    .map(ApiServer::quote).collect(Collectors.joining(",", "[", "]"));
            String params = query.entrySet().stream()
                    .map(e -> quote(e.getKey()) + ":" + quote(e.getValue())).collect(Collectors.joining(",", "{", "}"));
            reply(exchange, 200, "{\"path\":" + path + ",\"query\":" + params + "}");
        }
    }

    private static String decode(String s) {
        // The client sends "+" as %2B, so URLDecoder's "+" to space rule changes nothing it sends.
        return URLDecoder.decode(s, StandardCharsets.UTF_8);
    }

    /** JSON 字符串转义。 */
    private static String quote(String s) {
        StringBuilder out = new StringBuilder("\"");
        for (char ch : s.toCharArray()) {
            if (ch == '"' || ch == '\\') out.append('\\').append(ch);
            else if (ch < 0x20) out.append(String.format("\\u%04x", (int) ch));
            else out.append(ch);
        }
        return out.append('"').toString();
    }

    private static void reply(HttpExchange exchange, int status, String json) throws IOException {
        byte[] body = json.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(status, body.length);
        try (OutputStream os = exchange.getResponseBody()) {
            os.write(body);
        }
    }
}
