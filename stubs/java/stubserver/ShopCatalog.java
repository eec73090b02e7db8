package stubserver;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.text.Collator;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.function.Predicate;
import java.util.function.ToIntFunction;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;
import java.util.zip.CRC32;

import stubserver.Api.Req;
import stubserver.State.User;

import static stubserver.Api.a;
import static stubserver.Api.d;
import static stubserver.Api.list;
import static stubserver.Api.o;
import static stubserver.Api.s;

/**
 * The shop API's catalogue calls (/api/): product search with facets, favourite products, recipes and stores,
 * suggestions, alternatives, neighbours, variants, brands, custom entry sets, recipes, store details, payment-method
 * fees and the smart cart, computed from the data file and from what the users did (carts, orders, favourites).
 */
final class ShopCatalog {
    private static final int PAGE = 20, RECIPE_PAGE = 10;
    private static final Collator FI = Collator.getInstance(new Locale("fi", "FI"));
    /** A recipe ingredient text: amount, optional unit, name ("400 g lohifileetä", "2 omenaa"). */
    private static final Pattern AMOUNT = Pattern.compile("([\\d.,]+)\\s+(?:(g|kg|l|dl|cl|ml|rkl|tl|kpl)\\s+)?(.+)");
    private final ShopApi api;

    private ShopCatalog(ShopApi api) {
        this.api = api;
    }

    static void register(ShopApi api) {
        ShopCatalog c = new ShopCatalog(api);
        api.my("POST", "entry/search2", c::search);
        api.my("GET", "entry/favourites", (r, u) -> c.entryList(r, c.entries(c.products(u.favourites), u)));
        api.my("GET", "entry/add_favourite", (r, u) -> c.favourite(r, "add_favourite", r.p("ean"), c.product(r) != null, u.favourites));
        api.my("GET", "entry/remove_favourite", (r, u) -> c.favourite(r, "remove_favourite", r.p("ean"), c.product(r) != null, u.favourites));
        api.my("GET", "entry/alternatives", c::alternatives);
        api.my("GET", "entry/suggestions", c::suggestions);
        api.my("GET", "entry/neighbours", c::neighbours);
        api.my("GET", "entry/variants", c::variants);
        api.my("GET", "assortment/brands", c::brands);
        api.my("GET", "custom_entry_set/entries", c::customEntrySet);
        api.my("GET", "recipe/search_filters", c::recipeFilters);
        api.my("GET", "recipe", c::recipes);
        api.my("GET", "recipe/suggestions", c::recipeSuggestions);
        api.my("GET", "recipe/with_items", c::recipesWithItems);
        api.my("GET", "recipe/add_favourite", (r, u) -> c.favourite(r, "add_favourite", r.p("guid"), c.recipe(r.p("guid")) != null, u.favouriteRecipes));
        api.my("GET", "recipe/remove_favourite", (r, u) -> c.favourite(r, "remove_favourite", r.p("guid"), c.recipe(r.p("guid")) != null, u.favouriteRecipes));
        api.my("GET", "recipe/ingredients", c::recipeIngredients);
        api.my("GET", "store", (r, u) -> c.store(r, u, null));
        api.my("GET", "store/add_favourite", (r, u) -> c.store(r, u, true));
        api.my("GET", "store/remove_favourite", (r, u) -> c.store(r, u, false));
        api.my("GET", "store/payment_method_fees", c::paymentMethodFees);
        api.my("GET", "user/smart_cart", c::smartCart);
    }

    private Data data() {
        return api.data();
    }

    // products

