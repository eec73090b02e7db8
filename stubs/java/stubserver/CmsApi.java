package stubserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

/**
 * Contentful Content Delivery API (/cms/) as the contentful java-sdk reads it: locales, content types and entries
 * of one space, with the query filters CmsUtil uses (content_type, fields.x, fields.x[in], sys.id, include, skip, limit).
 * Content is the data file's "cms" part; entries are sent in the single locale "fi".
 */
final class CmsApi extends Api {
    /**
     * Every resource gets this createdAt and, in sys(), revision 1, unlike Contentful, where both
     * follow each resource's own history.
     */
    private static final String ENV = "spaces/{space}/environments/{env}/", CREATED = "2020-01-01T00:00:00.000Z";

    CmsApi(StubServer server) {
        super(server, "/cms/");
        on("GET", ENV + "locales", r -> array(r, List.of(locale()), null));
        on("GET", ENV + "content_types", r -> array(r, list(cms(), "content_types").stream()
                .filter(ct -> r.p("sys.id") == null || r.p("sys.id").equals(s(ct, "id")))
                .map(ct -> contentType(r, ct)).collect(Collectors.toList()), null));
        on("GET", ENV + "entries", this::entries);
    }

    private JsonObject cms() {
        return data().root.getAsJsonObject("cms");
    }

    private static JsonObject locale() {
        return o("code", "fi", "name", "Finnish", "default", true, "fallbackCode", null, "sys", o("id", "fi", "type", "Locale", "version", 1));
    }

    private static JsonObject link(String type, String id) {
        return o("sys", o("type", "Link", "linkType", type, "id", id));
    }

    private JsonObject sys(Req r, String type, String id, String contentType, String updated) {
        JsonObject sys = o("space", link("Space", r.params.get("space")), "environment", link("Environment", r.params.get("env")),
                "id", id, "type", type, "createdAt", CREATED, "updatedAt", updated == null ? CREATED : updated, "revision", 1);
        if (contentType != null) sys.add("contentType", link("ContentType", contentType));
        if (!type.equals("ContentType")) sys.addProperty("locale", "fi");
        return sys;
    }

    private JsonObject contentType(Req r, JsonObject ct) {
        JsonArray fields = new JsonArray();
        for (JsonObject f : list(ct, "fields")) {
            JsonObject field = f.deepCopy();
            for (String k : new String[]{"name", "localized", "required", "disabled"}) {
                if (!field.has(k)) field.add(k, j(k.equals("name") ? s(f, "id") : (Object) false));
            }
            fields.add(field);
        }
        return o("sys", sys(r, "ContentType", s(ct, "id"), null, null), "name", s(ct, "name"),
                "displayField", s(ct, "displayField"), "description", "", "fields", fields);
    }

    private JsonObject entry(Req r, JsonObject e) {
        return o("sys", sys(r, "Entry", s(e, "id"), s(e, "content_type"), s(e, "updated_at")), "fields", e.get("fields"));
    }

    /**
     * The file's details.size is always 0 in this stub, unlike Contentful, which gives the file's
     * size in bytes.
     */
    private JsonObject asset(Req r, JsonObject x) {
        String url = s(x, "url");
        return o("sys", sys(r, "Asset", s(x, "id"), null, null), "fields", o("title", s(x, "title"), "file",
                o("url", url, "fileName", url.substring(url.lastIndexOf('/') + 1), "contentType", s(x, "content_type"),
                        "details", o("size", 0))));
    }

    private Object entries(Req r) {
        List<JsonObject> found = new ArrayList<>();
        for (JsonObject e : list(cms(), "entries")) {
            if (matches(r, e)) found.add(e);
        }
        // links to include: entries and assets referenced from the found entries, up to "include" levels deep
        Map<String, JsonObject> entries = new LinkedHashMap<>(), assets = new LinkedHashMap<>();
        List<JsonObject> level = found;
        for (int depth = 0; depth < Math.min(10, r.i("include", 1)); depth++) {
            List<JsonObject> next = new ArrayList<>();
            for (JsonObject e : level) collectLinks(e.get("fields"), entries, assets, next);
            level = next;
        }
        found.forEach(e -> entries.remove(s(e, "id")));
        return array(r, found.stream().map(e -> entry(r, e)).collect(Collectors.toList()), o(
                "Entry", entries.values().stream().map(e -> entry(r, e)).collect(Collectors.toList()),
                "Asset", assets.values().stream().map(x -> asset(r, x)).collect(Collectors.toList())));
    }

    private void collectLinks(JsonElement v, Map<String, JsonObject> entries, Map<String, JsonObject> assets, List<JsonObject> next) {
        if (v.isJsonArray()) v.getAsJsonArray().forEach(x -> collectLinks(x, entries, assets, next));
        if (!v.isJsonObject()) return;
        JsonObject sys = v.getAsJsonObject().getAsJsonObject("sys");
        if (sys != null && "Link".equals(s(sys, "type"))) {
            boolean isAsset = "Asset".equals(s(sys, "linkType"));
            for (JsonObject x : list(cms(), isAsset ? "assets" : "entries")) {
                if (s(x, "id").equals(s(sys, "id")) && (isAsset ? assets : entries).put(s(x, "id"), x) == null && !isAsset) next.add(x);
            }
        } else {
            v.getAsJsonObject().entrySet().forEach(f -> collectLinks(f.getValue(), entries, assets, next));
        }
    }

    /** Whether an entry passes the query's content_type, sys.id and fields.* filters. */
    private boolean matches(Req r, JsonObject e) {
        // Only content_type, sys.id and fields.* keys filter here; order, select, locale and the
        // other Contentful parameters are skipped, so entries keep data order in the one locale
        // fi, unlike Contentful, which applies them.
        for (Map.Entry<String, String> f : r.q.entrySet()) {
            String key = f.getKey();
            boolean in = key.endsWith("[in]");
            List<String> wanted = in ? Arrays.asList(f.getValue().split(",")) : List.of(f.getValue());
            List<String> have = new ArrayList<>();
            if (key.equals("content_type")) have.add(s(e, "content_type"));
            else if (key.startsWith("sys.id")) have.add(s(e, "id"));
            else if (key.startsWith("fields.")) {
                JsonElement v = e.getAsJsonObject("fields").get(key.substring(7, in ? key.length() - 4 : key.length()));
                if (v != null && v.isJsonArray()) v.getAsJsonArray().forEach(x -> have.add(x.getAsString()));
                else if (v != null && v.isJsonPrimitive()) have.add(v.getAsString());
            } else continue;
            if (have.stream().noneMatch(wanted::contains)) return false;
        }
        return true;
    }

    private JsonObject array(Req r, List<JsonObject> items, JsonObject includes) {
        // The limit has no upper bound in this stub, unlike Contentful, which refuses a limit
        // above 1000.
        int skip = r.i("skip", 0), limit = r.i("limit", 100);
        JsonObject res = o("sys", o("type", "Array"), "total", items.size(), "skip", skip, "limit", limit,
                "items", items.stream().skip(skip).limit(limit).collect(Collectors.toList()));
        if (includes != null) res.add("includes", includes);
        return res;
    }
}
