/*
 * register binds each route to a handler on one shared instance, and the handlers read the data
 * file through ShopApi and keep every change in State's user objects, so later calls see earlier
 * ones. A checkout runs in order: order/new stores a delivery record whose "_spot" holds its place
 * key, order/select_delivery_slot sets its slot_id, and order/checkout builds the order and links
 * it back through dts_unique_id. For online payment, checkout also opens a session in
 * State.payments that order/finalize and the Pay pages read back. Slot fullness is counted again
 * on every request from all users' orders and live reservations, and reprice recomputes an order's
 * totals, crc and editable flag after checkout, payment and each change.
 */
package stubserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;

import java.time.Instant;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.zip.CRC32;

import stubserver.Api.Reply;
import stubserver.Api.Req;
import stubserver.State.Cart;
import stubserver.State.Item;
import stubserver.State.User;

import static stubserver.Api.a;
import static stubserver.Api.d;
import static stubserver.Api.list;
import static stubserver.Api.o;
import static stubserver.Api.s;

/**
 * Replaces the shop backend's (FoodieApi, /api/) sign-in, cart, sharing, address, checkout, slot, order, family and wallet
 * calls, working over the data file and the per-user state; and, as Pay (/pay/), the online payment and card wallet
 * service (a billing stand-in).
 * Slots are made for the next days from the delivery areas' and pickup locations' templates, in Helsinki time; a slot
 * id is "<d area id|p pickup id>|<yyyy-MM-dd>|<template index>". The billing stand-in never takes money: a payment
 * succeeds only for an order a test has marked paid (StubServer.markPaid); every other payment is "not paid".
 */
