// Stands in for the school portal that the app calls over HTTPS, which can't be had here: a small
// working replacement started inside the test JVM on 127.0.0.1:443. It routes by the file name at
// the end of the path, so every host and prefix the app names reaches it (stubs/hosts points them
// here). Its answers are computed from stubs/portal-data.json and from the marks posted to it.
package portal;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.BindException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.security.Provider;
import java.security.Security;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.json.JSONArray;
import org.json.JSONObject;

public final class PortalStub {

    private static HttpsServer server;
    private static JSONObject data;
    /** Posted marks: "level|school|subject|...|lin" (the app's own unique keys) to the score. */
    private static final Map<String, Double> marks = new HashMap<>();

    private PortalStub() {}

    /** Starts the portal once per JVM; a start that finds the port taken leaves the running one. */
    public static synchronized void start() throws Exception {
        if (server != null) return;
        data = new JSONObject(new String(Files.readAllBytes(Paths.get("stubs/portal-data.json")),
                StandardCharsets.UTF_8));
        HttpsServer s;
        try {
            s = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
        } catch (BindException taken) {
            return;
        }
        s.setHttpsConfigurator(new HttpsConfigurator(sslContext()));
        s.createContext("/", PortalStub::handle);
        s.setExecutor(Executors.newCachedThreadPool());
        s.start();
        server = s;
    }

    public static synchronized void stop() {
        if (server != null) server.stop(0);
        server = null;
    }

    /** Forgets every posted mark. */
    public static synchronized void reset() {
        marks.clear();
    }

    /**
     * The JDK's own TLS code, first used while Robolectric's Conscrypt provider is installed,
     * fails for the whole JVM; so the context comes from SunJSSE with Conscrypt set aside.
     */
    private static SSLContext sslContext() throws Exception {
        Provider[] providers = Security.getProviders();
        Provider conscrypt = null;
        int at = 0;
        for (int i = 0; i < providers.length; i++)
            if (providers[i].getName().equals("Conscrypt")) { conscrypt = providers[i]; at = i + 1; }
        if (conscrypt != null) Security.removeProvider(conscrypt.getName());
        try (FileInputStream in = new FileInputStream("stubs/portal.p12")) {
            KeyStore ks = KeyStore.getInstance("PKCS12");
            ks.load(in, "changeit".toCharArray());
            KeyManagerFactory kmf = KeyManagerFactory.getInstance("SunX509", "SunJSSE");
            kmf.init(ks, "changeit".toCharArray());
            SSLContext ctx = SSLContext.getInstance("TLS", "SunJSSE");
            ctx.init(kmf.getKeyManagers(), null, null);
            ctx.createSSLEngine();
            return ctx;
        } finally {
            if (conscrypt != null) Security.insertProviderAt(conscrypt, at);
        }
    }

    private static void handle(HttpExchange ex) throws IOException {
        JSONObject out;
        try {
            String path = ex.getRequestURI().getPath();
            String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            Map<String, String> q = params(ex.getRequestURI().getRawQuery());
            out = route(path.substring(path.lastIndexOf('/') + 1), q, body);
        } catch (Exception e) {
            out = fail(e.getMessage());
        }
        byte[] bytes = out.toString().getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json");
        ex.sendResponseHeaders(200, bytes.length);
        try (OutputStream os = ex.getResponseBody()) { os.write(bytes); }
    }

