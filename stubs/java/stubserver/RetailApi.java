/*
 * Serves store data from Data under /retail/, wrapping each answer as {data, ...}. The two
 * per-place routes go through withPlace, which resolves the id by guid, uuid or retailer id and
 * replies 404 before the route runs. places filters by chain type and pages from 1, with page and
 * page size clamped to at least 1; for example, 250 stores at size 100 give 3 pages. Opening times
 * always span seven days, starting today or on the Monday of the requested week number.
 */
package stubserver;

import com.google.gson.JsonObject;

import java.time.DayOfWeek;
import java.time.LocalDate;
import java.time.temporal.TemporalAdjusters;
import java.time.temporal.WeekFields;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.stream.Collectors;

/** The retailer API (RetailerApi, /retail/): places with chains and opening times, in {data, meta} envelopes. */
final class RetailApi extends Api {
    private static final String ORG = "org-grocery", CREATED = "2019-01-01T00:00:00Z";

    RetailApi(StubServer server) {
        super(server, "/retail/");
        on("GET", "places", this::places);
        on("GET", "places/{id}", r -> withPlace(r, st -> o("data", place(st))));
        on("GET", "places/{id}/opening-times", r -> withPlace(r, st -> o("data", openingTimes(r, st))));
    }

    interface PlaceRoute {
        Object call(JsonObject store);
    }

    private Object withPlace(Req r, PlaceRoute route) {
        JsonObject st = data().store(r.params.get("id"));
        return st == null ? Reply.json(404, o("error", "Place not found", "status", 404)) : route.call(st);
    }

    private Object places(Req r) {
        String chainType = r.p("chain_type");
        List<JsonObject> all = data().stores.values().stream()
                .filter(st -> chainType == null || chainType.equals(s(data().chain(st), "type")))
                .collect(Collectors.toList());
        int size = Math.max(1, r.i("page_size", 100)), page = Math.max(1, r.i("page", 1));
        int pages = Math.max(1, (all.size() + size - 1) / size);
        List<JsonObject> shown = all.stream().skip((long) (page - 1) * size).limit(size).map(this::place).collect(Collectors.toList());
        return o("data", shown, "meta", o("pagination", o("page_size", size, "page", page, "total_pages", pages,
                "total_count", all.size(), "next_page", page < pages ? page + 1 : null, "prev_page", page > 1 ? page - 1 : null)));
    }

    /** A store as the retailer API's Place; master_id is the store's uuid, whose hyphen-free form is the shop API's guid. */
    JsonObject place(JsonObject st) {
        JsonObject ch = data().chain(st);
        List<JsonObject> options = new ArrayList<>();
        st.getAsJsonArray("services").forEach(x -> options.add(o("id", x.getAsString(), "name", x.getAsString(),
                "description", x.getAsString().replace('_', ' '), "decommissioned_at", null, "created_at", CREATED, "updated_at", CREATED)));
        List<JsonObject> addons = new ArrayList<>(), images = new ArrayList<>();
        if (st.has("addon_services")) st.getAsJsonArray("addon_services").forEach(x -> addons.add(o("id", x.getAsString(), "ext_id", x.getAsString(),
                "name", x.getAsString(), "description", x.getAsString(), "image_url", server.base + "img/services/" + x.getAsString() + ".png",
                "organization_id", ORG, "decommissioned_at", null, "created_at", CREATED, "updated_at", CREATED)));
        if (st.has("image")) images.add(o("url", server.base + "img/" + s(st, "image"), "type", "marketing", "ordinal", "1", "organization_id", ORG,
                "place_id", s(st, "id"), "id", s(st, "id") + "-marketing", "decommissioned_at", null, "created_at", CREATED, "updated_at", CREATED));
        return o("master_id", s(st, "uuid"), "id", s(st, "id"), "ext_id", s(st, "ext_id"), "name", s(st, "name"),
                "street", s(st, "street"), "building", "", "postcode", s(st, "postcode"), "postal_area", s(st, "postal_area"),
                "city", s(st, "city"), "state", "", "latitude", st.get("lat"), "longitude", st.get("lon"),
                "location", st.get("lat") + "," + st.get("lon"), "phones", a(o("number", s(st, "phone"))), "email", s(st, "email"),
                "url", server.base + "web/stores/" + s(st, "ext_id"), "searchable", true, "has_product_location", false,
                "pos_enabled", true, "pos_price_enabled", true, "uses_shopkeeper", false,
                "chain", o("id", s(ch, "id"), "ext_id", s(ch, "ext_id"), "name", s(ch, "name"), "logo_url", ch.get("logo_url"),
                        "type", s(ch, "type"), "organization_id", ORG, "decommissioned_at", null, "created_at", CREATED, "updated_at", CREATED),
                "groups", a(), "country", o("id", "fi", "code", "FI", "name", o("fi", "Suomi", "sv", "Finland", "en", "Finland")),
                "delivery_options", options, "opening_times", data().openingTimes(st, LocalDate.now(), 7), "addon_services", addons,
                "images", images, "packing_options", a(), "organization_id", ORG, "decommissioned_at", null,
                "created_at", CREATED, "updated_at", CREATED);
    }

    /** The next seven days, or the Monday-to-Sunday week named by "week" (week number of this year, Finnish rules). */
    private List<JsonObject> openingTimes(Req r, JsonObject st) {
        LocalDate from = LocalDate.now();
        if (r.p("week") != null) {
            from = from.with(WeekFields.of(new Locale("fi", "FI")).weekOfWeekBasedYear(), r.i("week", 1))
                    .with(TemporalAdjusters.previousOrSame(DayOfWeek.MONDAY));
        }
        return data().openingTimes(st, from, 7);
    }
}
