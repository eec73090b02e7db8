/*
 * Routes /api/ requests to handlers that read the static Data and the per-user State. Routes
 * registered through my() first take the session key from the query or the payload's auth object
 * and look it up in the session map, so their handlers always receive a user, or the request ends
 * with 401 or 440. Registration looks a user up by lower-cased name, creates one from the profile
 * template when none exists, and opens a new session. Every reply is built by ok() or err(), which
 * echo a numeric trId of up to 18 digits or else use the current time. The cart is rebuilt on each
 * read. Each item becomes a store-aware entry and its row price is rounded to cents; the rows are
 * summed and rounded again. A CRC32 over each item's ean, amount and bought flag gives the list's
 * crc, so it changes whenever one of those does. merge() overwrites only keys the profile already
 * has and drops any others.
 */
package stubserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;
import java.util.zip.CRC32;

import stubserver.State.User;

/**
 * The shop API (FoodieApi, /api/). Requests carry skey/trId/sig as query fields or {payload:{..., auth:{sig, skey}}}
 * bodies; every answer is {status, trId, message} with HTTP 200, errors carrying their status in the body
 * (404 no cart, 401 no session key, 440 unknown or expired session). Signatures are not checked.
 */
final class ShopApi extends Api {
    interface UserRoute {
        Object call(Req r, User u) throws Exception;
    }

    ShopApi(StubServer server) {
        super(server, "/api/");
        on("POST", "auth/register_anonymous", this::register);
        on("GET", "store/transitioned", this::transitioned);
        on("GET", "order/collection_stores", this::collectionStores);
        my("GET", "user/profile", (r, u) -> ok(r, o("profile", u.profile)));
        my("POST", "user/profile", this::updateProfile);
        my("GET", "shopping_list", (r, u) -> u.cart == null ? err(r, 404, "No active shopping list") : ok(r, cart(u)));
        my("GET", "shopping_list/create", this::createCart);
        my("GET", "order/list", this::orders);
        my("GET", "entry/category_children", this::categoryChildren);
        my("GET", "entry", this::entries);
        ShopCatalog.register(this);
        ShopOrders.register(this);
    }

    /** A route for a signed-in session (anonymous or not). */
    void my(String method, String path, UserRoute route) {
        on(method, path, r -> {
            String skey = r.p("skey");
            if (skey == null && r.payload.has("auth")) skey = s(r.payload.getAsJsonObject("auth"), "skey");
            if (skey == null || skey.isEmpty()) return err(r, 401, "Missing session key");
            User u = state().sessions.get(skey);
            return u == null ? err(r, 440, "Session expired") : route.call(r, u);
        });
    }

    private Object trId(Req r) {
        String t = r.p("trId");
        return t != null && t.matches("\\d{1,18}") ? Long.parseLong(t) : System.currentTimeMillis();
    }

    JsonObject ok(Req r, JsonElement message) {
        return o("status", 200, "trId", trId(r), "message", message);
    }

    JsonObject err(Req r, int status, String error) {
        return o("status", status, "trId", trId(r), "message", o("error", error));
    }

    @Override
    Object notFound(Req r) {
        return Reply.json(404, err(r, 404, "Unknown action " + r.path));
    }

    // auth

    private Object register(Req r) {
        JsonObject reg = r.payload.has("message") ? r.payload.getAsJsonObject("message") : r.payload;
        reg = reg.has("register") ? reg.getAsJsonObject("register") : null;
        if (reg == null || s(reg, "username") == null || s(reg, "username").isEmpty()) return err(r, 400, "Missing username");
        String name = s(reg, "username");
        User u = state().users.get(name.toLowerCase());
        if (u == null) {
            JsonObject profile = data().newProfile();
            if (s(reg, "language") != null) profile.addProperty("language", s(reg, "language"));
            u = state().newUser(name, s(reg, "password"), profile);
        } else if (!Objects.equals(u.password, s(reg, "password"))) {
            return err(r, 401, "Wrong password");
        }
        return ok(r, o("auth", o("session_key", state().newSession(u))));
    }

