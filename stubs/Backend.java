/*
 * Stand-in for the shop's backend (api.shopdesk.example), which can't be reached here. JDK only:
 *   java stubs/Backend.java [data file] [key store] [port]
 * (defaults stubs/backend.txt, target/backend/server.p12 made by prepare.sh, 443). It serves HTTPS on
 * 127.0.0.1 and answers what the app's Feed sends, computed from the data file, which it reads anew
 * on every request: POST /api/<action> with a form holding the session token (ping, pushcfg, push,
 * summary, events; an unknown token gets 401) and GET /download/version.json.
 */
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.time.Instant;
import java.time.LocalDate;
import java.time.LocalTime;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class Backend {
    static final ZoneId ZONE = ZoneId.of("Asia/Karachi");
    static final char[] PASS = "changeit".toCharArray();
    static final List<String> ALERT_STAGES = List.of("D", "O", "F", "R", "M");
    static final List<String> FINAL_STAGES = List.of("D", "R", "C");
    /** Device token and app version sent with "push", by session token. */
    static final Map<String, String> devices = new ConcurrentHashMap<>();
    static Path data;

    record Change(String stage, long at) {}
    record Order(String id, String name, String city, long cod, List<Change> changes) {}
    record Event(Order o, Change c) {}

    public static void main(String[] args) throws Exception {
        data = Path.of(args.length > 0 ? args[0] : "stubs/backend.txt");
        String store = args.length > 1 ? args[1] : "target/backend/server.p12";
        int port = args.length > 2 ? Integer.parseInt(args[2]) : 443;
        KeyStore ks = KeyStore.getInstance("PKCS12");
        try (FileInputStream in = new FileInputStream(store)) { ks.load(in, PASS); }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(ks, PASS);
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(kmf.getKeyManagers(), null, null);
        HttpsServer server = HttpsServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(ssl));
        server.createContext("/", Backend::handle);
        server.start();
        System.out.println("backend stand-in on https://127.0.0.1:" + port + " with " + data);
    }

    static void handle(HttpExchange ex) throws IOException {
        try {
            String path = ex.getRequestURI().getPath();
            List<String[]> rows = rows();
            if (path.equals("/download/version.json")) {
                String[] v = first(rows, "version");
                reply(ex, 200, "{\"versionCode\":" + v[1] + ",\"versionName\":" + q(v[2]) + ",\"notes\":" + q(v[3]) + "}");
                return;
            }
            if (!path.startsWith("/api/") || !ex.getRequestMethod().equals("POST")) { reply(ex, 404, "{}"); return; }
            Map<String, String> form = form(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            String[] account = null;
            for (String[] r : rows) if (r[0].equals("account") && r[1].equals(form.get("token"))) account = r;
            if (account == null) { reply(ex, 401, "{\"error\":\"login\"}"); return; }
            String body = switch (path.substring(5)) {
                case "ping" -> "{\"demo\":" + account[4].equals("yes") + "}";
                case "pushcfg" -> {
                    String[] f = first(rows, "firebase");
                    yield "{\"cfg\":{\"apiKey\":" + q(f[1]) + ",\"appId\":" + q(f[2]) + ",\"projectId\":" + q(f[3])
                        + ",\"senderId\":" + q(f[4]) + "}}";
                }
                case "push" -> {
                    devices.put(account[1], form.get("push") + " " + form.get("version"));
                    yield "{\"off\":" + account[5].equals("off") + "}";
                }
                case "summary" -> summary(orders(rows));
                case "events" -> events(orders(rows), Long.parseLong(form.getOrDefault("since", "0")));
                default -> null;
            };
            if (body == null) reply(ex, 404, "{}");
            else reply(ex, 200, body);
        } catch (RuntimeException e) {
            reply(ex, 500, "{\"error\":" + q(String.valueOf(e)) + "}");
        }
    }

    /** The day's figures from the stage changes made so far. */
    static String summary(List<Order> orders) {
        LocalDate today = LocalDate.now(ZONE);
        long now = System.currentTimeMillis(), stuckBefore = now - 3L * 24 * 60 * 60 * 1000;
        Map<String, Long> n = new HashMap<>();
        long cod = 0;
        for (Order o : orders) {
            Change last = null;
            long booked = 0;
            for (Change c : o.changes) {
                if (c.at > now) continue;
                last = c;
                if (c.stage.equals("B")) booked = c.at;
                if (!Instant.ofEpochMilli(c.at).atZone(ZONE).toLocalDate().equals(today)) continue;
                n.merge(c.stage, 1L, Long::sum);
                if (c.stage.equals("D")) cod += o.cod;
            }
            if (last == null || FINAL_STAGES.contains(last.stage)) continue;
            n.merge("open", 1L, Long::sum);
            if (last.stage.equals("O")) n.merge("ofd", 1L, Long::sum);
            if (booked > 0 && booked <= stuckBefore) n.merge("stuck", 1L, Long::sum);
        }
        long d = n.getOrDefault("D", 0L), r = n.getOrDefault("R", 0L);
        return "{\"summary\":{\"booked\":" + n.getOrDefault("B", 0L) + ",\"delivered\":" + d + ",\"returned\":" + r
            + ",\"failed\":" + n.getOrDefault("F", 0L) + ",\"ofd\":" + n.getOrDefault("ofd", 0L)
            + ",\"open\":" + n.getOrDefault("open", 0L) + ",\"stuck\":" + n.getOrDefault("stuck", 0L)
            + ",\"cod\":" + cod + ",\"cancelled\":" + n.getOrDefault("C", 0L)
            + ",\"ratio\":" + (d + r == 0 ? "null" : String.valueOf(Math.round(d * 100.0 / (d + r))))
            + ",\"day\":" + q(today.toString()) + "}}";
    }

    /** The alert-stage changes made after since, oldest first, and the point to ask from next. */
    static String events(List<Order> orders, long since) {
        long now = System.currentTimeMillis(), next = since;
        List<Event> found = new ArrayList<>();
        for (Order o : orders)
            for (Change c : o.changes)
                if (c.at > since && c.at <= now && ALERT_STAGES.contains(c.stage)) {
                    found.add(new Event(o, c));
                    next = Math.max(next, c.at);
                }
        found.sort((a, b) -> Long.compare(a.c.at, b.c.at));
        StringBuilder sb = new StringBuilder("{\"events\":[");
        for (Event f : found) {
            Change c = f.c;
            Order o = f.o;
            if (sb.charAt(sb.length() - 1) == '}') sb.append(',');
            sb.append("{\"id\":").append(q(o.id + "-" + c.stage + "-" + c.at)).append(",\"stage\":").append(q(c.stage))
                .append(",\"name\":").append(q(o.name)).append(",\"city\":").append(q(o.city))
                .append(",\"cod\":").append(o.cod).append('}');
        }
        return sb.append("],\"next\":").append(next).append('}').toString();
    }

    static List<String[]> rows() throws IOException {
        List<String[]> rows = new ArrayList<>();
        for (String l : Files.readAllLines(data))
            if (!l.isBlank() && !l.startsWith("#")) rows.add(l.split("\\|", -1));
        return rows;
    }

    static String[] first(List<String[]> rows, String kind) {
        for (String[] r : rows) if (r[0].equals(kind)) return r;
        throw new IllegalStateException("no " + kind + " line in " + data);
    }

    /** order|id|customer|city|cod|STAGE@date HH:mm|... where date is yyyy-MM-dd, today or today-N. */
    static List<Order> orders(List<String[]> rows) {
        List<Order> orders = new ArrayList<>();
        for (String[] r : rows) {
            if (!r[0].equals("order")) continue;
            List<Change> changes = new ArrayList<>();
            for (int i = 5; i < r.length; i++) {
                String[] c = r[i].split("@"), when = c[1].split(" ");
                LocalDate day = when[0].startsWith("today")
                    ? LocalDate.now(ZONE).minusDays(when[0].length() > 5 ? Long.parseLong(when[0].substring(6)) : 0)
                    : LocalDate.parse(when[0]);
                changes.add(new Change(c[0], day.atTime(LocalTime.parse(when[1])).atZone(ZONE).toInstant().toEpochMilli()));
            }
            orders.add(new Order(r[1], r[2], r[3], Long.parseLong(r[4]), changes));
        }
        return orders;
    }

    static Map<String, String> form(String body) {
        Map<String, String> m = new HashMap<>();
        for (String kv : body.split("&")) {
            int i = kv.indexOf('=');
            if (i > 0) m.put(URLDecoder.decode(kv.substring(0, i), StandardCharsets.UTF_8),
                URLDecoder.decode(kv.substring(i + 1), StandardCharsets.UTF_8));
        }
        return m;
    }

    static String q(String s) {
        StringBuilder sb = new StringBuilder("\"");
        for (char ch : s.toCharArray()) {
            if (ch == '"' || ch == '\\') sb.append('\\').append(ch);
            else if (ch < 0x20) sb.append(String.format("\\u%04x", (int) ch));
            else sb.append(ch);
        }
        return sb.append('"').toString();
    }

    static void reply(HttpExchange ex, int code, String json) throws IOException {
        byte[] b = json.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        ex.sendResponseHeaders(code, b.length);
        try (OutputStream out = ex.getResponseBody()) { out.write(b); }
    }
}