    /** POST entry/search2: {message:{match_phrase, filters, aggregations, sort, offset, limit, store_guid}} as SearchQueryFactory builds it. */
    private Object search(Req r, User u) {
        JsonObject m = r.payload.has("message") ? r.payload.getAsJsonObject("message") : r.payload;
        String phrase = m.has("match_phrase") ? s(m.getAsJsonObject("match_phrase"), "phrase").toLowerCase().trim() : "";
        Predicate<JsonObject> text = p -> Arrays.stream(phrase.split("\\s+")).allMatch(w -> haystack(p).contains(w)), cat = p -> true, brand = p -> true;
        for (JsonObject f : list(m, "filters")) {
            if (f.has("category_ids")) {
                Set<JsonObject> in = new HashSet<>();
                f.getAsJsonArray("category_ids").forEach(id -> in.addAll(data().productsIn(id.getAsInt())));
                cat = in::contains;
            }
            // field_values on brand_name.raw (filter menu), or brand_field (BrandDetailActivity, field "name.raw")
            JsonObject fv = f.has("field_values") ? f.getAsJsonObject("field_values") : f.getAsJsonObject("brand_field");
            if (fv != null && (f.has("brand_field") || "brand_name.raw".equals(s(fv, "field")))) {
                Set<String> names = new HashSet<>();
                fv.getAsJsonArray("values").forEach(v -> names.add(v.getAsString()));
                brand = p -> names.contains(s(p, "brand"));
            }
        }
        JsonObject aggs = new JsonObject();
        for (JsonObject ag : list(m, "aggregations")) {
            if (ag.has("field_values")) {
                JsonObject fv = ag.getAsJsonObject("field_values");
                aggs.add(s(fv, "name"), Api.j(brandCounts(filter(text.and(cat)), fv.has("size") ? fv.get("size").getAsInt() : 0)));
            } else if (ag.has("categories")) {
                aggs.add(s(ag.getAsJsonObject("categories"), "name"), Api.j(categoryCounts(filter(text.and(brand)))));
            }
        }
        JsonObject st = data().store(s(m, "store_guid"));
        List<JsonObject> hits = filter(text.and(cat).and(brand)).stream().map(p -> data().entry(p, u.favourites, st)).collect(Collectors.toList());
        hits.sort(Comparator.comparingInt(e -> s(e, "name").toLowerCase().contains(phrase) ? 0 : 1));
        if (m.has("sort") && m.getAsJsonObject("sort").size() > 0) {
            JsonObject how = m.getAsJsonObject("sort").entrySet().iterator().next().getValue().getAsJsonObject();
            Comparator<JsonObject> by = "comp_price".equals(s(how, "field"))
                    ? Comparator.comparingDouble(e -> d(e, "comp_price")) : Comparator.comparing(e -> s(e, "name"), FI);
            hits.sort("desc".equals(s(how, "direction")) ? by.reversed() : by);
        }
        int offset = m.has("offset") ? m.get("offset").getAsInt() : 0, limit = m.has("limit") ? m.get("limit").getAsInt() : PAGE;
        return api.ok(r, o("num_total", hits.size(), "products", hits.stream().skip(offset).limit(limit).collect(Collectors.toList()),
                "aggregations", aggs));
    }

    private String haystack(JsonObject p) {
        return (s(p, "name") + " " + s(p, "brand") + " " + s(data().categories.get(cat(p)), "name")).toLowerCase();
    }

    private List<JsonObject> filter(Predicate<JsonObject> test) {
        return data().products.values().stream().filter(test).collect(Collectors.toList());
    }

    private static List<JsonObject> brandCounts(List<JsonObject> products, int size) {
        Map<String, Integer> n = new TreeMap<>(FI);
        products.forEach(p -> n.merge(s(p, "brand"), 1, Integer::sum));
        return n.entrySet().stream().sorted(Map.Entry.<String, Integer>comparingByValue().reversed()).limit(size > 0 ? size : Long.MAX_VALUE)
                .map(e -> o("value", e.getKey(), "count", e.getValue())).collect(Collectors.toList());
    }

    private List<JsonObject> categoryCounts(List<JsonObject> products) {
        Map<Integer, Integer> n = new LinkedHashMap<>();
        products.forEach(p -> n.merge(cat(p), 1, Integer::sum));
        return n.entrySet().stream().sorted(Map.Entry.<Integer, Integer>comparingByValue().reversed())
                .map(e -> o("id", e.getKey(), "name", s(data().categories.get(e.getKey()), "name"), "count", e.getValue()))
                .collect(Collectors.toList());
    }

    /** The message of a SuggestionResponse / AlternativesResponse, paging fields beside it. */
    private JsonObject entryList(Req r, List<JsonObject> entries) {
        return paging(api.ok(r, o("entry_list", entries)), entries.size(), 1, 0);
    }

    private static JsonObject paging(JsonObject res, int results, int pages, int page) {
        res.addProperty("num_results", results);
        res.addProperty("num_pages", pages);
        res.addProperty("page", page);
        return res;
    }

    private JsonObject product(Req r) {
        return r.p("ean") == null ? null : data().products.get(r.p("ean"));
    }

    private List<JsonObject> products(Collection<String> eans) {
        return eans.stream().map(data().products::get).filter(p -> p != null).collect(Collectors.toList());
    }

    private List<JsonObject> entries(List<JsonObject> products, User u) {
        return products.stream().map(p -> data().entry(p, u.favourites)).collect(Collectors.toList());
    }