    // user

    private Object updateProfile(Req r, User u) {
        JsonElement in = r.payload.get("profile");
        if (in == null || !in.isJsonObject()) return err(r, 400, "Missing profile");
        JsonObject changes = in.getAsJsonObject();
        if (changes.has("selected_store_guid")) {
            JsonObject st = data().store(s(changes, "selected_store_guid"));
            if (st == null) return err(r, 404, "Unknown store");
            changes.addProperty("selected_store_guid", Data.guid(s(st, "uuid")));
        }
        merge(u.profile, changes);
        return ok(r, o("profile", u.profile));
    }

    /** Copies known fields of changes into target, nested objects field by field, numbers sent as text as numbers. */
    static void merge(JsonObject target, JsonObject changes) {
        for (Map.Entry<String, JsonElement> e : changes.entrySet()) {
            JsonElement old = target.get(e.getKey()), v = e.getValue();
            if (old == null) continue;
            if (old.isJsonObject() && v.isJsonObject()) merge(old.getAsJsonObject(), v.getAsJsonObject());
            else if (old.isJsonPrimitive() && old.getAsJsonPrimitive().isNumber() && v.isJsonPrimitive())
                target.add(e.getKey(), new JsonPrimitive(v.getAsNumber()));
            else target.add(e.getKey(), v);
        }
    }

    // shopping list

    private Object createCart(Req r, User u) {
        u.cart = new State.Cart();
        return ok(r, cart(u));
    }

    /** The message of a CartResponse: the user's active list with its items, prices and totals. */
    JsonObject cart(User u) {
        State.Cart c = u.cart;
        JsonArray items = new JsonArray();
        double total = 0, amount = 0;
        boolean alcohol = false;
        CRC32 crc = new CRC32();
        for (State.Item it : c.items) {
            JsonObject e = data().entry(data().products.get(it.ean), u.favourites, data().store(s(u.profile, "selected_store_guid")));
            double row = Data.round2(Data.rowPrice(e, it.amount));
            total += row;
            amount += it.amount;
            alcohol |= e.get("contains_alcohol").getAsBoolean();
            crc.update((it.ean + ":" + it.amount + ":" + it.bought + ";").getBytes());
            items.add(o("id", it.id, "status", 1, "amount", it.amount, "created_at", it.createdAt, "creator", u.username,
                    "updated_at", it.updatedAt, "updater", u.username, "allow_replace", it.allowReplace, "bought", it.bought,
                    "total_price", row, "attributes", new JsonArray(),
                    "notes", it.notes.stream().map(n -> o("notes", n)).collect(Collectors.toList()),
                    "entry", e, "user_item", null, "recipe_name", it.recipeName, "recipe_guid", it.recipeGuid, "isPopupOpen", false));
        }
        total = Data.round2(total);
        return o("shopping_list", o("name", c.name, "guid", c.guid, "created_at", c.createdAt, "last_updated_at", c.updatedAt,
                "creator", u.username, "updater", u.username, "crc", Long.toHexString(crc.getValue()), "num_items", items.size(),
                "total_amount", (int) amount, "assortment_group_id", 1, "campaigns", new JsonArray(), "shopping_list_items", items,
                "contains_alcohol", alcohol, "total_price", total, "total_price_w_tax", total, "currency", "EUR"),
                "saved_shopping_list", null);
    }

    // stores

    private Object transitioned(Req r) {
        int page = r.i("page", 0), limit = Math.max(1, r.i("limit", 100));
        List<JsonObject> stores = new ArrayList<>();
        data().stores.values().stream().skip((long) page * limit).limit(limit).forEach(st -> stores.add(o(
                "guid", Data.guid(s(st, "uuid")), "transitioned", st.has("transition_config"),
                "transition_config", st.get("transition_config"))));
        return ok(r, o("stores", stores));
    }