    private static synchronized JSONObject route(String file, Map<String, String> q, String body)
            throws Exception {
        if (file.equals("version.json")) return data.getJSONObject("version");
        if (file.equals("mobile_login.php")) return login(params(body));
        JSONObject post = file.startsWith("api_save_") ? new JSONObject(body) : null;
        String code = post != null ? post.optString("school_code") : q.get("school_code");
        JSONObject school = data.getJSONObject("schools").optJSONObject(code == null ? "" : code);
        if (school == null) return fail("Unknown school");
        switch (file) {
            case "api_get_filters.php":        return ok(filters(school.getJSONObject("o_level"), true));
            case "api_get_alevel_filters.php": return ok(filters(school.getJSONObject("a_level"), true));
            case "api_get_aoi_filters.php":    return ok(filters(school.getJSONObject("aoi"), false));
            case "api_get_aoi_chapters.php": {
                need(q, "subject");
                JSONArray ch = school.getJSONObject("aoi").getJSONObject("chapters").optJSONArray(q.get("subject"));
                return ok(new JSONObject().put("chapters", ch == null ? new JSONArray() : ch));
            }
            case "api_get_alevel_combinations.php":
                return ok(new JSONObject().put("combinations", school.getJSONArray("combinations")));
            case "api_get_exam_data.php": {
                need(q, "class", "stream", "subject", "year", "term", "type");
                JSONArray list = new JSONArray();
                for (JSONObject s : students(school, q)) {
                    Double m = marks.get(key("O", code, q.get("subject"), q.get("year"), q.get("term"),
                            q.get("type"), s.getString("lin")));
                    list.put(new JSONObject().put("lin", s.get("lin")).put("name", s.get("name"))
                            .put("mark", m == null ? JSONObject.NULL : m));
                }
                return ok(new JSONObject().put("students", list));
            }
            case "api_get_alevel_students.php": {
                need(q, "class", "stream", "subject", "year", "term", "paper", "strict_mode");
                JSONArray list = new JSONArray();
                JSONObject scores = new JSONObject();
                String prefix = key("A", code, q.get("subject"), q.get("paper"), q.get("year"), q.get("term"));
                for (JSONObject s : students(school, q)) {
                    String lin = s.getString("lin");
                    if (q.get("strict_mode").equals("1") && !takes(school, lin, q.get("subject"))) continue;
                    list.put(new JSONObject().put("lin", lin).put("name", s.get("name")));
                    JSONObject byType = new JSONObject();
                    for (Map.Entry<String, Double> e : marks.entrySet())
                        if (e.getKey().startsWith(prefix + "|" + lin + "|"))
                            byType.put(e.getKey().substring(prefix.length() + lin.length() + 2), e.getValue());
                    if (byType.length() > 0) scores.put(lin, byType);
                }
                return ok(new JSONObject().put("students", list).put("scores", scores)
                        .put("total_students", list.length()));
            }
            case "api_get_aoi_students.php": {
                need(q, "class", "stream", "subject", "chapter", "year", "term", "converter_from");
                JSONArray list = new JSONArray();
                JSONObject existing = new JSONObject();
                for (JSONObject s : students(school, q)) {
                    String lin = s.getString("lin");
                    list.put(new JSONObject().put("lin", lin).put("name", s.get("name")));
                    Double m = marks.get(key("AOI", code, q.get("subject"), q.get("chapter"), q.get("year"),
                            q.get("term"), lin));
                    if (m != null) existing.put(lin, m);
                }
                return ok(new JSONObject().put("students", list).put("existing_marks", existing));
            }
            case "api_save_exam_marks.php":
                need(post, "class", "stream", "subject", "year", "term", "type", "scores");
                return save(post.getJSONArray("scores"), false,
                        key("O", code, post.getString("subject"), post.getString("year"),
                                post.getString("term"), post.getString("type")));
            case "api_save_alevel_marks.php":
                need(post, "class", "stream", "subject", "paper", "year", "term", "scores");
                return save(post.getJSONArray("scores"), true,
                        key("A", code, post.getString("subject"), post.getString("paper"),
                                post.getString("year"), post.getString("term")));
            case "api_save_aoi_marks.php":
                need(post, "class", "stream", "subject", "chapter", "year", "term", "marks");
                return save(post.getJSONArray("marks"), false,
                        key("AOI", code, post.getString("subject"), post.getString("chapter"),
                                post.getString("year"), post.getString("term")));
            default:
                return fail("Unknown call " + file);
        }
    }