    private static String ean(JsonObject p) {
        return s(p, "ean");
    }

    private static int cat(JsonObject p) {
        return p.get("category").getAsInt();
    }

    private int parent(JsonObject p) {
        return data().categories.get(cat(p)).get("parent_id").getAsInt();
    }

    private Object favourite(Req r, String action, String id, boolean known, Set<String> favourites) {
        if (!known) return api.err(r, 404, "Not found");
        if (action.startsWith("add")) favourites.add(id);
        else favourites.remove(id);
        return api.ok(r, o(action, id));
    }

    /** Other products of the same category, closest comparison price first; orderable where the user's store sells them. */
    private Object alternatives(Req r, User u) {
        JsonObject p = product(r);
        if (p == null) return api.err(r, 404, "Product not found");
        double comp = d(data().entry(p, u.favourites), "comp_price");
        List<JsonObject> alts = entries(filter(q -> cat(q) == cat(p) && q != p), u);
        JsonObject st = data().store(s(u.profile, "selected_store_guid"));
        for (JsonObject e : alts) {
            boolean sold = st == null || ShopOrders.inSelection(st, s(e, "ean"));
            e.addProperty("orderable", sold);
            e.addProperty("in_selection", sold);
        }
        alts.sort(Comparator.comparingDouble(e -> Math.abs(d(e, "comp_price") - comp)));
        return entryList(r, alts);
    }

    /** Products bought together with this one (all orders, carts and recipes), then others of its main category. */
    private Object neighbours(Req r, User u) {
        JsonObject p = product(r);
        if (p == null) return api.err(r, 404, "Product not found");
        Map<String, Integer> together = new HashMap<>();
        for (Set<String> basket : baskets()) {
            if (basket.contains(ean(p))) basket.forEach(e -> together.merge(e, 1, Integer::sum));
        }
        return entryList(r, entries(ranked(q -> q == p ? 0 : 2 * together.getOrDefault(ean(q), 0)
                + (parent(q) == parent(p) && cat(q) != cat(p) ? 1 : 0), 1, 10), u));
    }

    private List<Set<String>> baskets() {
        List<Set<String>> out = new ArrayList<>();
        for (User x : api.state().users.values()) {
            x.orders.forEach(order -> out.add(list(order, "product_list").stream().map(ShopCatalog::ean).collect(Collectors.toSet())));
            out.add(inCart(x));
        }
        list(data().root, "recipes").forEach(rc -> out.add(ingredientEans(rc)));
        return out;
    }

    /**
     * The product's variant group ("variant": {group, color, size} in the data): the colours in data order, each with
     * its sizes, and the group's products as the top product's entries.
     */
    private Object variants(Req r, User u) {
        JsonObject p = product(r);
        if (p == null) return api.err(r, 404, "Product not found");
        String group = p.has("variant") ? s(p.getAsJsonObject("variant"), "group") : null;
        List<JsonObject> members = group == null ? List.of(p) : filter(q -> q.has("variant") && group.equals(s(q.getAsJsonObject("variant"), "group")));
        Map<String, List<JsonObject>> colours = new LinkedHashMap<>();
        members.stream().filter(q -> q.has("variant")).forEach(q -> colours.computeIfAbsent(s(q.getAsJsonObject("variant"), "color"), c -> new ArrayList<>()).add(q));
        List<JsonObject> digest = new ArrayList<>();
        colours.forEach((colour, qs) -> digest.add(o("color", colour, "image", o("id", digest.size() + 1,
                "url", api.server.base + "img/images/320x480/" + s(qs.get(0), "image") + ".png", "type", "image", "ean", ean(qs.get(0)),
                "guid", s(qs.get(0), "image")), "variants", qs.stream().map(q -> o("ean", ean(q), "size", s(q.getAsJsonObject("variant"), "size")))
                .collect(Collectors.toList()))));
        JsonObject top = members.get(0);
        return api.ok(r, o("top_product", o("id", data().entry(top, u.favourites).get("id"), "ext_id", group == null ? ean(p) : group,
                "name", s(top, "name"), "long_name", s(top, "brand") + " " + s(top, "name"), "marketing_text", s(top, "description"),
                "product_attributes", a(), "variant_attribute_digest", digest, "entries", entries(members, u))));
    }

