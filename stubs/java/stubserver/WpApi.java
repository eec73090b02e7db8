package stubserver;

import com.google.gson.JsonObject;

/** WordPress JSON API (/wp/): get_page?slug= answers {status, page{id, content}} from the data file's "pages". */
final class WpApi extends Api {
    WpApi(StubServer server) {
        super(server, "/wp/");
        on("GET", "get_page", r -> {
            for (JsonObject page : list(data().root, "pages")) {
                if (s(page, "slug").equals(r.p("slug"))) return o("status", "ok", "page", o("id", page.get("id"), "content", s(page, "content")));
            }
            return o("status", "error", "error", "Not found");
        });
    }
}
