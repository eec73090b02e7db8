package stubserver;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.IOException;
import java.io.OutputStream;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * One backend API of the replacement server: a route table ("METHOD path/{param}") under a path prefix.
 * A route returns a JsonElement (sent as 200 JSON) or a Reply; a route is added with one on(...) line.
 */
abstract class Api implements HttpHandler {
    static final Gson GSON = new GsonBuilder().disableHtmlEscaping().create();

    interface Route {
        Object call(Req r) throws Exception;
    }

    private final List<Object[]> routes = new ArrayList<>();
    final StubServer server;
    final String prefix;

    Api(StubServer server, String prefix) {
        this.server = server;
        this.prefix = prefix;
    }

    void on(String method, String pattern, Route route) {
        routes.add(new Object[]{method, pattern.split("/"), route});
    }

    Data data() {
        return server.data;
    }

    State state() {
        return server.state;
    }

    /** What an unknown path answers. */
    Object notFound(Req r) {
        return Reply.json(404, o("error", "No route " + r.method + " " + prefix + r.path));
    }

    @Override
    public void handle(HttpExchange ex) throws IOException {
        Object out;
        try {
            Req r = new Req(ex, prefix);
            out = null;
            for (Object[] route : routes) {
                if (route[0].equals(r.method) && r.match((String[]) route[1])) {
                    synchronized (server) {
                        out = ((Route) route[2]).call(r);
                    }
                    break;
                }
            }
            if (out == null) out = notFound(r);
        } catch (Exception e) {
            e.printStackTrace();
            out = Reply.json(500, o("error", String.valueOf(e)));
        }
        Reply reply = out instanceof Reply ? (Reply) out : Reply.json(200, (JsonElement) out);
        reply.headers.forEach((k, v) -> ex.getResponseHeaders().add(k, v));
        ex.getResponseHeaders().set("Content-Type", reply.type);
        ex.sendResponseHeaders(reply.code, reply.body.length == 0 ? -1 : reply.body.length);
        try (OutputStream os = ex.getResponseBody()) {
            os.write(reply.body);
        }
    }

    /** A parsed request: path below the prefix, query and form fields, JSON body and its "payload". */
    static final class Req {
        final String method, path;
        final String[] segs;
        final Map<String, String> q = new HashMap<>(), params = new HashMap<>();
        final Map<String, String> headers = new HashMap<>();
        final String body;
        JsonObject json = new JsonObject(), payload = new JsonObject();

        Req(HttpExchange ex, String prefix) throws IOException {
            method = ex.getRequestMethod();
            String p = ex.getRequestURI().getRawPath().substring(prefix.length());
            path = p.endsWith("/") ? p.substring(0, p.length() - 1) : p;
            segs = path.split("/");
            form(ex.getRequestURI().getRawQuery());
            ex.getRequestHeaders().forEach((k, v) -> headers.put(k.toLowerCase(), v.get(0)));
            body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            if (body.trim().startsWith("{")) {
                json = JsonParser.parseString(body).getAsJsonObject();
                payload = json.has("payload") ? json.getAsJsonObject("payload") : json;
            } else {
                form(body);
            }
        }

        private void form(String s) {
            if (s == null || s.isEmpty()) return;
            for (String pair : s.split("&")) {
                int i = pair.indexOf('=');
                q.put(dec(i < 0 ? pair : pair.substring(0, i)), i < 0 ? "" : dec(pair.substring(i + 1)));
            }
        }

        private static String dec(String s) {
            return URLDecoder.decode(s, StandardCharsets.UTF_8);
        }

        boolean match(String[] pattern) {
            if (pattern.length != segs.length) return false;
            Map<String, String> found = new HashMap<>();
            for (int i = 0; i < pattern.length; i++) {
                if (pattern[i].startsWith("{")) found.put(pattern[i].substring(1, pattern[i].length() - 1), dec(segs[i]));
                else if (!pattern[i].equals(segs[i])) return false;
            }
            params.putAll(found);
            return true;
        }

        /** A query/form field, else a field of the JSON payload (as text). */
        String p(String name) {
            if (q.containsKey(name)) return q.get(name);
            JsonElement e = payload.has(name) ? payload.get(name) : json.get(name);
            return e == null || e.isJsonNull() ? null : e.isJsonPrimitive() ? e.getAsString() : e.toString();
        }

        String p(String name, String def) {
            String v = p(name);
            return v == null || v.isEmpty() ? def : v;
        }

        int i(String name, int def) {
            try {
                return Integer.parseInt(p(name, "" + def));
            } catch (NumberFormatException e) {
                return def;
            }
        }
    }

    static final class Reply {
        final int code;
        final String type;
        final byte[] body;
        final Map<String, String> headers = new LinkedHashMap<>();

        Reply(int code, String type, String body) {
            this(code, type, body.getBytes(StandardCharsets.UTF_8));
        }

        Reply(int code, String type, byte[] body) {
            this.code = code;
            this.type = type;
            this.body = body;
        }

        static Reply json(int code, JsonElement body) {
            return new Reply(code, "application/json; charset=utf-8", GSON.toJson(body));
        }

        static Reply html(String body) {
            return new Reply(200, "text/html; charset=utf-8", body);
        }

        static Reply redirect(String location) {
            Reply r = new Reply(302, "text/plain", "");
            r.headers.put("Location", location);
            return r;
        }
    }

    // JSON building helpers

    /** An object from key, value pairs; values are JSON elements, strings, numbers, booleans, lists or null. */
    static JsonObject o(Object... kv) {
        JsonObject o = new JsonObject();
        for (int i = 0; i < kv.length; i += 2) o.add((String) kv[i], j(kv[i + 1]));
        return o;
    }

    static JsonArray a(Object... items) {
        return j(Arrays.asList(items)).getAsJsonArray();
    }

    static JsonElement j(Object v) {
        if (v == null) return JsonNull.INSTANCE;
        if (v instanceof JsonElement) return (JsonElement) v;
        if (v instanceof Collection) {
            JsonArray arr = new JsonArray();
            for (Object x : (Collection<?>) v) arr.add(j(x));
            return arr;
        }
        return GSON.toJsonTree(v);
    }

    static String s(JsonObject o, String key) {
        JsonElement e = o.get(key);
        return e == null || e.isJsonNull() ? null : e.getAsString();
    }

    static double d(JsonObject o, String key) {
        JsonElement e = o.get(key);
        return e == null || e.isJsonNull() ? 0 : e.getAsDouble();
    }

    static List<JsonObject> list(JsonObject o, String key) {
        List<JsonObject> out = new ArrayList<>();
        if (o.has(key)) o.getAsJsonArray(key).forEach(e -> out.add(e.getAsJsonObject()));
        return out;
    }
}