    /** Products the user may like: bought before, favourites and their categories first; never those in the cart. */
    private Object suggestions(Req r, User u) {
        Map<String, Integer> mine = bought(u);
        Set<String> cart = inCart(u), known = new HashSet<>(mine.keySet());
        known.addAll(cart);
        known.addAll(u.favourites);
        Set<Integer> cats = products(known).stream().map(ShopCatalog::cat).collect(Collectors.toSet());
        return entryList(r, entries(ranked(p -> cart.contains(ean(p)) ? -1 : 3 * mine.getOrDefault(ean(p), 0)
                + (u.favourites.contains(ean(p)) ? 2 : 0) + (cats.contains(cat(p)) ? 1 : 0), 0, PAGE), u));
    }

    /** How many orders of the user (of all users when u is null) held each product. */
    private Map<String, Integer> bought(User u) {
        Map<String, Integer> n = new HashMap<>();
        for (User x : u == null ? api.state().users.values() : List.of(u)) {
            x.orders.forEach(order -> list(order, "entries").stream().map(row -> ean(row.getAsJsonObject("entry"))).distinct()
                    .forEach(e -> n.merge(e, 1, Integer::sum)));
        }
        return n;
    }

    private static Set<String> inCart(User u) {
        return u.cart == null ? new HashSet<>() : u.cart.items.stream().map(it -> it.ean).collect(Collectors.toSet());
    }

    /** Products scoring at least min, best first, ties by how many orders held them, then in data order. */
    private List<JsonObject> ranked(ToIntFunction<JsonObject> score, int min, int max) {
        Map<String, Integer> popular = bought(null);
        return data().products.values().stream().filter(p -> score.applyAsInt(p) >= min)
                .sorted(Comparator.comparingInt(score).reversed().thenComparingInt(p -> -popular.getOrDefault(ean(p), 0)))
                .limit(max).collect(Collectors.toList());
    }

    /** GET user/smart_cart: frequently bought, bought but not in the cart, new ones of the same categories, popular ones. */
    private Object smartCart(Req r, User u) {
        Map<String, Integer> mine = bought(u);
        Set<String> cart = inCart(u), known = new HashSet<>(mine.keySet());
        known.addAll(cart);
        Set<Integer> cats = products(known).stream().map(ShopCatalog::cat).collect(Collectors.toSet());
        ToIntFunction<JsonObject> times = p -> mine.getOrDefault(ean(p), 0);
        return api.ok(r, o("smart_cart", o(
                "cart", o("products", entries(ranked(times, 1, PAGE), u)),
                "you-may-need", o("products", entries(ranked(p -> cart.contains(ean(p)) ? 0 : times.applyAsInt(p), 1, PAGE), u)),
                "try", o("products", entries(ranked(p -> known.contains(ean(p)) || !cats.contains(cat(p)) ? 0 : 1, 1, 10), u)),
                "generic", o("products", entries(ranked(p -> known.contains(ean(p)) ? 0 : 1, 1, 10), u)))));
    }

    private Object brands(Req r, User u) {
        Map<String, Integer> n = new TreeMap<>(FI);
        data().products.values().forEach(p -> n.merge(s(p, "brand"), 1, Integer::sum));
        List<JsonObject> out = new ArrayList<>();
        n.forEach((name, count) -> out.add(o("parentId", 0, "name", name, "count", count, "id", out.size() + 1)));
        return api.ok(r, o("brands", out));
    }

    /** GET custom_entry_set/entries?custom_entry_set_static_id&page_size&page (pages from 0). */
    private Object customEntrySet(Req r, User u) {
        JsonObject set = list(data().root, "custom_entry_sets").stream()
                .filter(x -> s(x, "static_id").equals(r.p("custom_entry_set_static_id"))).findFirst().orElse(null);
        if (set == null) return api.err(r, 404, "Unknown entry set");
        List<String> eans = new ArrayList<>();
        set.getAsJsonArray("eans").forEach(e -> eans.add(e.getAsString()));
        List<JsonObject> all = entries(products(eans), u);
        int size = Math.max(1, r.i("page_size", PAGE)), page = Math.max(0, r.i("page", 0));
        List<JsonObject> shown = all.stream().skip((long) page * size).limit(size).collect(Collectors.toList());
        return api.ok(r, o("page", page, "num_results", shown.size(), "tot_results", all.size(),
                "num_pages", Math.max(1, (all.size() + size - 1) / size), "entries", shown));
    }

    // recipes

    private JsonObject recipe(String guid) {
        return list(data().root, "recipes").stream().filter(rc -> s(rc, "guid").equals(guid)).findFirst().orElse(null);
    }

