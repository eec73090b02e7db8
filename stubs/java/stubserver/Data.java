package stubserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import static stubserver.Api.a;
import static stubserver.Api.d;
import static stubserver.Api.list;
import static stubserver.Api.o;
import static stubserver.Api.s;

/** The data file (stores, chains, categories, products, recipes, CMS, pages) with look-ups and the JSON views of it. */
final class Data {
    /** Entry keys that are lists the app may walk; sent empty. */
    private static final String[] EMPTY_LISTS = {"tags", "segment_campaigns", "entry_attributes", "entry_user_notes",
            "product_attributes", "product_images", "keywords", "preferences", "feed_items", "facet_attributes", "entry_labels",
            "entry_gpc_attributes", "entry_additives", "entry_ingredient_features", "entry_nutritional_properties",
            "entry_feature_benefits", "entry_s_phrases", "entry_allergens", "entry_characteristics", "entry_nutrients",
            "entry_vitamins", "entry_hazard_symbols", "entry_warning_pictograms", "availabilities", "attributes", "notes",
            "product_locations", "store_product_locations"};

    final JsonObject root;
    final Map<String, JsonObject> stores = new LinkedHashMap<>();      // by guid (uuid without hyphens)
    final Map<String, JsonObject> chains = new LinkedHashMap<>();      // by ext_id
    final Map<String, JsonObject> products = new LinkedHashMap<>();    // by ean
    final Map<Integer, JsonObject> categories = new LinkedHashMap<>(); // every level, each with parent_id
    final int rootCategory;

    Data(Path file) throws IOException {
        root = JsonParser.parseString(Files.readString(file, StandardCharsets.UTF_8)).getAsJsonObject();
        list(root, "chains").forEach(c -> chains.put(s(c, "ext_id"), c));
        list(root, "stores").forEach(st -> stores.put(guid(s(st, "uuid")), st));
        list(root, "products").forEach(p -> products.put(s(p, "ean"), p));
        JsonObject top = root.getAsJsonObject("category_root");
        rootCategory = top.get("id").getAsInt();
        addCategory(top, 0, 0);
    }

    private void addCategory(JsonObject c, int parent, int order) {
        c.addProperty("parent_id", parent);
        c.addProperty("order", order);
        categories.put(c.get("id").getAsInt(), c);
        List<JsonObject> children = list(c, "children");
        for (int i = 0; i < children.size(); i++) addCategory(children.get(i), c.get("id").getAsInt(), i);
    }

    static String guid(String uuid) {
        return uuid == null ? null : uuid.replace("-", "");
    }

    /** A store by its guid or uuid (hyphens ignored) or its retailer id. */
    JsonObject store(String id) {
        if (id == null) return null;
        JsonObject st = stores.get(guid(id));
        return st != null ? st : stores.values().stream().filter(x -> id.equals(s(x, "id"))).findFirst().orElse(null);
    }

    JsonObject chain(JsonObject store) {
        return chains.get(s(store, "chain"));
    }

    /** The products of a category and all its sub-categories, in data order. */
    List<JsonObject> productsIn(int category) {
        List<JsonObject> out = new ArrayList<>();
        for (JsonObject p : products.values()) {
            for (int c = p.get("category").getAsInt(); c != 0; c = categories.get(c).get("parent_id").getAsInt()) {
                if (c == category) {
                    out.add(p);
                    break;
                }
            }
        }
        return out;
    }

    static double round2(double v) {
        return Math.round(v * 100) / 100.0;
    }

    /** A product as the app's Entry model, prices and comparison prices computed from the data. */
    JsonObject entry(JsonObject p, Set<String> favourites) {
        String cls = s(p, "class"), unit = s(p, "unit");
        double price = d(p, "price"), qty = d(p, "quantity"), avg = d(p, "avg_quantity"), comp;
        String compUnit = unit;
        if ("picked".equals(cls)) {           // sold by the piece, priced by weight: price is an estimate
            comp = price;
            price = round2(avg * comp);
            compUnit = "kg";
        } else if ("measured".equals(cls)) {  // sold by weight
            comp = price;
        } else {                              // a package: compare per kg, l or piece
            double base = "g".equals(unit) || "ml".equals(unit) ? qty / 1000 : "cl".equals(unit) ? qty / 100 : qty;
            compUnit = "g".equals(unit) ? "kg" : "ml".equals(unit) || "cl".equals(unit) ? "l" : unit;
            comp = round2(price / base);
        }
        JsonObject cat = categories.get(p.get("category").getAsInt());
        JsonObject parent = categories.get(cat.get("parent_id").getAsInt());
        int age = p.has("age_limit") ? p.get("age_limit").getAsInt() : 0;
        double vat = p.has("vat") ? d(p, "vat") : 14;
        JsonObject e = o("id", new ArrayList<>(products.keySet()).indexOf(s(p, "ean")) + 1, "ean", s(p, "ean"), "sku", s(p, "ean"),
                "name", s(p, "name"), "long_name", s(p, "brand") + " " + s(p, "name"), "subname", s(p, "brand"),
                "brand_name", s(p, "brand"), "description", s(p, "description"), "type", "PT", "product_class", cls,
                "quantity", qty, "avg_quantity", avg, "quantity_increment", "measured".equals(cls) ? 0.1 : 1, "unit_name", unit,
                "unit_of_measure", "package".equals(cls) ? unit : "kg", "pricing_unit", compUnit, "comp_unit", compUnit,
                "price", price, "price_w_tax", price, "used_price", "price", "comp_price", comp, "comp_price_w_tax", comp,
                "package_size", qty, "vat_rate", vat, "vat_class", vat >= 24 ? 1 : 2, "currency", "EUR",
                "total_deposit", d(p, "deposit"), "age_limit", age, "contains_alcohol", age >= 18,
                "favourite", favourites.contains(s(p, "ean")), "images", 1, "image_guid", s(p, "image"),
                "orderable", true, "deliverable", true, "in_selection", true, "visible", true, "active", true, "has_variants", p.has("variant"),
                "pt_category_id", cat.get("id"), "assortment_group_id", 1,
                "categories", a(o("id", parent.get("id"), "name", s(parent, "name"), "count", 1),
                        o("id", cat.get("id"), "name", s(cat, "name"), "count", 1)),
                "category_path", a(o("id", parent.get("id"), "name", s(parent, "name"), "type", "PT", "entry_type", "PT"),
                        o("id", cat.get("id"), "name", s(cat, "name"), "type", "PT", "entry_type", "PT")));
        for (String k : EMPTY_LISTS) e.add(k, new JsonArray());
        return e;
    }