final class ShopOrders {
    static final ZoneId ZONE = ZoneId.of("Europe/Helsinki");
    private static final DateTimeFormatter SLOT = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss Z"),
            EXPIRY = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ssZ"), ISO = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ssxxx");

    /** A place slots are booked at: a store's delivery area (home delivery, key "d"+id) or pickup location ("p"+id). */
    record Spot(JsonObject store, JsonObject tpl, boolean home, String key) {
    }

    private final ShopApi api;

    private ShopOrders(ShopApi api) {
        this.api = api;
    }

    static void register(ShopApi api) {
        ShopOrders s = new ShopOrders(api);
        api.on("POST", "auth/login", s::login);
        api.my("GET", "auth/logout", s::logout);
        api.my("GET", "shopping_list/add_item", s::addItem);
        api.my("GET", "shopping_list/update_item", s::updateItem);
        api.my("GET", "shopping_list/remove_item", s::removeItem);
        api.my("GET", "shopping_list/add_recipe", s::addRecipe);
        api.my("GET", "shopping_list/status", (r, u) -> u.cart == null ? s.noCart(r)
                : api.ok(r, o("shopping_list", s.crc(u), "changed", !s.crc(u).equals(r.p("crc")))));
        api.my("GET", "shopping_list/save", s::save);
        api.my("GET", "shopping_list/saved", s::saved);
        api.my("GET", "shopping_list/preview_saved", s::previewSaved);
        api.my("GET", "shopping_list/activate_saved", s::activateSaved);
        api.my("GET", "shopping_list/remove_saved", s::removeSaved);
        api.my("GET", "message/email", s::email);
        api.my("GET", "message/sms", s::sms);
        api.my("GET", "user/delivery_addresses", (r, u) -> s.addresses(r, u, o()));
        api.my("POST", "user/add_delivery_address", s::addAddress);
        api.my("POST", "user/edit_delivery_address", s::editAddress);
        api.my("GET", "user/remove_delivery_address", s::removeAddress);
        api.my("GET", "order/check_address", s::checkAddress);
        api.my("GET", "store/delivery_stores", s::deliveryStores);
        api.my("GET", "pickup_location/in_range", s::pickupInRange);
        api.my("GET", "order/store_info", s::storeInfo);
        api.my("GET", "order/new", s::newOrder);
        api.my("GET", "order/availability", s::availability);
        api.my("GET", "order/delivery_slots", s::orderSlots);
        api.my("GET", "store/delivery_slots", s::storeSlots);
        api.my("GET", "order/select_delivery_slot", s::selectSlot);
        api.my("GET", "order/check_discount_code", s::checkDiscount);
        api.my("GET", "order/price", s::price);
        api.my("GET", "order/checkout", s::checkout);
        api.my("GET", "order/finalize", s::finalizePayment);
        api.my("GET", "order/info", s::info);
        api.my("POST", "order/cancel", s::cancel);
        api.my("POST", "order/update", s::update);
        api.my("POST", "order/change_payment_method", s::changePayment);
        api.my("GET", "order/reserve_delivery_slot", s::reserve);
        api.my("GET", "order/refresh_slot_reservation", s::refreshReservation);
        api.my("GET", "order/cancel_slot_reservation", s::cancelReservation);
        api.my("GET", "user/group_invite", s::invite);
        api.my("GET", "user/invitations", s::invitations);
        api.my("POST", "user/invitation", s::answerInvite);
        api.my("GET", "user/group_remove", s::groupRemove);
        api.my("GET", "payment/sync_wallet", (r, u) -> api.ok(r, o("wallet_id", s.wallet(u))));
        api.my("POST", "payment/edit_wallet", s::editWallet);
    }

    private Data data() {
        return api.data();
    }

    private State st() {
        return api.state();
    }

    // shared helpers

    /** A reply with another status than 200 but the full message (the app reads both). */
    private static JsonObject status(int status, JsonObject reply) {
        reply.addProperty("status", status);
        return reply;
    }

    private JsonObject noCart(Req r) {
        return api.err(r, 404, "No active shopping list");
    }

    /** An amount as the app sends it ("2", "0,40"). */
    private static double num(String v) {
        try {
            return v == null ? Double.NaN : Double.parseDouble(v.trim().replace(',', '.'));
        } catch (NumberFormatException e) {
            return Double.NaN;
        }
    }

    private static boolean yes(String v) {
        return "true".equalsIgnoreCase(v) || "1".equals(v);
    }

    private static JsonObject obj(JsonObject o, String key) {
        return o != null && o.has(key) && o.get(key).isJsonObject() ? o.getAsJsonObject(key) : null;
    }

    /** A text field, "" when missing or null. */
    private static String str(JsonObject o, String key) {
        String v = o == null ? null : s(o, key);
        return v == null ? "" : v.trim();
    }

    private static List<String> strings(JsonObject o, String key) {
        List<String> out = new ArrayList<>();
        if (o.has(key)) o.getAsJsonArray(key).forEach(e -> out.add(e.getAsString()));
        return out;
    }

    private static String nowIso() {
        return ZonedDateTime.now(ZONE).format(ISO);
    }

    /** State's local "yyyy-MM-dd HH:mm:ss" as the ISO time with offset that the app's date display parses. */
    private static String iso(String local) {
        return LocalDateTime.parse(local.replace(' ', 'T')).atZone(ZoneId.systemDefault()).format(ISO);
    }

    private static String crc32(String text) {
        CRC32 crc = new CRC32();
        crc.update(text.getBytes());
        return Long.toHexString(crc.getValue());
    }

    /** A copy of a state object without its internal "_" keys. */
    private static JsonObject pub(JsonObject o) {
        JsonObject out = new JsonObject();
        o.entrySet().stream().filter(e -> !e.getKey().startsWith("_")).forEach(e -> out.add(e.getKey(), e.getValue()));
        return out;
    }

    private JsonObject ordering() {
        return data().root.getAsJsonObject("ordering");
    }

    private double fee(String name) {
        return d(ordering().getAsJsonObject("fees"), name);
    }

    private static String name(User u) {
        String n = str(u.profile, "name");
        return n.isEmpty() ? u.username : n;
    }

    // cart

    private static Item item(Cart c, String id, String ean) {
        for (Item it : c.items) {
            if (id != null && !id.isEmpty() ? id.equals(it.id) : it.ean.equals(ean)) return it;
        }
        return null;
    }

    private String crc(User u) {
        return s(api.cart(u).getAsJsonObject("shopping_list"), "crc");
    }

    private Object cartChanged(Req r, User u, Item it) {
        if (it != null) it.updatedAt = State.now();
        u.cart.updatedAt = State.now();
        return api.ok(r, o("shopping_list", crc(u)));
    }

    /** shopping_list/add_item: sets the amount of a product, adding it when missing. */
    private Object addItem(Req r, User u) {
        if (u.cart == null) return noCart(r);
        String ean = r.p("ean");
        double amount = num(r.p("amount", "1"));
        if (ean == null || !data().products.containsKey(ean)) return api.err(r, 404, "Unknown product");
        if (!(amount > 0)) return api.err(r, 400, "Invalid amount");
        Item it = item(u.cart, null, ean);
        if (it == null) u.cart.items.add(it = new Item(ean, amount));
        it.amount = amount;
        if (r.p("recipe_guid") != null) setRecipe(it, r.p("recipe_guid"));
        return cartChanged(r, u, it);
    }

    /** shopping_list/update_item: amount (0 removes), bought, allow_replace and note of a row found by id or ean. */
    private Object updateItem(Req r, User u) {
        if (u.cart == null) return noCart(r);
        Item it = item(u.cart, r.p("id"), r.p("ean"));
        if (it == null) return api.err(r, 404, "No such item in the shopping list");
        if (r.p("amount") != null) {
            double amount = num(r.p("amount"));
            if (Double.isNaN(amount)) return api.err(r, 400, "Invalid amount");
            if (amount <= 0) {
                u.cart.items.remove(it);
                return cartChanged(r, u, null);
            }
            it.amount = amount;
        }
        if (!r.p("bought", "").isEmpty()) it.bought = yes(r.p("bought"));
        if (!r.p("allow_replace", "").isEmpty()) it.allowReplace = yes(r.p("allow_replace"));
        if (r.p("notes") != null) {
            it.notes.clear();
            if (!r.p("notes").isBlank()) it.notes.add(r.p("notes").trim());
        }
        return cartChanged(r, u, it);
    }

    private Object removeItem(Req r, User u) {
        if (u.cart == null) return noCart(r);
        Item it = item(u.cart, r.p("id"), r.p("ean"));
        if (it == null) return api.err(r, 404, "No such item in the shopping list");
        u.cart.items.remove(it);
        return cartChanged(r, u, null);
    }

    private JsonObject recipe(String guid) {
        return list(data().root, "recipes").stream().filter(x -> s(x, "guid").equals(guid)).findFirst().orElse(null);
    }

    private void setRecipe(Item it, String guid) {
        JsonObject rc = recipe(guid);
        if (rc == null) return;
        it.recipeGuid = guid;
        it.recipeName = s(rc, "name");
    }

    /** shopping_list/add_recipe: the recipe's products are added to the list, amounts summed with rows already there. */
    private Object addRecipe(Req r, User u) {
        if (u.cart == null) return noCart(r);
        JsonObject rc = recipe(r.p("recipe", ""));
        if (rc == null) return api.err(r, 404, "Unknown recipe");
        for (JsonObject ing : list(rc, "ingredients")) {
            String ean = s(ing, "ean");
            if (ean == null || !data().products.containsKey(ean)) continue;
            Item it = item(u.cart, null, ean);
            if (it == null) u.cart.items.add(it = new Item(ean, 0));
            it.amount += d(ing, "amount");
            setRecipe(it, s(rc, "guid"));
            it.updatedAt = State.now();
        }
        return cartChanged(r, u, null);
    }

    // saved lists

    private static void copyItems(Cart from, Cart to) {
        to.items.clear();
        for (Item it : from.items) {
            Item n = new Item(it.ean, it.amount);
            n.allowReplace = it.allowReplace;
            n.bought = it.bought;
            n.notes.addAll(it.notes);
            n.recipeGuid = it.recipeGuid;
            n.recipeName = it.recipeName;
            to.items.add(n);
        }
    }

    /** A list as the app's ShoppingList: ShopApi's cart view of that list. */
    private JsonObject listJson(User u, Cart c) {
        Cart keep = u.cart;
        u.cart = c;
        try {
            JsonObject l = api.cart(u).getAsJsonObject("shopping_list");
            l.addProperty("created_at", iso(c.createdAt));
            return l;
        } finally {
            u.cart = keep;
        }
    }

    private JsonObject savedJson(User owner, Cart c) {
        JsonObject l = listJson(owner, c);
        return o("name", c.name, "guid", c.guid, "created_at", l.get("created_at"), "creator", owner.username,
                "num_items", l.get("num_items"), "total_amount", l.get("total_amount"), "shopping_list", l,
                "total_price", l.get("total_price"), "total_price_w_tax", l.get("total_price_w_tax"));
    }

    /** A saved list of the user or of a family member, with its owner. */
    private Object[] findSaved(User u, String guid) {
        for (User m : group(u)) {
            for (Cart c : m.saved) if (c.guid.equals(guid)) return new Object[]{m, c};
        }
        return null;
    }

    private Object save(Req r, User u) {
        String name = r.p("name", "").trim();
        if (name.isEmpty() || name.length() >= 2000) return api.err(r, 400, "Invalid list name");
        if (u.cart == null) return noCart(r);
        Cart c = new Cart();
        c.name = name;
        copyItems(u.cart, c);
        u.saved.add(0, c);
        return api.ok(r, o("shopping_list", listJson(u, u.cart), "saved_shopping_list", savedJson(u, c)));
    }

    private Object saved(Req r, User u) {
        List<JsonObject> own = new ArrayList<>(), shared = new ArrayList<>();
        for (User m : group(u)) {
            for (Cart c : m.saved) (m == u ? own : shared).add(listJson(m, c));
        }
        return api.ok(r, o("user_shopping_lists", own, "group_shopping_lists", shared));
    }

    private Object previewSaved(Req r, User u) {
        Object[] f = findSaved(u, r.p("guid", ""));
        if (f == null) return api.err(r, 404, "Unknown saved list");
        return api.ok(r, o("shopping_list", u.cart == null ? null : listJson(u, u.cart),
                "saved_shopping_list", savedJson((User) f[0], (Cart) f[1])));
    }

    /** Replaces the rows of the active list with those of a saved list (which stays saved). */
    private Object activateSaved(Req r, User u) {
        Object[] f = findSaved(u, r.p("guid", ""));
        if (f == null) return api.err(r, 404, "Unknown saved list");
        if (u.cart == null) u.cart = new Cart();
        copyItems((Cart) f[1], u.cart);
        u.cart.updatedAt = State.now();
        return api.ok(r, api.cart(u));
    }

    private Object removeSaved(Req r, User u) {
        if (!u.saved.removeIf(c -> c.guid.equals(r.p("guid")))) return api.err(r, 404, "Unknown saved list");
        return api.ok(r, o("remove_saved", "ok"));
    }

    // sharing: the message is kept in State.outbox instead of being sent

    private String listText(User u) {
        StringBuilder b = new StringBuilder(u.cart.name).append('\n');
        for (Item it : u.cart.items) b.append(s(data().products.get(it.ean), "name")).append(" x ").append(it.amount).append('\n');
        return b.toString();
    }

    private Object email(Req r, User u) {
        String to = r.p("email", "");
        if (!to.matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+")) return api.err(r, 400, "Invalid e-mail address");
        if (u.cart == null) return noCart(r);
        st().outbox.add(o("type", "email", "to", to, "from", r.p("to_name", u.username), "text", listText(u)));
        return api.ok(r, o("email", to));
    }

    private Object sms(Req r, User u) {
        String to = r.p("num", "").replaceAll("[\\s-]", "");
        if (!to.matches("\\+?\\d{6,15}")) return api.err(r, 400, "Invalid phone number");
        if (u.cart == null) return noCart(r);
        st().outbox.add(o("type", "sms", "to", to, "from", u.username, "text", listText(u)));
        return api.ok(r, o("sms", to));
    }

    // delivery addresses

    private Object addresses(Req r, User u, JsonObject msg) {
        msg.add("addresses", Api.j(u.addresses));
        JsonObject res = api.ok(r, msg);
        res.addProperty("num_results", u.addresses.size());
        return res;
    }

    private JsonObject address(User u, int id) {
        return u.addresses.stream().filter(x -> x.get("id").getAsInt() == id).findFirst().orElse(null);
    }

    /** Copies the given address fields, recomputing the street and the stores delivering there. */
    private String fillAddress(JsonObject a, JsonObject in) {
        for (String k : new String[]{"name", "phone", "email", "part_street", "part_building", "zip", "city", "invoice_number",
                "company_name", "business_id"}) {
            if (in.has(k) && !in.get(k).isJsonNull()) a.addProperty(k, in.get(k).getAsString().trim());
            else if (!a.has(k)) a.addProperty(k, k.equals("invoice_number") ? null : "");
        }
        if (in.has("company_customer")) a.add("company_customer", in.get("company_customer"));
        if (str(a, "name").isEmpty()) return "Name is required";
        if (str(a, "phone").isEmpty() && str(a, "email").isEmpty()) return "Phone or e-mail is required";
        if (!str(a, "zip").isEmpty() && !str(a, "zip").matches("\\d{5}")) return "Invalid postcode";
        a.addProperty("street", (str(a, "part_street") + " " + str(a, "part_building")).trim());
        a.addProperty("available_store_ids", String.join(",", areas(str(a, "zip")).stream().map(sp -> s(sp.store(), "ext_id")).toList()));
        return null;
    }

    /** {message:{address:{...}, check_availability, store_guid}}: check_availability refuses addresses no store delivers to. */
    private Object addAddress(Req r, User u) {
        JsonObject msg = obj(r.payload, "message"), in = obj(msg, "address");
        if (in == null) return api.err(r, 400, "Missing address");
        JsonObject a = o("id", st().nextId(), "company_customer", false);
        String problem = fillAddress(a, in);
        if (problem != null) return api.err(r, 400, problem);
        if (msg.has("check_availability") && msg.get("check_availability").getAsBoolean() && str(a, "available_store_ids").isEmpty())
            return api.err(r, 404, "No home delivery to this address");
        u.addresses.add(a);
        return addresses(r, u, o("delivery_address", a));
    }

    private Object editAddress(Req r, User u) {
        JsonObject in = obj(obj(r.payload, "message"), "address");
        JsonObject a = in == null || !in.has("id") ? null : address(u, in.get("id").getAsInt());
        if (a == null) return api.err(r, 404, "Unknown address");
        JsonObject changed = a.deepCopy();
        String problem = fillAddress(changed, in);
        if (problem != null) return api.err(r, 400, problem);
        u.addresses.set(u.addresses.indexOf(a), changed);
        return addresses(r, u, o("delivery_address", changed));
    }

    private Object removeAddress(Req r, User u) {
        JsonObject a = address(u, r.i("id", -1));
        if (a == null) return api.err(r, 404, "Unknown address");
        u.addresses.remove(a);
        return addresses(r, u, o("remove_delivery_address", "ok"));
    }

    // stores, areas, pickup points

    /** The place of a slot key ("d101", "p501"). */
    private Spot spot(String key) {
        for (JsonObject st : data().stores.values()) {
            for (JsonObject t : list(st, "delivery_areas")) if (("d" + t.get("id")).equals(key)) return new Spot(st, t, true, key);
            for (JsonObject t : list(st, "pickup_locations")) if (("p" + t.get("id")).equals(key)) return new Spot(st, t, false, key);
        }
        return null;
    }

    /** The delivery areas covering a postcode, at most one per store. */
    private List<Spot> areas(String zip) {
        List<Spot> out = new ArrayList<>();
        for (JsonObject st : data().stores.values()) {
            for (JsonObject t : list(st, "delivery_areas")) {
                if (t.getAsJsonArray("zips").contains(new JsonPrimitive(zip))) {
                    out.add(new Spot(st, t, true, "d" + t.get("id")));
                    break;
                }
            }
        }
        return out;
    }

    private double price(Spot sp) {
        return sp.home() ? d(sp.tpl(), "fee") : 0;
    }

    private JsonElement payments(JsonObject st) {
        return st.has("payment_methods") ? st.get("payment_methods") : data().root.get("payment_methods");
    }

    static boolean inSelection(JsonObject st, String ean) {
        return !strings(st, "not_in_selection").contains(ean);
    }

    private Object checkAddress(Req r, User u) {
        String zip = r.p("zip", "");
        if (r.p("part_street", "").isBlank() || r.p("city", "").isBlank() || !zip.matches("\\d{5}"))
            return status(404, api.ok(r, o("delivery_available", false, "error", "Tarkista osoite", "delivery_stores", a(), "suggestions", a())));
        List<Spot> found = areas(zip);
        List<JsonObject> stores = new ArrayList<>();
        for (Spot sp : found)
            stores.add(o("store_guid", Data.guid(s(sp.store(), "uuid")), "delivery_price", price(sp), "collection_price", fee("collection")));
        Spot first = found.isEmpty() ? null : found.get(0);
        return api.ok(r, o("delivery_available", first != null, "store_guid", first == null ? null : Data.guid(s(first.store(), "uuid")),
                "delivery_price", first == null ? 0 : price(first), "collection_price", fee("collection"),
                "lat", first == null ? 0 : first.store().get("lat"), "lon", first == null ? 0 : first.store().get("lon"),
                "delivery_stores", stores, "error", first == null ? "Osoitteeseen ei ole kotiinkuljetusta" : null, "suggestions", a()));
    }

    private Object deliveryStores(Req r, User u) {
        String zip = r.p("zip_code");
        List<JsonObject> out = new ArrayList<>();
        for (JsonObject st : data().stores.values()) {
            if (list(st, "delivery_areas").isEmpty() || zip != null && areas(zip).stream().noneMatch(sp -> sp.store() == st)) continue;
            JsonObject x = data().shopStore(st);
            x.addProperty("country", "FI");
            x.addProperty("time_zone", ZONE.getId());
            out.add(x);
        }
        return api.ok(r, o("store_list", out));
    }

    /** A point for a postcode: the store there, or the store whose delivery area covers it. */
    private JsonObject zipPoint(String zip) {
        for (JsonObject st : data().stores.values()) if (zip.equals(s(st, "postcode"))) return st;
        List<Spot> found = areas(zip);
        return found.isEmpty() ? null : found.get(0).store();
    }

    private static double meters(JsonObject a, JsonObject b) {
        double la1 = Math.toRadians(d(a, "lat")), la2 = Math.toRadians(d(b, "lat")), dl = Math.toRadians(d(b, "lon") - d(a, "lon"));
        double h = Math.pow(Math.sin((la2 - la1) / 2), 2) + Math.cos(la1) * Math.cos(la2) * Math.pow(Math.sin(dl / 2), 2);
        return Math.round(2 * 6371000 * Math.asin(Math.sqrt(h)));
    }

    private Object pickupInRange(Req r, User u) {
        JsonObject from = zipPoint(r.p("zip_code", ""));
        int radius = r.i("radius", 40000);
        List<JsonObject> out = new ArrayList<>();
        for (JsonObject st : from == null ? List.<JsonObject>of() : data().stores.values()) {
            double dist = meters(from, st);
            if (dist > radius) continue;
            for (JsonObject pl : data().pickupLocations(st)) {
                pl.addProperty("distance", dist);
                pl.addProperty("image_path", "");
                out.add(pl);
            }
        }
        out.sort(Comparator.comparingDouble(x -> d(x, "distance")));
        return api.ok(r, o("results", out));
    }

    private JsonObject pickup(Spot sp) {
        for (JsonObject pl : data().pickupLocations(sp.store())) {
            if (pl.get("id").equals(sp.tpl().get("id"))) {
                pl.add("distance", null);
                pl.addProperty("image_path", "");
                return pl;
            }
        }
        return null;
    }

    private Object storeInfo(Req r, User u) {
        JsonObject st = data().store(r.p("store_guid"));
        if (st == null) return api.err(r, 404, "Unknown store");
        JsonObject shop = data().shopStore(st);
        int ext = st.get("ext_id").getAsInt();
        return api.ok(r, o("store_info", o("name", s(st, "name"), "guid", shop.get("guid"), "lat", st.get("lat"), "lon", st.get("lon"),
                "chain_name", shop.get("chain_name"), "cooperative_group_name", shop.getAsJsonObject("cooperative_group").get("name"),
                "address", shop.get("address"), "phone", s(st, "phone"), "foodie_id", ext, "foodie_email", s(st, "email"), "id", ext,
                "location", s(st, "city"), "email", s(st, "email"), "price_function", "default", "driver_id", 0, "logo_name", "",
                "uses_shopkeeper", false, "delivery_terms_url", terms(), "support_tel", s(st, "phone"), "support_email", s(st, "email"),
                "work_force_management_email", s(st, "email"), "delivery_store", !list(st, "delivery_areas").isEmpty(),
                "collection_store", !list(st, "pickup_locations").isEmpty(), "link", api.server.base + "web/stores/" + ext,
                "payment_methods", payments(st), "pickup_locations", data().pickupLocations(st))));
    }

    private String terms() {
        return api.server.base + "web/terms/delivery";
    }

    /** A store as the app's OrderStore (the store of a delivery address). */
    private JsonObject orderStore(JsonObject st) {
        JsonObject x = data().shopStore(st);
        x.add("cooperative_group_id", x.getAsJsonObject("cooperative_group").get("id"));
        x.addProperty("phone", s(st, "phone"));
        x.addProperty("store_url", api.server.base + "web/stores/" + s(st, "ext_id"));
        x.add("opening_times", Api.j(data().openingTimes(st, LocalDate.now(ZONE), 7)));
        for (String k : new String[]{"feedback", "images", "ratings"}) x.add(k, a());
        return x;
    }

    // slots

    private List<JsonObject> slots(Spot sp, User self, int ownOrder) {
        List<JsonObject> out = new ArrayList<>();
        List<String> times = strings(sp.tpl(), "slots");
        int quota = sp.tpl().get("quota").getAsInt();
        for (int i = 1; i <= ordering().get("slot_days").getAsInt(); i++) {
            LocalDate day = LocalDate.now(ZONE).plusDays(i);
            if (sp.store().getAsJsonArray("hours").get(day.getDayOfWeek().getValue() - 1).getAsString().isEmpty()) continue;
            for (int n = 0; n < times.size(); n++) {
                String id = sp.key() + "|" + day + "|" + n;
                int count = bookings(id, self, ownOrder);
                out.add(o("id", id, "start_time", at(day, times.get(n), 0).format(SLOT), "end_time", at(day, times.get(n), 6).format(SLOT),
                        "price", price(sp), "collection_price", fee("collection"), "is_full", count >= quota, "discounted_slot", false,
                        "home_slot", sp.home(), "order_count", count, "order_quota", quota));
            }
        }
        return out;
    }

    private static ZonedDateTime at(LocalDate day, String range, int from) {
        return day.atTime(LocalTime.parse(range.substring(from, from + 5))).atZone(ZONE);
    }

    private JsonObject slot(Spot sp, String id, User self, int ownOrder) {
        return sp == null || id == null ? null : slots(sp, self, ownOrder).stream().filter(x -> s(x, "id").equals(id)).findFirst().orElse(null);
    }

    /** Orders (not cancelled) and others' live reservations holding a slot. */
    private int bookings(String slot, User self, int ownOrder) {
        int n = 0;
        for (User x : st().users.values()) {
            for (JsonObject dl : x.deliveries) {
                JsonObject ord = order(x, dl.get("dts_unique_id").getAsInt());
                if (ord != null && slot.equals(s(dl, "slot_id")) && ord.get("status").getAsInt() != 10 && ord.get("order_id").getAsInt() != ownOrder) n++;
            }
            if (x != self && live(x.reservation) && slot.equals(s(x.reservation, "slot"))) n++;
        }
        return n;
    }

    /** A slot as the app's DeliverySlot / OrderDeliverySlot (numeric id, "HH:mm" times). */
    private JsonObject slotRef(Spot sp, String slotId) {
        String[] p = slotId.split("\\|");
        int n = Integer.parseInt(p[2]);
        String range = strings(sp.tpl(), "slots").get(n);
        return o("id", Integer.parseInt(p[1].replace("-", "")) * 100 + n, "delivery_start_time", range.substring(0, 5),
                "delivery_end_time", range.substring(6), "timezone", ZONE.getId(), "collection_price", fee("collection"),
                "delivery_price", price(sp), "pickup_location_id", sp.home() ? 0 : sp.tpl().get("id").getAsInt(), "delivery_type", sp.home() ? 0 : 1);
    }

    private JsonObject slotsReply(Req r, List<JsonObject> slots) {
        JsonObject res = api.ok(r, o("delivery", o("slots", slots), "timezone", ZONE.getId()));
        res.addProperty("num_results", slots.size());
        return res;
    }

    private Object orderSlots(Req r, User u) {
        JsonObject dl = delivery(u, r);
        if (dl == null) return api.err(r, 404, "Unknown delivery");
        return slotsReply(r, slots(spot(s(dl, "_spot")), u, dl.get("dts_unique_id").getAsInt()));
    }

    /** Slots of a store's (first) delivery area or of a pickup location; with order_id, the slots of that order's place. */
    private Object storeSlots(Req r, User u) {
        Spot sp;
        int own = 0;
        if (r.p("order_id") != null) {
            JsonObject ord = order(u, r.i("order_id", -1));
            if (ord == null) return api.err(r, 404, "Unknown order");
            sp = spot(s(deliveryOf(u, ord), "_spot"));
            own = ord.get("order_id").getAsInt();
        } else if (r.p("pickup_location_id") != null) {
            sp = spot("p" + r.p("pickup_location_id"));
        } else {
            JsonObject st = data().store(r.p("store_guid"));
            sp = st == null || list(st, "delivery_areas").isEmpty() ? null : spot("d" + list(st, "delivery_areas").get(0).get("id"));
        }
        if (sp == null) return api.err(r, 404, "No delivery slots for this place");
        return slotsReply(r, slots(sp, u, own));
    }

    // checkout

    private JsonObject delivery(User u, Req r) {
        int id = r.i("delivery", -1);
        return u.deliveries.stream().filter(x -> x.get("id").getAsInt() == id).findFirst().orElse(null);
    }

    private JsonObject deliveryOf(User u, JsonObject order) {
        int id = order.get("order_id").getAsInt();
        return u.deliveries.stream().filter(x -> x.get("dts_unique_id").getAsInt() == id).findFirst().orElse(null);
    }

    private static JsonObject order(User u, int id) {
        return u.orders.stream().filter(x -> x.get("order_id").getAsInt() == id).findFirst().orElse(null);
    }

    /** order/new: a delivery (checkout session) for an address of the user and a store's area or pickup location. */
    private Object newOrder(Req r, User u) {
        JsonObject st = data().store(r.p("store_guid"));
        JsonObject a = address(u, r.i("address", -1));
        if (st == null) return api.err(r, 404, "Unknown store");
        if (a == null) return api.err(r, 404, "Unknown address");
        int type = r.i("delivery_type", -1);
        Spot sp = type == 0 ? areas(str(a, "zip")).stream().filter(x -> x.store() == st).findFirst().orElse(null)
                : type == 1 ? spot("p" + r.p("pickup_location_id")) : null;
        if (sp == null || sp.store() != st) return api.err(r, 412, type == 0 ? "The store does not deliver to this address" : "Unknown pickup location");
        JsonObject da = a.deepCopy();
        da.addProperty("pickup_location_id", sp.home() ? 0 : sp.tpl().get("id").getAsInt());
        da.add("store", orderStore(st));
        JsonObject dl = o("id", st().nextId(), "created_at", nowIso(), "delivery_address", da, "delivery_terms_url", terms(),
                "delivery_type", type, "shopping_list_guid", u.cart == null ? "" : u.cart.guid, "slot_id", "", "vendor_id", "",
                "dts_unique_id", 0, "_spot", sp.key());
        u.deliveries.add(dl);
        return api.ok(r, o("delivery", pub(dl)));
    }

    /** order/availability: the list with each product's in_selection at the delivery's store, and the extra fees. */
    private Object availability(Req r, User u) {
        JsonObject dl = delivery(u, r);
        if (dl == null) return api.err(r, 404, "Unknown delivery");
        if (u.cart == null) return noCart(r);
        JsonObject st = spot(s(dl, "_spot")).store(), l = listJson(u, u.cart);
        for (JsonObject row : list(l, "shopping_list_items")) {
            JsonObject e = row.getAsJsonObject("entry");
            e.addProperty("in_selection", inSelection(st, s(e, "ean")));
            e.addProperty("orderable", inSelection(st, s(e, "ean")));
        }
        return api.ok(r, o("extra_fees", o("collection", fee("collection"), "plastic_bag", fee("plastic_bag")), "shopping_list", l));
    }

    private Object selectSlot(Req r, User u) {
        JsonObject dl = delivery(u, r);
        if (dl == null) return api.err(r, 404, "Unknown delivery");
        JsonObject slot = slot(spot(s(dl, "_spot")), r.p("delivery_slot"), u, dl.get("dts_unique_id").getAsInt());
        if (slot == null) return api.err(r, 404, "Unknown delivery slot");
        if (slot.get("is_full").getAsBoolean()) return api.err(r, 409, "The delivery slot is full");
        dl.addProperty("slot_id", s(slot, "id"));
        return api.ok(r, o("delivery", pub(dl)));
    }

    private JsonObject discount(String code) {
        return code == null ? null : list(ordering(), "discount_codes").stream()
                .filter(x -> s(x, "code").equalsIgnoreCase(code.trim())).findFirst().orElse(null);
    }

    private Object checkDiscount(Req r, User u) {
        String code = r.p("discount_code", "");
        JsonObject c = discount(code);
        if (delivery(u, r) == null) return api.err(r, 404, "Unknown delivery");
        if (c == null) return status(404, api.ok(r, o("discount_code", code, "error", "Alennuskoodi ei kelpaa")));
        return api.ok(r, o("discount_code", s(c, "code"), "offer", o("name", s(c, "name"))));
    }

    private double cartTotal(User u, JsonObject st) {
        double t = 0;
        if (u.cart != null) for (Item it : u.cart.items) {
            if (inSelection(st, it.ean)) t += Data.rowPrice(data().entry(data().products.get(it.ean), u.favourites), it.amount);
        }
        return Data.round2(t);
    }

    /** The price breakdown; the total has the store's cash-on-delivery fee ("cod_fee", as store/payment_method_fees) but not the plastic bags (the app adds those). */
    private JsonObject breakdown(double rows, Spot sp, String code, boolean cod) {
        JsonObject c = discount(code);
        double disc = c == null ? 0 : Math.min(d(c, "value"), rows), codFee = cod ? d(sp.store(), "cod_fee") : 0;
        return o("order_price", rows, "delivery_price", price(sp), "collection_price", fee("collection"),
                "discounts", c == null ? a() : a(o("name", s(c, "name"), "value", disc, "ean", "")),
                "total_price", Data.round2(rows + price(sp) + fee("collection") - disc + codFee), "cod_extra_fee", codFee);
    }

    private Object price(Req r, User u) {
        JsonObject dl = delivery(u, r);
        if (dl == null) return api.err(r, 404, "Unknown delivery");
        Spot sp = spot(s(dl, "_spot"));
        return api.ok(r, breakdown(cartTotal(u, sp.store()), sp, r.p("discount_code"), !yes(r.p("payment_online"))));
    }

    /** Why a payment method cannot be used, or null (0 on delivery, 1 invoice, 2 online). */
    private String unpayable(JsonObject st, JsonObject addr, int method) {
        JsonObject pm = payments(st).getAsJsonObject();
        if (method == 0 && list(pm, "on_delivery").isEmpty() || method == 2 && list(pm, "online").isEmpty()
                || method == 1 && str(addr, "invoice_number").isEmpty() || method < 0 || method > 2) return "Payment method not available";
        return null;
    }

    private JsonObject methodJson(JsonObject st, int method) {
        if (method == 1) return o("id", 0, "name", "Lasku", "type", -1);
        JsonObject m = list(payments(st).getAsJsonObject(), method == 2 ? "online" : "on_delivery").get(0);
        return o("id", m.get("id"), "name", m.get("name"), "type", m.get("type"));
    }

    /** An order row as the app's ShoppingItem; notes are plain strings (the app's order/info interceptor expects that). */
    private JsonObject row(User u, String ean, double amount, boolean allowReplace, List<String> notes) {
        JsonObject e = data().entry(data().products.get(ean), u.favourites);
        String now = nowIso();
        return o("id", ean, "status", 1, "amount", amount, "created_at", now, "creator", u.username, "allow_replace", allowReplace,
                "updated_at", now, "updater", u.username, "bought", false, "total_price", Data.round2(Data.rowPrice(e, amount)),
                "attributes", a(), "notes", notes, "entry", e, "user_item", null, "recipe_name", "", "recipe_guid", "", "isPopupOpen", false);
    }

    /** The order as the change calls answer it: row notes as objects ({notes}), the form the app reads outside order/info (whose interceptor takes strings). */
    private static JsonObject noted(JsonObject order) {
        JsonObject copy = order.deepCopy();
        for (JsonElement x : copy.getAsJsonArray("entries")) {
            JsonArray notes = new JsonArray();
            x.getAsJsonObject().getAsJsonArray("notes").forEach(n -> notes.add(o("notes", n)));
            x.getAsJsonObject().add("notes", notes);
        }
        return copy;
    }

    private boolean editable(JsonObject order) {
        if (order.get("status").getAsInt() > 1 || order.get("failed").getAsBoolean()) return false;
        ZonedDateTime start = LocalDate.parse(s(order, "delivery_date"))
                .atTime(LocalTime.parse(s(order.getAsJsonObject("delivery_slot"), "delivery_start_time"))).atZone(ZONE);
        return start.isAfter(ZonedDateTime.now(ZONE).plusHours(ordering().get("edit_cutoff_hours").getAsInt()));
    }

    private void setSlot(JsonObject order, Spot sp, String slotId) {
        JsonObject ref = slotRef(sp, slotId);
        ref.remove("collection_price");
        order.addProperty("delivery_date", slotId.split("\\|")[1]);
        order.add("delivery_slot", ref);
    }

    /** Recomputes an order after a change: row sums, fees, discount, total (with bags), crc and editability. */
    private void reprice(JsonObject order, JsonObject dl) {
        double rows = 0, amount = 0;
        boolean replace = true;
        for (JsonElement x : order.getAsJsonArray("entries")) {
            JsonObject it = x.getAsJsonObject();
            rows += d(it, "total_price");
            amount += d(it, "amount");
            replace &= it.get("allow_replace").getAsBoolean();
        }
        JsonObject p = breakdown(Data.round2(rows), spot(s(dl, "_spot")), s(dl, "_code"), order.get("payment_method").getAsInt() == 0);
        order.add("discounts", p.get("discounts"));
        order.add("extra_fees", o("collection", fee("collection"), "plastic_bag", fee("plastic_bag")));
        order.addProperty("total_price", Data.round2(d(p, "total_price") + fee("plastic_bag")));
        order.addProperty("num_items", order.getAsJsonArray("entries").size());
        order.addProperty("total_amount", amount);
        order.addProperty("allow_replace", replace);
        order.addProperty("crc", crc32(order.get("entries") + "|" + order.get("delivery_date") + order.get("delivery_slot")
                + order.get("collector_message") + order.get("driver_message") + order.get("payment_method") + order.get("payment_status")));
        order.addProperty("editable", editable(order));
    }

    private void history(JsonObject order, int status) {
        order.addProperty("status", status);
        order.getAsJsonArray("history").add(o("code", status, "created_at", nowIso()));
    }

    /** Opens a payment of the order's total plus the safety margin; the stand-in page answers on the redirect URL. */
    private String pay(User u, JsonObject order, String redirect, boolean clearsCart) {
        String sid = State.token();
        double amount = Data.round2(d(order, "total_price") * (1 + ordering().get("safety_margin").getAsDouble()));
        st().payments.put(sid, o("order_id", order.get("order_id"), "user", u.id, "amount", amount, "redirect", redirect,
                "clears_cart", clearsCart, "status", "open"));
        return api.server.base + "pay/checkout?session=" + sid;
    }

    /** order/checkout: places the order of the delivery (or rebuilds its still unpaid order). Online payment keeps the list until paid. */
    private Object checkout(Req r, User u) {
        JsonObject dl = delivery(u, r);
        if (dl == null) return api.err(r, 404, "Unknown delivery");
        JsonObject old = order(u, dl.get("dts_unique_id").getAsInt());
        if (old != null && old.get("status").getAsInt() != 0) return api.err(r, 409, "The order has already been placed");
        Spot sp = spot(s(dl, "_spot"));
        JsonObject st = sp.store(), a = dl.getAsJsonObject("delivery_address");
        JsonObject slot = slot(sp, s(dl, "slot_id"), u, old == null ? 0 : old.get("order_id").getAsInt());
        if (slot == null) return api.err(r, 412, "Choose a delivery slot");
        if (slot.get("is_full").getAsBoolean()) return api.err(r, 409, "The delivery slot is full");
        String code = r.p("discount_code");
        if (code != null && discount(code) == null) return api.err(r, 404, "Invalid discount code");
        int method = r.i("payment_method", yes(r.p("payment_online")) ? 2 : 0);
        String problem = unpayable(st, a, method);
        if (problem != null) return api.err(r, 412, problem);
        JsonArray rows = new JsonArray();
        if (u.cart != null) for (Item it : u.cart.items) {
            if (inSelection(st, it.ean)) rows.add(row(u, it.ean, it.amount, it.allowReplace, it.notes));
        }
        if (rows.isEmpty()) return api.err(r, 412, "The shopping list is empty");
        if (u.reservation != null && s(u.reservation, "token").equals(r.p("reservation"))) u.reservation = null;
        int id = old == null ? st().nextId() : old.get("order_id").getAsInt();
        JsonObject order = o("order_id", id, "vendor_id", id, "created_at", nowIso(), "status", 0, "failed", false,
                "history", a(), "payment_method", method, "payment_status", 0, "captured_price", 0,
                "payment", o("info", o("card_number", "", "expiry_date", ""), "method", methodJson(st, method)),
                "name", str(a, "name"), "email", str(a, "email"), "phone", str(a, "phone"), "street_address", str(a, "street"),
                "zip", str(a, "zip"), "city", str(a, "city"), "country", "FI", "lat", st.get("lat"), "lon", st.get("lon"),
                "store_guid", Data.guid(s(st, "uuid")), "store", data().shopStore(st),
                "driver_message", r.p("driver_message", ""), "collector_message", r.p("collector_message", ""), "note", "",
                "bonus_card", yes(r.p("bonus_card")), "loyalty_customer_id", r.p("loyalty_customer_id", ""),
                "business_id", str(a, "business_id"), "company_customer", a.has("company_customer") && a.get("company_customer").getAsBoolean(),
                "company_name", str(a, "company_name"), "invoice_number", s(a, "invoice_number"),
                "entries", rows, "product_list", a(), "products", "", "messages", a(), "failures", a(), "state", "open");
        setSlot(order, sp, s(slot, "id"));
        history(order, method == 2 ? 0 : 1);
        dl.addProperty("_code", code == null ? null : s(discount(code), "code"));
        dl.addProperty("dts_unique_id", id);
        dl.addProperty("vendor_id", String.valueOf(id));
        reprice(order, dl);
        if (old != null) u.orders.set(u.orders.indexOf(old), order);
        else u.orders.add(0, order);
        JsonObject msg = o("delivery", pub(dl));
        if (method == 2) msg.addProperty("checkout_url", pay(u, order, r.p("redirect_url"), true));
        else u.cart.items.clear();
        return api.ok(r, msg);
    }

    /** order/finalize: the payment is taken only if a test marked the order paid; otherwise it stays unpaid (status 402). */
    private Object finalizePayment(Req r, User u) {
        JsonObject p = st().payments.get(r.p("session_id", ""));
        JsonObject order = p == null || !p.has("order_id") || p.get("user").getAsInt() != u.id ? null : order(u, p.get("order_id").getAsInt());
        if (order == null) return api.err(r, 404, "Unknown payment session");
        int id = order.get("order_id").getAsInt();
        if (!st().paid.contains(id)) {
            p.addProperty("status", "failed");
            return status(402, api.ok(r, o("order_id", id, "paid", false, "error", "Payment not completed")));
        }
        if (!"paid".equals(s(p, "status"))) {
            p.addProperty("status", "paid");
            order.addProperty("payment_status", 1);
            order.addProperty("captured_price", d(p, "amount"));
            if (order.get("status").getAsInt() == 0) history(order, 1);
            if (p.get("clears_cart").getAsBoolean() && u.cart != null) u.cart.items.clear();
            reprice(order, deliveryOf(u, order));
        }
        return api.ok(r, o("order_id", id, "paid", true));
    }

    private Object info(Req r, User u) {
        JsonObject order = order(u, r.i("order_id", -1));
        if (order == null) return api.err(r, 404, "Unknown order");
        order.addProperty("editable", editable(order));
        return api.ok(r, order);
    }

    /** Finds the order of a POST body, checks it can be changed; returns the order or the error reply. */
    private Object changeable(Req r, User u, String key) {
        JsonObject order = order(u, r.i("order_id", -1));
        if (order == null) return api.err(r, 404, "Unknown order");
        order.addProperty("editable", editable(order));
        if (!order.get("editable").getAsBoolean())
            return status(412, api.ok(r, o(key, false, "order", noted(order), "error", "The order can no longer be changed", "error_message", a())));
        if (r.p("crc") != null && !r.p("crc").equals(s(order, "crc")))
            return status(409, api.ok(r, o(key, false, "order", noted(order), "error", "The order has changed", "error_message", a())));
        return order;
    }

    private Object cancel(Req r, User u) {
        Object c = changeable(r, u, "cancelled");
        if (!(c instanceof JsonObject order) || !order.has("order_id")) return c;
        boolean refund = order.get("payment_status").getAsInt() == 1;
        history(order, 10);
        if (refund) order.addProperty("payment_status", 3);
        reprice(order, deliveryOf(u, order));
        return api.ok(r, o("cancelled", true, "order", noted(order), "payment_cancelled", refund));
    }

    /** order/update: products, slot (date + slot index) or messages; the server recomputes the order and asks for a new payment when the paid amount no longer covers it. */
    private Object update(Req r, User u) {
        Object c = changeable(r, u, "updated");
        if (!(c instanceof JsonObject order) || !order.has("order_id")) return c;
        JsonObject dl = deliveryOf(u, order);
        Spot sp = spot(s(dl, "_spot"));
        if (r.payload.has("product_list")) {
            JsonArray rows = new JsonArray(), missing = new JsonArray();
            JsonArray in = r.payload.getAsJsonArray("product_list");
            for (int i = in.size() - 1; i >= 0; i--) {      // the app sends the list reversed
                JsonObject p = in.get(i).getAsJsonObject();
                String ean = p.get("ean").getAsString();
                double amount = d(p, "amount");
                if (amount <= 0) continue;
                if (!data().products.containsKey(ean) || !inSelection(sp.store(), ean)) {
                    missing.add(o("ean", p.get("ean").getAsLong(), "age_limited", false, "frozen_product", false, "available", false));
                    continue;
                }
                List<String> notes = new ArrayList<>();
                if (p.has("notes") && p.get("notes").isJsonArray()) p.getAsJsonArray("notes").forEach(n -> notes.add(n.getAsString()));
                rows.add(row(u, ean, amount, !p.has("allow_replace") || p.get("allow_replace").getAsBoolean(), notes));
            }
            if (!missing.isEmpty())
                return status(10, api.ok(r, o("updated", false, "order", noted(order), "error", "Products not available", "error_message", missing)));
            if (rows.isEmpty()) return api.err(r, 400, "An order needs products; cancel it instead");
            order.add("entries", rows);
        }
        if (r.p("delivery_slot") != null) {
            String id = r.p("delivery_slot").contains("|") ? r.p("delivery_slot") : sp.key() + "|" + r.p("date") + "|" + r.p("delivery_slot");
            JsonObject slot = slot(sp, id, u, order.get("order_id").getAsInt());
            if (slot == null) return api.err(r, 404, "Unknown delivery slot");
            if (slot.get("is_full").getAsBoolean()) return api.err(r, 409, "The delivery slot is full");
            dl.addProperty("slot_id", id);
            setSlot(order, sp, id);
        }
        for (String k : new String[]{"collector_message", "driver_message"}) if (r.p(k) != null) order.addProperty(k, r.p(k));
        reprice(order, dl);
        JsonObject msg = o("updated", true, "order", order);
        if (order.get("payment_method").getAsInt() == 2) {
            boolean covered = d(order, "captured_price") >= d(order, "total_price");
            order.addProperty("payment_status", covered ? 1 : 0);
            if (!covered) msg.addProperty("checkout_url", pay(u, order, r.p("redirect_url"), false));
            reprice(order, dl);
        }
        msg.add("order", noted(order));
        return api.ok(r, msg);
    }

    /** {order_id, crc, payment_type, loyalty_customer_id, payment_params{redirect_url}}: online needs a new payment. */
    private Object changePayment(Req r, User u) {
        Object c = changeable(r, u, "updated");
        if (!(c instanceof JsonObject order) || !order.has("order_id")) return c;
        JsonObject dl = deliveryOf(u, order), st = spot(s(dl, "_spot")).store();
        int method = r.i("payment_type", -1);
        String problem = unpayable(st, dl.getAsJsonObject("delivery_address"), method);
        if (problem != null) return api.err(r, 412, problem);
        boolean paidOnline = order.get("payment_method").getAsInt() == 2 && order.get("payment_status").getAsInt() == 1;
        if (r.p("loyalty_customer_id") != null) order.addProperty("loyalty_customer_id", r.p("loyalty_customer_id"));
        JsonObject msg = o("delivery", pub(dl));
        if (method == 2 && paidOnline) return api.ok(r, msg);
        order.addProperty("payment_method", method);
        order.getAsJsonObject("payment").add("method", methodJson(st, method));
        order.addProperty("payment_status", 0);
        order.addProperty("captured_price", 0);
        reprice(order, dl);
        if (method == 2) msg.addProperty("checkout_url", pay(u, order, s(obj(r.payload, "payment_params"), "redirect_url"), false));
        return api.ok(r, msg);
    }

    // slot reservations

    private static boolean live(JsonObject h) {
        return h != null && h.get("expires").getAsLong() > System.currentTimeMillis();
    }

    private JsonObject reservationJson(User u) {
        JsonObject h = u.reservation;
        Spot sp = spot(s(h, "spot"));
        JsonObject st = sp.store();
        return o("reservation", o("delivery_slot", slotRef(sp, s(h, "slot")), "pickup_location", sp.home() ? null : pickup(sp),
                "store", o("id", st.get("ext_id").getAsInt(), "name", s(st, "name"), "location", s(st, "city"),
                        "store_guid", Data.guid(s(st, "uuid")), "delivery_store", !list(st, "delivery_areas").isEmpty(),
                        "collection_store", !list(st, "pickup_locations").isEmpty(), "active_for_ordering", true, "payment_methods", payments(st)),
                "delivery_date", s(h, "slot").split("\\|")[1], "token", s(h, "token"),
                "expiration_time", Instant.ofEpochMilli(h.get("expires").getAsLong()).atZone(ZONE).format(EXPIRY)));
    }

    private long minutes(String key) {
        return ordering().get(key).getAsLong() * 60000;
    }

    /** order/reserve_delivery_slot: holds a slot for the reservation time; a new hold replaces the user's old one. */
    private Object reserve(Req r, User u) {
        String id = r.p("delivery_slot", "");
        JsonObject slot = slot(spot(id.split("\\|")[0]), id, u, 0);
        if (slot == null) return api.err(r, 404, "Unknown delivery slot");
        if (slot.get("is_full").getAsBoolean()) return api.err(r, 409, "The delivery slot is full");
        long now = System.currentTimeMillis();
        u.reservation = o("token", State.token(), "slot", id, "spot", id.split("\\|")[0], "created", now, "expires", now + minutes("reservation_minutes"));
        return api.ok(r, reservationJson(u));
    }

    /** order/refresh_slot_reservation: a new expiry and token, refused once it would pass the longest hold. */
    private Object refreshReservation(Req r, User u) {
        if (!live(u.reservation) || !s(u.reservation, "token").equals(r.p("token"))) return api.err(r, 404, "Unknown or expired reservation");
        long expires = System.currentTimeMillis() + minutes("reservation_minutes");
        if (expires > u.reservation.get("created").getAsLong() + minutes("reservation_max_minutes"))
            return api.err(r, 403, "The reservation cannot be extended any more");
        u.reservation.addProperty("expires", expires);
        u.reservation.addProperty("token", State.token());
        return api.ok(r, reservationJson(u));
    }

    private Object cancelReservation(Req r, User u) {
        if (u.reservation == null || !s(u.reservation, "token").equals(r.p("token"))) return api.err(r, 404, "Unknown reservation");
        u.reservation = null;
        return api.ok(r, o());
    }

    // family group

    private static Set<User> group(User u) {
        if (u.group == null) {
            u.group = new LinkedHashSet<>();
            u.group.add(u);
        }
        return u.group;
    }

    private User user(int id) {
        return st().users.values().stream().filter(x -> x.id == id).findFirst().orElse(null);
    }

    private JsonObject invite(int id) {
        return st().invites.stream().filter(x -> x.get("id").getAsInt() == id).findFirst().orElse(null);
    }

    private Object invite(Req r, User u) {
        String email = r.p("email", "").trim(), name = r.p("name", "").trim();
        if (name.isEmpty() || !email.matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+")) return api.err(r, 400, "Name and a valid e-mail are required");
        if (group(u).stream().anyMatch(m -> m.username.equalsIgnoreCase(email))) return api.err(r, 409, "Already in the family");
        if (st().invites.stream().anyMatch(x -> s(x, "email").equalsIgnoreCase(email) && group(u).contains(user(x.get("from").getAsInt()))))
            return api.err(r, 409, "Already invited");
        st().invites.add(o("id", st().nextId(), "from", u.id, "email", email, "name", name));
        st().outbox.add(o("type", "email", "to", email, "from", u.username, "text", name(u) + " kutsui sinut jakamaan ostoslistan."));
        return api.ok(r, o("email", email));
    }

    /** user/invitations: the family ("group", pending invitations as "pending" members) and the invitations to the user. */
    private Object invitations(Req r, User u) {
        JsonObject family = o("pets", a(), "familyMembers", a(), "children", a());
        List<JsonObject> members = new ArrayList<>(), mine = new ArrayList<>();
        for (User m : group(u)) members.add(o("user", o("id", m.id, "fb_uid", null, "status", "active", "name", name(m)), "family", family));
        for (JsonObject x : st().invites) {
            User from = user(x.get("from").getAsInt());
            if (group(u).contains(from))
                members.add(o("user", o("id", x.get("id"), "fb_uid", null, "status", "pending", "name", s(x, "name")), "family", family));
            if (s(x, "email").equalsIgnoreCase(u.username) && from != null)
                mine.add(o("id", x.get("id"), "name", s(x, "name"), "inviter_name", name(from)));
        }
        JsonObject res = api.ok(r, o("group", members, "invitations", mine));
        res.addProperty("num_results", mine.size());
        return res;
    }

    /** {invitation:{id, action:"accept"|""}}: accepting joins the inviter's family and its shared shopping list. */
    private Object answerInvite(Req r, User u) {
        JsonObject in = obj(r.payload, "invitation");
        JsonObject x = in == null ? null : invite((int) num(s(in, "id")));
        if (x == null || !s(x, "email").equalsIgnoreCase(u.username)) return api.err(r, 404, "Unknown invitation");
        st().invites.remove(x);
        User from = user(x.get("from").getAsInt());
        if (from != null && "accept".equals(s(in, "action"))) {
            group(u).remove(u);
            u.group = group(from);
            u.group.add(u);
            if (from.cart == null) from.cart = new Cart();
            u.cart = from.cart;
        }
        return api.ok(r, o());
    }

    /** user/group_remove: a member (or the user) leaves the family with an empty list of their own, or a pending invitation is withdrawn. */
    private Object groupRemove(Req r, User u) {
        int id = r.i("id", -1);
        User m = group(u).stream().filter(x -> x.id == id).findFirst().orElse(null);
        JsonObject x = invite(id);
        if (m != null && group(u).size() > 1) {
            group(u).remove(m);
            m.group = null;
            m.cart = new Cart();
        } else if (x == null || !group(u).contains(user(x.get("from").getAsInt())) || !st().invites.remove(x)) {
            return api.err(r, 404, "No such family member or invitation");
        }
        return api.ok(r, o());
    }

    // sign-in

    /** auth/login {payload:{message:{access_token, appid, provider_id}}}: the S-ID account's user (made on first login), a new session. */
    private Object login(Req r) {
        JsonObject m = obj(r.payload, "message");
        State.Grant g = st().sidAccess.get(m == null ? r.p("access_token", "") : str(m, "access_token"));
        if (g == null || !g.valid()) return api.err(r, 403, "Invalid access token");
        String email = s(g.account, "email");
        User u = st().users.get(email.toLowerCase());
        if (u == null) {
            JsonObject p = data().newProfile();
            String full = s(g.account, "name");
            p.addProperty("name", full);
            p.addProperty("display_name", full);
            p.addProperty("first_name", full.split(" ")[0]);
            p.addProperty("last_name", full.contains(" ") ? full.substring(full.indexOf(' ') + 1) : "");
            if (g.account.has("store")) p.addProperty("selected_store_guid", s(g.account, "store"));
            if (g.account.has("loyalty_card"))
                p.add("loyalties", a(o("loyalty", o("retail_chain", "S-Etukortti", "card_id", s(g.account, "loyalty_card")))));
            u = st().newUser(email, null, p);
        }
        return api.ok(r, o("auth", o("session_key", st().newSession(u))));
    }

    private Object logout(Req r, User u) {
        st().sessions.remove(r.p("skey"));
        return api.ok(r, o());
    }

    // card wallet

    private String wallet(User u) {
        if (u.walletId == null) u.walletId = State.token();
        return u.walletId;
    }

    /** payment/edit_wallet {message:{success_url, cancel_url, failure_url, style_sheet_url}}: a wallet page session. */
    private Object editWallet(Req r, User u) {
        JsonObject m = obj(r.payload, "message");
        String sid = State.token();
        st().payments.put(sid, o("wallet", wallet(u), "user", u.id, "success_url", str(m, "success_url"),
                "cancel_url", str(m, "cancel_url"), "failure_url", str(m, "failure_url")));
        return api.ok(r, o("message", "ok", "id", wallet(u), "wallet_url", api.server.base + "pay/wallet?session=" + sid,
                "external_data", o("project_code", "stub", "hpp_version", "1")));
    }

    /**
     * Stand-in pages of the online payment service (/pay/): a payment page whose "pay" ends on the caller's redirect URL
     * with /paymentsuccess only for an order marked paid (else /paymentfailed), "cancel" with /paymentcanceled; and a
     * card wallet page listing the wallet's saved cards, where a card is added (a number passing the Luhn check; it is
     * stored, never charged) or removed, ending on the success URL (a refused number on the failure URL).
     */
    static final class Pay extends Api {
        Pay(StubServer server) {
            super(server, "/pay/");
            on("GET", "checkout", this::page);
            on("GET", "complete", r -> back(r, true));
            on("GET", "cancel", r -> back(r, false));
            on("GET", "wallet", this::walletPage);
            on("POST", "wallet/add", this::addCard);
            on("GET", "wallet/remove", this::removeCard);
            on("GET", "wallet/cancel", r -> walletBack(r, "cancel_url"));
        }

        private static String esc(String s) {
            return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
        }

        static Reply html(String title, String body) {
            return Reply.html("<!DOCTYPE html><html><head><meta charset=\"utf-8\"><meta name=\"viewport\" content=\"width=device-width\">"
                    + "<title>" + title + "</title></head><body><h1>" + title + "</h1>" + body + "</body></html>");
        }

        private JsonObject session(Req r, String kind) {
            JsonObject p = state().payments.get(r.p("session", ""));
            return p != null && p.has(kind) ? p : null;
        }

        private Object page(Req r) {
            JsonObject p = session(r, "order_id");
            if (p == null) return Reply.json(404, o("error", "Unknown payment session"));
            String sid = esc(r.p("session"));
            return html("Verkkomaksu", "<p>Tilaus " + p.get("order_id") + "</p><p>Veloitettava summa "
                    + String.format(java.util.Locale.ROOT, "%.2f", d(p, "amount")).replace('.', ',') + " €</p>"
                    + "<p><a id=\"pay\" href=\"complete?session=" + sid + "\">Maksa</a></p>"
                    + "<p><a id=\"cancel\" href=\"cancel?session=" + sid + "\">Peruuta maksu</a></p>");
        }

        private Object back(Req r, boolean pay) {
            JsonObject p = session(r, "order_id");
            if (p == null) return Reply.json(404, o("error", "Unknown payment session"));
            String to = s(p, "redirect") == null || s(p, "redirect").isEmpty() ? server.base + "web/payment" : s(p, "redirect");
            String result = !pay ? "/paymentcanceled" : state().paid.contains(p.get("order_id").getAsInt()) ? "/paymentsuccess" : "/paymentfailed";
            return Reply.redirect(to.replaceAll("/+$", "") + result + "?sessionId=" + r.p("session"));
        }

        private Object walletPage(Req r) {
            if (session(r, "wallet") == null) return Reply.json(404, o("error", "Unknown wallet session"));
            String sid = esc(r.p("session"));
            StringBuilder cards = new StringBuilder();
            for (JsonObject c : cards(r)) cards.append("<li>").append(s(c, "brand")).append(" **** ").append(s(c, "last4"))
                    .append(" <a href=\"wallet/remove?session=").append(sid).append("&amp;card=").append(s(c, "id")).append("\">Poista</a></li>");
            return html("Maksukortit", (cards.length() == 0 ? "<p id=\"cards\">Ei tallennettuja kortteja.</p>" : "<ul id=\"cards\">" + cards + "</ul>")
                    + "<form method=\"post\" action=\"wallet/add\"><input type=\"hidden\" name=\"session\" value=\"" + sid + "\">"
                    + "<p><label>Kortin numero <input name=\"card\" inputmode=\"numeric\"></label></p>"
                    + "<p><button type=\"submit\">Tallenna kortti</button></p></form>"
                    + "<p><a id=\"cancel\" href=\"wallet/cancel?session=" + sid + "\">Peruuta</a></p>");
        }

        private List<JsonObject> cards(Req r) {
            return state().cards.computeIfAbsent(s(session(r, "wallet"), "wallet"), w -> new ArrayList<>());
        }

        /** wallet/add (form field card): a card number of 12-19 digits passing the Luhn check is saved. */
        private Object addCard(Req r) {
            if (session(r, "wallet") == null) return Reply.json(404, o("error", "Unknown wallet session"));
            String n = r.p("card", "").replaceAll("[ -]", "");
            int sum = 0;
            for (int i = 0; i < n.length() && Character.isDigit(n.charAt(i)); i++) {
                int d = n.charAt(n.length() - 1 - i) - '0';
                sum += i % 2 == 0 ? d : d * 2 > 9 ? d * 2 - 9 : d * 2;
            }
            if (!n.matches("\\d{12,19}") || sum % 10 != 0) return walletBack(r, "failure_url");
            cards(r).add(o("id", state().nextId(), "brand", n.startsWith("4") ? "Visa" : n.startsWith("5") ? "Mastercard" : "Kortti",
                    "last4", n.substring(n.length() - 4)));
            return walletBack(r, "success_url");
        }

        private Object removeCard(Req r) {
            if (session(r, "wallet") == null) return Reply.json(404, o("error", "Unknown wallet session"));
            return cards(r).removeIf(c -> s(c, "id").equals(r.p("card"))) ? walletBack(r, "success_url") : walletBack(r, "failure_url");
        }

        private Object walletBack(Req r, String key) {
            JsonObject p = session(r, "wallet");
            if (p == null) return Reply.json(404, o("error", "Unknown wallet session"));
            return Reply.redirect(s(p, key));
        }
    }
}