    private static Set<String> ingredientEans(JsonObject rc) {
        return list(rc, "ingredients").stream().map(ShopCatalog::ean).filter(e -> e != null).collect(Collectors.toSet());
    }

    /** Recipe filter tags as {group, tag}; a tag's id is its place in this list, from 1. */
    private List<String[]> tags() {
        List<String[]> out = new ArrayList<>();
        list(data().root, "recipe_filter_groups").forEach(g -> g.getAsJsonArray("tags").forEach(t -> out.add(new String[]{s(g, "name"), t.getAsString()})));
        return out;
    }

    /** A recipe as the app's Recipe model. */
    private JsonObject recipe(JsonObject rc, User u) {
        String guid = s(rc, "guid");
        List<JsonObject> ingredients = new ArrayList<>(), steps = new ArrayList<>(), tags = new ArrayList<>();
        for (JsonObject in : list(rc, "ingredients")) {
            Matcher m = AMOUNT.matcher(s(in, "text"));
            boolean amount = m.matches();
            ingredients.add(o("name", amount ? m.group(3) : s(in, "text"), "amount", amount ? Double.parseDouble(m.group(1).replace(',', '.')) : 0,
                    "amount_type", amount && m.group(2) != null ? m.group(2) : "", "group_order", 0, "order", ingredients.size(),
                    "ean", ean(in) == null ? null : Long.valueOf(ean(in))));
        }
        rc.getAsJsonArray("instructions").forEach(t -> steps.add(o("step", steps.size(), "instructions", t.getAsString(), "part_order", 0)));
        List<String[]> all = tags();
        for (int i = 0; i < all.size(); i++) {
            for (JsonElement t : rc.getAsJsonArray("tags")) {
                if (t.getAsString().equals(all.get(i)[1])) tags.add(o("id", i + 1, "name", all.get(i)[1], "kind", all.get(i)[0], "kind_fi", all.get(i)[0]));
            }
        }
        boolean inList = u.cart != null && u.cart.items.stream().anyMatch(it -> guid.equals(it.recipeGuid));
        return o("guid", guid, "name", s(rc, "name"), "yield", rc.get("portions"), "cooking_time", rc.get("minutes"), "images", 1,
                "description", s(rc, "description"), "copyright", "", "visible", true, "language", "fi", "removed", false,
                "favourite", u.favouriteRecipes.contains(guid), "feed_items", a(), "recipe_ingredients", ingredients,
                "ingredient_groups", a(o("order", 0)), "recipe_instructions", steps, "recipe_parts", a(o("order", 0)),
                "recipetags", tags, "user_preferences", new JsonObject(), "in_shopping_list", inList);
    }

    private JsonObject recipePage(Req r, User u, List<JsonObject> all) {
        int page = Math.max(0, r.i("page", 0));
        List<JsonObject> shown = all.stream().skip((long) page * RECIPE_PAGE).limit(RECIPE_PAGE).map(rc -> recipe(rc, u)).collect(Collectors.toList());
        return paging(api.ok(r, o("recipe_list", shown)), all.size(), Math.max(1, (all.size() + RECIPE_PAGE - 1) / RECIPE_PAGE), page);
    }

    private Object recipeFilters(Req r, User u) {
        List<String[]> all = tags();
        Map<String, List<JsonObject>> groups = new LinkedHashMap<>();
        for (int i = 0; i < all.size(); i++) {
            groups.computeIfAbsent(all.get(i)[0], g -> new ArrayList<>()).add(o("id", i + 1, "name", all.get(i)[1], "image", ""));
        }
        List<JsonObject> out = new ArrayList<>();
        groups.forEach((name, filters) -> out.add(o("name", name, "filters", filters)));
        CRC32 crc = new CRC32();
        crc.update(Api.j(out).toString().getBytes());
        return api.ok(r, o("search_filters", o("crc", crc.getValue(), "groups", out)));
    }