    private static JSONObject login(Map<String, String> f) throws Exception {
        need(f, "schoolCode", "userName", "password", "userType");
        JSONObject school = data.getJSONObject("schools").optJSONObject(f.get("schoolCode"));
        if (school == null) return fail("Unknown school");
        JSONArray users = school.getJSONArray("users");
        for (int i = 0; i < users.length(); i++) {
            JSONObject u = users.getJSONObject(i);
            if (!u.getString("userName").equals(f.get("userName"))
                    || !u.getString("password").equals(f.get("password"))
                    || !u.getString("userType").equals(f.get("userType"))) continue;
            String name = (u.getString("fName") + " " + u.getString("lName")).trim();
            JSONObject r = ok(null);
            for (String k : new String[]{"user_id", "userName", "userType", "fName", "lName", "email",
                    "phone", "title", "subject1", "subject2"}) r.put(k, u.get(k));
            return r.put("staff_name", name).put("fullName", name).put("image", "")
                    .put("schoolName", school.getString("name"));
        }
        return fail("Invalid credentials");
    }

    /** Upserts or deletes each posted mark under prefix|lin[|type] and counts what changed. */
    private static JSONObject save(JSONArray rows, boolean typed, String prefix) throws Exception {
        int inserted = 0, updated = 0, deleted = 0;
        for (int i = 0; i < rows.length(); i++) {
            JSONObject r = rows.getJSONObject(i);
            String k = prefix + "|" + r.getString("lin") + (typed ? "|" + r.getString("type") : "");
            String score = r.optString("score", "");
            if (r.optInt("delete") == 1 || score.isEmpty()) {
                if (marks.remove(k) != null) deleted++;
                continue;
            }
            Double old = marks.put(k, Double.parseDouble(score));
            if (old == null) inserted++;
            else if (old != Double.parseDouble(score)) updated++;
        }
        return ok(null).put("inserted", inserted).put("updated", updated).put("deleted", deleted)
                .put("success_count", inserted + updated + deleted);
    }

    private static JSONObject filters(JSONObject level, boolean examSets) throws Exception {
        JSONObject d = new JSONObject().put("classes", level.get("classes"))
                .put("streams", level.get("streams")).put("subjects", level.get("subjects"));
        return examSets ? d.put("exam_sets", level.get("exam_sets")) : d;
    }

    private static List<JSONObject> students(JSONObject school, Map<String, String> q) throws Exception {
        List<JSONObject> out = new ArrayList<>();
        JSONArray arr = school.getJSONObject("students").optJSONArray(q.get("class") + "|" + q.get("stream"));
        for (int i = 0; arr != null && i < arr.length(); i++) out.add(arr.getJSONObject(i));
        return out;
    }

    private static boolean takes(JSONObject school, String lin, String subject) throws Exception {
        JSONArray combos = school.getJSONArray("combinations");
        for (int i = 0; i < combos.length(); i++) {
            JSONObject c = combos.getJSONObject(i);
            if (!c.getString("lin").equals(lin)) continue;
            for (String k : new String[]{"subject1", "subject2", "subject3", "subcidiary"})
                if (c.optString(k).equalsIgnoreCase(subject)) return true;
        }
        return false;
    }

    private static void need(Map<String, String> q, String... names) {
        for (String n : names)
            if (q.get(n) == null || q.get(n).isEmpty()) throw new IllegalArgumentException("Missing parameter: " + n);
    }

    private static void need(JSONObject o, String... names) {
        for (String n : names)
            if (!o.has(n) || o.optString(n).isEmpty()) throw new IllegalArgumentException("Missing parameter: " + n);
    }

    private static String key(String... parts) {
        return String.join("|", parts);
    }

    private static Map<String, String> params(String raw) {
        Map<String, String> m = new HashMap<>();
        if (raw == null || raw.isEmpty()) return m;
        for (String pair : raw.split("&")) {
            int eq = pair.indexOf('=');
            if (eq < 0) continue;
            m.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
                    URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
        }
        return m;
    }

    private static JSONObject ok(JSONObject d) throws Exception {
        JSONObject r = new JSONObject().put("success", true);
        return d == null ? r : r.put("data", d);
    }

    private static JSONObject fail(String message) {
        try {
            return new JSONObject().put("success", false).put("message", message);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }
}