    private Object collectionStores(Req r) {
        List<JsonObject> out = new ArrayList<>();
        for (JsonObject st : data().stores.values()) {
            if (!list(st, "pickup_locations").isEmpty())
                out.add(o("store", data().shopStore(st), "pickup_locations", data().pickupLocations(st)));
        }
        return ok(r, o("collection_stores", out));
    }

    // orders

    private Object orders(Req r, User u) {
        boolean processing = "processing".equals(r.p("type"));
        List<JsonObject> all = u.orders.stream()
                .filter(x -> !processing || x.get("status").getAsInt() < 6) // 6 delivered, 10 cancelled
                .collect(Collectors.toList());
        // pages of 20 counted from 0, as the app asks for them (OrderHistoryActivity: page 0, then loaded orders / 20)
        int size = 20, page = Math.max(0, r.i("page", 0)), pages = Math.max(1, (all.size() + size - 1) / size);
        List<JsonObject> shown = processing ? all : all.stream().skip((long) page * size).limit(size).collect(Collectors.toList());
        return ok(r, o("orders", shown, "num_results", shown.size(), "total_num_results", all.size(),
                "page", processing ? 1 : page, "pages", processing ? 1 : pages));
    }

    // catalogue

    private Object categoryChildren(Req r, User u) {
        Integer id = r.p("category_id") == null ? data().rootCategory : Integer.valueOf(r.i("category_id", -1));
        JsonObject cat = data().categories.get(id);
        if (cat == null) return err(r, 404, "Unknown category");
        List<String> types = Arrays.asList(r.p("entry_type", "PT").split(","));
        List<JsonObject> children = new ArrayList<>();
        for (JsonObject child : list(cat, "children")) {
            if (types.contains(s(child, "entry_type") == null ? "PT" : s(child, "entry_type"))) children.add(category(child));
        }
        JsonObject msg = o("num_results", children.size(), "children", children, "category", category(cat));
        if (id != data().rootCategory) {
            List<JsonObject> ancestors = new ArrayList<>();
            for (int a = cat.get("parent_id").getAsInt(); a != 0; a = data().categories.get(a).get("parent_id").getAsInt()) {
                JsonObject anc = data().categories.get(a);
                ancestors.add(0, o("id", a, "name", s(anc, "name"), "type", "PT", "entry_type", "PT"));
            }
            msg.add("ancestors", j(ancestors));
        }
        return ok(r, msg);
    }

    private JsonObject category(JsonObject c) {
        List<JsonObject> products = data().productsIn(c.get("id").getAsInt());
        return o("id", c.get("id"), "name", s(c, "name"), "parent_id", c.get("parent_id"), "order", c.get("order"),
                "custom", false, "type", "PT", "entry_type", "PT", "show_items", true, "merge_variants", false,
                "root_id", data().rootCategory, "image_guid", "category-" + c.get("id"),
                "example_ean", products.isEmpty() ? null : Long.parseLong(s(products.get(0), "ean")),
                "num_entries", String.valueOf(products.size()), "num_children", String.valueOf(list(c, "children").size()));
    }

    /** GET entry with one EAN or a comma-separated list: the message carries both "entry" (the first) and "entry_list". */
    private Object entries(Req r, User u) {
        String eans = r.p("ean", r.p("eans"));
        if (eans == null) return err(r, 400, "Missing ean");
        List<JsonObject> found = new ArrayList<>();
        for (String ean : eans.split(",")) {
            JsonObject p = data().products.get(ean.trim());
            if (p == null) continue;
            JsonObject e = data().entry(p, u.favourites, data().store(r.p("store_guid")));
            // language=sv: the Swedish name where the data has one ("name_sv")
            if ("sv".equals(r.p("language")) && p.has("name_sv")) {
                e.addProperty("name", s(p, "name_sv"));
                e.addProperty("long_name", s(p, "brand") + " " + s(p, "name_sv"));
            }
            found.add(e);
        }
        if (found.isEmpty()) return err(r, 404, "Product not found");
        JsonObject res = ok(r, o("entry", found.get(0), "entry_list", found));
        res.addProperty("num_results", found.size());
        return res;
    }
}