    /** GET recipe?guid (one recipe) or ?filters=id,id,&name&page: every filtered group must match one of its chosen tags. */
    private Object recipes(Req r, User u) {
        if (r.p("guid") != null) {
            JsonObject rc = recipe(r.p("guid"));
            return rc == null ? api.err(r, 404, "Recipe not found") : paging(api.ok(r, o("recipe_list", List.of(recipe(rc, u)))), 1, 1, 0);
        }
        List<String[]> all = tags();
        Map<String, Set<String>> wanted = new HashMap<>();
        for (String id : r.p("filters", "").split(",")) {
            int i = id.trim().matches("\\d+") ? Integer.parseInt(id.trim()) : 0;
            if (i >= 1 && i <= all.size()) wanted.computeIfAbsent(all.get(i - 1)[0], g -> new HashSet<>()).add(all.get(i - 1)[1]);
        }
        String name = r.p("name", "").toLowerCase();
        return recipePage(r, u, list(data().root, "recipes").stream().filter(rc -> {
            Set<String> has = new HashSet<>();
            rc.getAsJsonArray("tags").forEach(t -> has.add(t.getAsString()));
            String text = (s(rc, "name") + " " + has + " " + list(rc, "ingredients").stream().map(in -> s(in, "text")).collect(Collectors.joining(" "))).toLowerCase();
            return text.contains(name) && wanted.values().stream().allMatch(w -> w.stream().anyMatch(has::contains));
        }).collect(Collectors.toList()));
    }

    /** Favourite recipes first, then those using most of the products the user buys, has in the cart or likes. */
    private Object recipeSuggestions(Req r, User u) {
        Set<String> known = new HashSet<>(bought(u).keySet());
        known.addAll(inCart(u));
        known.addAll(u.favourites);
        ToIntFunction<JsonObject> score = rc -> (u.favouriteRecipes.contains(s(rc, "guid")) ? 100 : 0)
                + (int) ingredientEans(rc).stream().filter(known::contains).count();
        return recipePage(r, u, list(data().root, "recipes").stream().sorted(Comparator.comparingInt(score).reversed()).collect(Collectors.toList()));
    }

    /** GET recipe/with_items?item_list=ean,ean: recipes using those products, most matches first. */
    private Object recipesWithItems(Req r, User u) {
        Set<String> items = new HashSet<>(Arrays.asList(r.p("item_list", "").split(",")));
        ToIntFunction<JsonObject> score = rc -> (int) ingredientEans(rc).stream().filter(items::contains).count();
        List<JsonObject> found = list(data().root, "recipes").stream().filter(rc -> score.applyAsInt(rc) > 0)
                .sorted(Comparator.comparingInt(score).reversed()).map(rc -> recipe(rc, u)).collect(Collectors.toList());
        return paging(api.ok(r, o("recipes", found)), found.size(), 1, 0);
    }

    private Object recipeIngredients(Req r, User u) {
        JsonObject rc = recipe(r.p("guid"));
        if (rc == null) return api.err(r, 404, "Recipe not found");
        List<JsonObject> found = entries(products(list(rc, "ingredients").stream().map(ShopCatalog::ean).filter(e -> e != null)
                .collect(Collectors.toList())), u);
        JsonObject res = api.ok(r, o("recipe_ingredients", found));
        res.addProperty("num_items", found.size());
        return res;
    }

    // stores

    /** GET store?guid, or store/add_favourite|remove_favourite?guid (favourite true/false): a SelectedStoreResponse. */
    private Object store(Req r, User u, Boolean favourite) {
        JsonObject st = data().store(r.p("guid"));
        if (st == null) return api.err(r, 404, "Store not found");
        String guid = Data.guid(s(st, "uuid"));
        if (Boolean.TRUE.equals(favourite)) u.favouriteStores.add(guid);
        if (Boolean.FALSE.equals(favourite)) u.favouriteStores.remove(guid);
        JsonObject store = data().shopStore(st);
        List<JsonObject> times = data().openingTimes(st, LocalDate.now(), 7).stream()
                .map(t -> o("day", s(t, "date"), "open", s(t, "open"), "close", s(t, "close"))).collect(Collectors.toList());
        for (Map.Entry<String, JsonElement> e : o("phone", s(st, "phone"), "store_url", api.server.base + "web/stores/" + s(st, "ext_id"),
                "country", "FI", "time_zone", "Europe/Helsinki", "cooperative_group_id", store.getAsJsonObject("cooperative_group").get("id"),
                "opening_times", times, "ratings", a(), "images", a(), "feedback", a(), "transitioned", st.has("transition_config"),
                "transition_config", st.get("transition_config")).entrySet()) {
            store.add(e.getKey(), e.getValue());
        }
        return api.ok(r, o("store", store));
    }

    /** Cash-on-delivery fee of a store ("cod_fee" in the data; none when absent). */
    private Object paymentMethodFees(Req r, User u) {
        JsonObject st = data().store(r.p("store_guid"));
        if (st == null) return api.err(r, 404, "Store not found");
        return api.ok(r, o("has_cod_fee", st.has("cod_fee"), "cod_fee", d(st, "cod_fee")));
    }
}