    /** A product as the Entry of a store: its place there (floor, aisle zone, shelf sections) from the store's "product_locations". */
    JsonObject entry(JsonObject p, Set<String> favourites, JsonObject store) {
        JsonObject e = entry(p, favourites);
        JsonObject at = store == null || !store.has("product_locations") ? null
                : store.getAsJsonObject("product_locations").getAsJsonObject(s(p, "ean"));
        if (at == null) return e;
        List<JsonObject> sections = new ArrayList<>();
        at.getAsJsonArray("sections").forEach(x -> sections.add(o("coordinates", a(), "sectionUserId", x.getAsString())));
        String storeId = s(store, "ext_id");
        e.add("product_locations", a(o("id", e.get("id"), "entry_id", e.get("id"), "store_id", Integer.parseInt(storeId),
                "display_group_id", 0, "location", o("id", storeId + "-" + s(p, "ean"), "name", s(at, "zone"), "storeId", storeId,
                        "allocations", a(o("zone", s(at, "zone"), "floor", s(at, "floor"), "labels", a(), "areaText", false,
                                "sections", sections, "departmentId", ""))))));
        return e;
    }

    /** The price of an amount of an entry, as the app's cart computes it. */
    static double rowPrice(JsonObject entry, double amount) {
        String cls = s(entry, "product_class");
        if ("measured".equals(cls)) return d(entry, "comp_price") * amount;
        if ("picked".equals(cls)) return d(entry, "comp_price") * amount * d(entry, "avg_quantity");
        return d(entry, "price") * amount;
    }

    /** A new user's profile: the data file's template. */
    JsonObject newProfile() {
        return root.getAsJsonObject("profile").deepCopy();
    }

    /** Opening times of a store for the given days; the data has one "HH:mm-HH:mm" (or "" = closed) per weekday, Monday first. */
    List<JsonObject> openingTimes(JsonObject store, LocalDate from, int days) {
        List<JsonObject> out = new ArrayList<>();
        for (int i = 0; i < days; i++) {
            LocalDate day = from.plusDays(i);
            String hours = store.getAsJsonArray("hours").get(day.getDayOfWeek().getValue() - 1).getAsString();
            boolean open = !hours.isEmpty();
            out.add(o("date", day.toString(), "open", open ? hours.substring(0, 5) : null, "close", open ? hours.substring(6) : null,
                    "details", o("is_open", open, "reason", open ? null : "closed")));
        }
        return out;
    }

    /** A store as the shop API's store models (user.Store, foodieCheckout.Store) carry it. */
    JsonObject shopStore(JsonObject st) {
        JsonObject coop = root.getAsJsonObject("coops").getAsJsonObject(s(st, "coop"));
        long count = stores.values().stream().filter(x -> s(st, "coop").equals(s(x, "coop"))).count();
        List<String> services = new ArrayList<>();
        st.getAsJsonArray("services").forEach(x -> services.add(x.getAsString()));
        return o("name", s(st, "name"), "address", s(st, "street") + ", " + s(st, "postcode") + " " + s(st, "city"),
                "lat", st.get("lat"), "lon", st.get("lon"), "guid", guid(s(st, "uuid")), "uuid", guid(s(st, "uuid")),
                "ext_id", st.get("ext_id").getAsInt(), "deliverable", services.contains("home_delivery"), "pick_and_go", false,
                "street_address", s(st, "street"), "post_code", s(st, "postcode"), "post_area", s(st, "postal_area"),
                "city", s(st, "city"), "searchable", true, "uses_shopkeeper", false, "assortment_group_id", 1,
                "entry_category_root_id", rootCategory, "chain_name", s(chain(st), "name"), "prices", true, "logo_guid", "",
                "cooperative_group", o("id", coop.get("id"), "name", s(coop, "name"), "store_count", count, "num_stores", count),
                "services", services);
    }

    /** The pickup locations of a store, as the shop API's PickupLocation. */
    List<JsonObject> pickupLocations(JsonObject st) {
        List<JsonObject> out = new ArrayList<>();
        for (JsonObject pl : list(st, "pickup_locations")) {
            out.add(o("id", pl.get("id"), "guid", s(pl, "guid"), "name", s(pl, "name"), "description", s(pl, "description"),
                    "address", s(st, "street") + ", " + s(st, "postcode") + " " + s(st, "city"), "street", s(st, "street"),
                    "zip", s(st, "postcode"), "city", s(st, "city"), "country", "FI", "lat", st.get("lat"), "lon", st.get("lon"),
                    "delivery_type", 1, "support_tel", s(st, "phone"), "support_email", s(st, "email"), "known_price", true,
                    "active", true, "active_for_ordering", true, "may_skip_sorting", false, "sequence_num", out.size(),
                    "store_guid", guid(s(st, "uuid")), "payment_methods", root.get("payment_methods")));
        }
        return out;
    }
}
