/*
 * Robolectric tests for browsing the catalogue: the launcher's navigation drawer and its category
 * level, product lists opened from categories, chips, campaign links and front page collections,
 * the filter menu, paging, brands and the cart badge. The static helpers build the launcher and
 * wait until its drawer and categories are stored. They also tap drawer rows by title, follow the
 * intent each tap starts into a new activity and read rows back as text. Most checks follow one
 * pattern: act on a view, take the next started intent with next, build its activity with open or
 * list, and wait until the adapter holds the expected number of rows. One test places an order
 * through direct HTTP calls to the shop API so that the drawer and the front page banner can show
 * it.
 */
package foodie.catalogue;

import static foodie.testing.AppTestRule.item;
import static foodie.testing.AppTestRule.layout;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.chip.ChipGroup;
import com.lordalio.Foodie.R;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.robolectric.android.controller.ActivityController;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.time.DayOfWeek;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import foodie.about.AboutActivity;
import foodie.apiresponses.category.Children;
import foodie.brands.BrandDetailActivityKt;
import foodie.brands.BrandsListActivity;
import foodie.home.HomeActivity;
import foodie.login.LoginActivity;
import foodie.login.SnaviActivity;
import foodie.orderdetails.OrderDetailsActivity;
import foodie.products.ProductListActivity;
import foodie.recipes.RecipeListActivity;
import foodie.stores.StoresListActivity;
import foodie.testing.AppTestRule;
import foodie.util.ActionUtil;
import foodie.util.SharedPrefsUtil;
import foodie.views.CollectionView;

/** Drawer, categories, product lists, brands; the static helpers are shared with ProductTest. */
@RunWith(RobolectricTestRunner.class)
public class CatalogueTest {
    /**
     * Each test gets its own app environment from the rule, and helpers such as
     * AppTestRule.sidCode and item depend on it.
     */
    @Rule
    public AppTestRule app = new AppTestRule();

    // helpers

    /** The launcher, once the session, the store and the drawer's category level are in place. */
    static HomeActivity home() {
        return launcher().get();
    }

    /**
     * Returns the controller rather than the activity, so a test can drive lifecycle steps such as
     * pause, stop, start and resume.
     */
    static ActivityController<HomeActivity> launcher() {
        ActivityController<HomeActivity> c = Robolectric.buildActivity(HomeActivity.class).setup();
        // after a sign-in the store theme changed, and the launcher restarts itself once
        if (c.get().isFinishing()) c = Robolectric.buildActivity(HomeActivity.class, next(c.get())).setup();
        HomeActivity home = c.get();
        // Waits for both the drawer adapter and the categories stored under the key "category",
        // because the drawer tests read the category level right away.
        AppTestRule.waitUntil("the drawer and its categories", () -> ((ListView) home.findViewById(R.id.left_drawer)).getAdapter() != null
                && !new SharedPrefsUtil(home).getCategories("category").isEmpty());
        return c;
    }

    /** The launcher with its front page product collection shown and the new cart stored. */
    static HomeActivity frontPage() {
        HomeActivity home = home();
        // collection returns null until a CollectionView is inside the front page content, and
        // getCartResponse returns null until a cart response has been stored.
        AppTestRule.waitUntil("the front page collection and the cart", () -> collection(home.findViewById(R.id.frontPageContent)) != null
                && new SharedPrefsUtil(home).getCartResponse() != null);
        return home;
    }

    /** Signs in through the launcher (S-ID login page, then the app's own sign-in). */
    static void signIn() throws IOException {
        HomeActivity first = home();
        // The sign-in is done when an access token is stored and the launcher is finishing to
        // restart itself, so later calls to home() build a new launcher.
        first.onLoginSuccess(AppTestRule.sidCode());
        AppTestRule.waitUntil("the sign-in", () -> new SharedPrefsUtil(first).getAccessToken() != null && first.isFinishing());
    }

    /**
     * Reads the drawer rows as titles by casting each adapter item to Children, so it reflects
     * whichever level, main menu or categories, the drawer shows at the moment.
     */
    static List<String> drawer(Activity a) {
        ListView lv = a.findViewById(R.id.left_drawer);
        List<String> out = new ArrayList<>();
        for (int i = 0; i < lv.getAdapter().getCount(); i++) out.add(((Children) lv.getAdapter().getItem(i)).getName());
        return out;
    }

    /** Taps the drawer row with this title. */
    static void pick(Activity a, String title) {
        ListView lv = a.findViewById(R.id.left_drawer);
        // The row is looked up by title so tests do not depend on positions; a missing title fails
        // the assertion instead of clicking row -1.
        int pos = drawer(a).indexOf(title);
        assertTrue("no drawer row " + title, pos >= 0);
        // performItemClick needs a row view, so one is built from the adapter at that position;
        // the position is also passed as the id.
        lv.performItemClick(lv.getAdapter().getView(pos, null, lv), pos, pos);
        // The condition always holds, so this wait returns at its first check.
        AppTestRule.waitUntil("the drawer tap", () -> true);
    }

    static Intent next(Activity a) {
        // Each call removes the next intent from the shadow's queue, so calling it twice after one
        // tap makes the second call fail the null assertion.
        Intent i = shadowOf(a).getNextStartedActivity();
        assertNotNull("nothing was started", i);
        return i;
    }

    static <T extends Activity> T open(Class<T> cls, Intent i) {
        // setup() runs the activity through create, start and resume and makes it visible, so the
        // returned activity is on screen.
        return Robolectric.buildActivity(cls, i).setup().get();
    }

    /** Opens the product list the intent asks for and waits until it shows n products. */
    static ProductListActivity list(Intent i, int n) {
        ProductListActivity list = open(ProductListActivity.class, i);
        RecyclerView rv = list.findViewById(R.id.recView);
        // The adapter is checked for null first because the list attaches it asynchronously.
        AppTestRule.waitUntil(n + " products", () -> rv.getAdapter() != null && rv.getAdapter().getItemCount() == n);
        return list;
    }

    /** The product list of a category, opened as the drawer and the category chips do it. */
    static ProductListActivity category(Activity from, String id, String name, int n) {
        // loadProductList starts an intent from the given activity; next(from) takes that intent
        // and list opens it.
        new ActionUtil(from).loadProductList(id, name, null);
        return list(next(from), n);
    }

    /** All texts a view shows, joined by " | ". */
    static String text(View v) {
        StringBuilder out = new StringBuilder();
        // Empty texts are skipped, and each non-empty text is followed by " | ", including the
        // last, so a row whose only text is Mehula gives "Mehula | ".
        if (v instanceof TextView && ((TextView) v).getText().length() > 0) out.append(((TextView) v).getText()).append(" | ");
        // Children are visited depth first in child order, so the texts come out in layout order.
        if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) out.append(text(((ViewGroup) v).getChildAt(i)));
        return out.toString();
    }

    static List<String> names(RecyclerView rv) {
        List<String> out = new ArrayList<>();
        for (int i = 0; i < rv.getAdapter().getItemCount(); i++) {
            // Each row must have a product_title view that is a TextView, or the cast throws.
            out.add(((TextView) item(rv, i).findViewById(R.id.product_title)).getText().toString());
        }
        return out;
    }

    static List<String> names(Activity a) {
        return names((RecyclerView) a.findViewById(R.id.recView));
    }

    /** Position of the row whose texts contain this one. */
    static int find(RecyclerView rv, String what) {
        // Matching is by substring of the joined row text, so the first row containing the word is
        // taken even when other rows contain it too.
        for (int i = 0; i < rv.getAdapter().getItemCount(); i++) if (text(item(rv, i)).contains(what)) return i;
        throw new AssertionError("no row " + what);
    }

    static List<RecyclerView> lists(View v, List<RecyclerView> out) {
        // Collects every RecyclerView in the tree depth first, nested ones included, into out and
        // returns that same list, so callers can pass in a new ArrayList and use the result
        // directly.
        if (v instanceof RecyclerView) out.add((RecyclerView) v);
        if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) lists(((ViewGroup) v).getChildAt(i), out);
        return out;
    }

    @Test
    public void drawerShowsMenuStoreAndCategoryLevelAndOpensScreens() {
        HomeActivity home = home();
        List<String> menu = drawer(home);
        // The main menu a guest sees, in its fixed order, starting with the sign-in row.
        assertEquals(Arrays.asList(home.getString(R.string.login), home.getString(R.string.reservation), home.getString(R.string.front_page),
                home.getString(R.string.products_categories), home.getString(R.string.favorites), home.getString(R.string.recipes_suggestion),
                home.getString(R.string.smart_cart), home.getString(R.string.brands), home.getString(R.string.order_history),
                home.getString(R.string.stores), home.getString(R.string.recipes), home.getString(R.string.snavi),
                home.getString(R.string.rating_customer_service), home.getString(R.string.about_section)), menu);

        View bar = home.findViewById(R.id.leftDrawerView);
        TextView hours = bar.findViewById(R.id.openingHours);
        // The opening hours text is filled in after the store name, so the test waits for it.
        AppTestRule.waitUntil("today's opening hours", () -> hours.getText().length() > 0);
        assertEquals("Prisma Rantakallio", ((TextView) bar.findViewById(R.id.storeName)).getText().toString());
        // The expected text depends on the weekday: on Sunday it must contain 22, on every other
        // day 23.
        assertTrue(hours.getText().toString(), hours.getText().toString().contains(LocalDate.now().getDayOfWeek() == DayOfWeek.SUNDAY ? "22" : "23"));

        pick(home, home.getString(R.string.products_categories));
        // At the category level, the drawer shows the back row, favorites and suggestions before
        // the five top categories, so position 3 is the first category.
        assertEquals(Arrays.asList(home.getString(R.string.back_to_main_menu), home.getString(R.string.favorites), home.getString(R.string.recipes_suggestion),
                "Hedelmät ja vihannekset", "Maito, juusto ja munat", "Leivät", "Liha ja kala", "Juomat"), drawer(home));
        ListView lv = home.findViewById(R.id.left_drawer);
        // every category has its icon in the CMS, so each category row shows one
        assertEquals(View.VISIBLE, lv.getAdapter().getView(3, null, lv).findViewById(R.id.drawer_icon).getVisibility());
        // Going back must restore exactly the main menu captured above.
        pick(home, home.getString(R.string.back_to_main_menu));
        assertEquals(menu, drawer(home));

        // The store bar opens the store list; every tap below is checked through the intent it
        // starts.
        bar.findViewById(R.id.drawerStorebar).performClick();
        assertEquals(StoresListActivity.class.getName(), next(home).getComponent().getClassName());
        pick(home, home.getString(R.string.brands));
        assertEquals(BrandsListActivity.class.getName(), next(home).getComponent().getClassName());
        pick(home, home.getString(R.string.recipes));
        assertEquals(RecipeListActivity.class.getName(), next(home).getComponent().getClassName());
    }

    @Test
    public void otherDrawerItemsOpenTheirScreens() throws IOException {
        HomeActivity home = home();
        pick(home, home.getString(R.string.front_page));
        assertEquals(HomeActivity.class.getName(), next(home).getComponent().getClassName());
        pick(home, home.getString(R.string.stores));
        assertEquals(StoresListActivity.class.getName(), next(home).getComponent().getClassName());
        pick(home, home.getString(R.string.about_section));
        assertEquals(AboutActivity.class.getName(), next(home).getComponent().getClassName());
        pick(home, home.getString(R.string.snavi));
        assertEquals(SnaviActivity.class.getName(), next(home).getComponent().getClassName());
        pick(home, home.getString(R.string.rating_customer_service));
        Intent web = next(home);
        assertEquals(Intent.ACTION_VIEW, web.getAction());
        // Customer service starts a browser intent rather than an activity, and the test then
        // fetches that page from the test server to check that it serves the expected heading.
        assertEquals("http://127.0.0.1:8931/web/customer-service", web.getDataString());
        assertTrue(new String(new URL(web.getDataString()).openStream().readAllBytes(), StandardCharsets.UTF_8).contains("<h1>customer-service</h1>"));
        // a guest is sent to sign in for the smart cart, told why
        pick(home, home.getString(R.string.smart_cart));
        Intent login = next(home);
        assertEquals(LoginActivity.class.getName(), login.getComponent().getClassName());
        // The extra_info extra carries the reason the login screen shows to a guest who asked for
        // the smart cart.
        assertEquals(home.getString(R.string.smart_cart_login_extra_info), login.getStringExtra("extra_info"));
    }

    @Test
    public void cartBadgeCountsWhatIsAddedToTheCart() {
        HomeActivity home = frontPage();
        TextView badge = home.findViewById(R.id.cartBadge);
        // For an empty cart the badge is hidden with GONE rather than showing zero.
        AppTestRule.waitUntil("an empty cart hides the badge", () -> badge.getVisibility() == View.GONE);
        RecyclerView offers = collection(home.findViewById(R.id.frontPageContent)).findViewById(R.id.collectionList);
        // Each product added raises the badge by one, so it reads 1 after the first and 2 after
        // the second.
        item(offers, 1).findViewById(R.id.addToCart).performClick();
        AppTestRule.waitUntil("the cart badge", () -> badge.getVisibility() == View.VISIBLE && badge.getText().toString().equals("1"));
        item(offers, 2).findViewById(R.id.addToCart).performClick();
        AppTestRule.waitUntil("two in the badge", () -> badge.getText().toString().equals("2"));
    }

    @Test
    public void orderInProcessShowsInTheDrawer() throws IOException {
        // Signs in first and then builds a new launcher, because the launcher used for the sign-in
        // finishes to restart.
        signIn();
        ActivityController<HomeActivity> c = launcher();
        HomeActivity home = c.get();
        // The order is placed with raw HTTP calls outside the app, so the app sees it only when it
        // reloads.
        int order = placeOrder(new SharedPrefsUtil(home).getSessionKey());
        // After the pause and resume, drawer row 1 must be the order row, starting with the
        // delivery label and a space.
        c.pause().resume();
        String delivery = home.getString(R.string.order_delivery);
        AppTestRule.waitUntil("the order row", () -> drawer(home).get(1).startsWith(delivery + " "));
        // When an order row is shown, the drawer's swipe-to-refresh is enabled.
        assertTrue(home.findViewById(R.id.swipeRefreshNavDrawer).isEnabled());
        pick(home, drawer(home).get(1));
        Intent i = next(home);
        assertEquals(OrderDetailsActivity.class.getName(), i.getComponent().getClassName());
        // The orderId extra must equal the id that placeOrder returned, as a string.
        assertEquals(String.valueOf(order), i.getStringExtra("orderId"));

        // back on the same front page, which showed no banner before the order, as after checking out in the app
        new SharedPrefsUtil(home).setRefreshOrderList(true);
        c.pause().stop().start().resume();
        AppTestRule.waitUntil("the delivery banner", () -> home.findViewById(R.id.bannerLayout).isShown());
        home.findViewById(R.id.bannerLayout).performClick();
        assertEquals(String.valueOf(order), next(home).getStringExtra("orderId"));
    }

    /** A pickup order placed for the user on the shop's own pages (not through this app); returns its id. */
    private static int placeOrder(String skey) throws IOException {
        // Puts one product in the user's cart through the shop API before an order is created.
        shop("shopping_list/add_item?ean=6410000000100&amount=1", skey, null);
        // The address is sent as a POST body with the session key inside its auth object, and its
        // id comes back under delivery_address.
        int address = shop("user/add_delivery_address", skey, "{\"payload\":{\"message\":{\"address\":{\"name\":\"Testi Asiakas\",\"phone\":"
                + "\"0401234567\",\"zip\":\"00100\",\"city\":\"Helsinki\"}},\"auth\":{\"skey\":\"" + skey + "\"}}}")
                .getAsJsonObject("delivery_address").get("id").getAsInt();
        // The order is created by a GET with the store, delivery_type 1, pickup_location_id 501
        // and the new address id as query parameters.
        int delivery = shop("order/new?store_guid=5b2e7c1a3f4d4e8a9b612c7d8e9f0a11&delivery_type=1&pickup_location_id=501&address="
                + address, skey, null).getAsJsonObject("delivery").get("id").getAsInt();
        // The first slot is taken without checking whether it is full; its id is a string, so it
        // is URL-encoded before it goes back into the query.
        String slot = shop("order/delivery_slots?delivery=" + delivery, skey, null).getAsJsonObject("delivery")
                .getAsJsonArray("slots").get(0).getAsJsonObject().get("id").getAsString();
        shop("order/select_delivery_slot?delivery=" + delivery + "&delivery_slot=" + URLEncoder.encode(slot, "UTF-8"), skey, null);
        // Checkout with payment_method 0 returns the delivery's dts_unique_id, which the drawer
        // test then expects as the order id.
        return shop("order/checkout?payment_method=0&delivery=" + delivery, skey, null).getAsJsonObject("delivery")
                .get("dts_unique_id").getAsInt();
    }

    /** A shop API call: GET with the session key, or POST of a body. */
    private static JsonObject shop(String path, String skey, String body) throws IOException {
        // For a GET, the session key is appended after & when the path already has a query and
        // after ? otherwise, so order/delivery_slots?delivery=7 becomes
        // order/delivery_slots?delivery=7&skey=K. A POST gets no key in the URL and carries it in
        // its body.
        HttpURLConnection c = (HttpURLConnection) new URL("http://127.0.0.1:8931/api/" + path
                + (body == null ? (path.contains("?") ? "&" : "?") + "skey=" + skey : "")).openConnection();
        if (body != null) {
            // setDoOutput lets the connection send a body, which makes it a POST instead of a GET.
            c.setDoOutput(true);
            c.setRequestProperty("Content-Type", "application/json");
            try (OutputStream out = c.getOutputStream()) {
                out.write(body.getBytes(StandardCharsets.UTF_8));
            }
        }
        // Reading the response is what sends a GET; an HTTP error code makes getInputStream throw
        // an IOException.
        try (InputStreamReader in = new InputStreamReader(c.getInputStream(), StandardCharsets.UTF_8)) {
            JsonObject res = JsonParser.parseReader(in).getAsJsonObject();
            // The JSON status must also be 200, and the failure message includes the path and the
            // full response so the failing call can be told apart.
            assertEquals(path + " " + res, 200, res.get("status").getAsInt());
            // Only the message object is returned, because every caller reads its data from there.
            return res.getAsJsonObject("message");
        }
    }

    @Test
    public void categoryFromDrawerThenSubCategoryChip() {
        HomeActivity home = home();
        pick(home, home.getString(R.string.products_categories));
        pick(home, "Maito, juusto ja munat");
        Intent i = next(home);
        assertEquals("20", i.getStringExtra("category_id"));
        ProductListActivity dairy = list(i, 8);
        assertEquals(Arrays.asList("Kevytmaito 1 l", "Rasvaton maito 1 l", "Kaurajuoma 1 l", "Edam-juusto 400 g", "Kermajuusto 500 g",
                "Kananmunat 10 kpl", "Kananmunat L 10 kpl", "Ruskeat kananmunat 10 kpl"), names(dairy));

        ChipGroup chips = dairy.findViewById(R.id.subCategoriesChipGroup);
        // The chips are added after the list has loaded, and Juustot is at index 1.
        AppTestRule.waitUntil("the sub-category chips", () -> chips.getChildCount() == 3);
        assertEquals("Maito, juusto ja munat", ((TextView) dairy.findViewById(R.id.categoryTv)).getText().toString());
        assertEquals("Juustot", ((TextView) chips.getChildAt(1)).getText().toString());
        chips.getChildAt(1).performClick();
        Intent sub = next(dairy);
        assertEquals("22", sub.getStringExtra("category_id"));
        assertEquals(Arrays.asList("Edam-juusto 400 g", "Kermajuusto 500 g"), names(list(sub, 2)));
    }

    @Test
    public void filterMenuSortsByPriceFiltersByBrandAndSwitchesToList() {
        HomeActivity home = home();
        ProductListActivity list = category(home, "10", "Hedelmät ja vihannekset", 8);
        list.findViewById(R.id.sortOptionsBtn).performClick();
        View menu = list.getProductFilterMenu();
        // Chooses cheapest-first sorting and the list display before picking a brand, and all
        // three apply together when the product count button is pressed.
        menu.findViewById(R.id.radioCheap).performClick();
        menu.findViewById(R.id.radioList).performClick();
        // The brand facet is the RecyclerView in the menu that has a row containing Peltola, so
        // the test does not depend on where the facet sits in the menu.
        RecyclerView brands = lists(menu, new ArrayList<>()).stream().filter(rv -> {
            for (int k = 0; k < rv.getAdapter().getItemCount(); k++) if (text(item(rv, k)).contains("Peltola")) return true;
            return false;
        }).findFirst().orElseThrow(() -> new AssertionError("no brand facet"));
        item(brands, find(brands, "Peltola")).performClick();
        // The selected-filters count reads 1 once the brand is chosen, and the product count
        // button then applies the filters.
        AppTestRule.waitUntil("the brand chosen", () -> ((TextView) menu.findViewById(R.id.selectedFiltersCount)).getText().toString().equals("1"));
        menu.findViewById(R.id.buttonProductCount).performClick();

        RecyclerView rv = list.findViewById(R.id.recView);
        // Of the category's eight products, three remain after the brand filter.
        AppTestRule.waitUntil("the filtered list", () -> rv.getAdapter().getItemCount() == 3);
        // Peltola's products by comparison price: 0.995 €/kg, 1.19 €/kg, 1.78 €/kg
        assertEquals(Arrays.asList("Peruna 2 kg", "Porkkana 1 kg", "Keltasipuli 500 g"), names(list));
        // A span count of 1 is the list display chosen with radioList, instead of the grid.
        assertEquals(1, ((GridLayoutManager) rv.getLayoutManager()).getSpanCount());
    }

    @Test
    public void scrollingToTheEndLoadsTheNextPage() {
        HomeActivity home = home();
        // Category 1 returns a first page of 20 products.
        ProductListActivity list = category(home, "1", "Tuotteet", 20);
        RecyclerView rv = list.findViewById(R.id.recView);
        // The RecyclerView needs a measured layout before scrollBy can move it to the end.
        layout(rv);
        rv.scrollBy(0, 100_000);
        // Reaching the end loads a second page of 7, so there are 20 + 7 = 27 rows, and index 24
        // falls on the new page.
        AppTestRule.waitUntil("the second page", () -> rv.getAdapter().getItemCount() == 27);
        assertEquals("Lager-olut 0,33 l", names(list).get(24));
    }

    @Test
    public void guestSuggestionsAreThePopularProducts() {
        HomeActivity home = home();
        pick(home, home.getString(R.string.recipes_suggestion));
        Intent i = next(home);
        assertEquals("suggestions", i.getStringExtra("category_id"));
        // nothing bought, liked or in the cart yet: one page of all products, none ordered more than another
        List<String> suggested = names(list(i, 20));
        assertEquals("Banaani", suggested.get(0));
        assertEquals("Broilerin fileesuikale 300 g", suggested.get(19));
    }

    @Test
    public void campaignSetLinkAndCollectionShowAll() {
        HomeActivity home = frontPage();
        // initAction turns the campaign path into a product list intent, and that list shows six
        // products.
        new ActionUtil(home).initAction("/products/viikon-tarjoukset");
        assertEquals(Arrays.asList("Lohifilee", "Edam-juusto 400 g", "Tomaatti 500 g", "Omenamehu 1 l", "Ruisleipä 6 kpl 360 g",
                "Naudan jauheliha 400 g"), names(list(next(home), 6)));

        CollectionView offers = collection(home.findViewById(R.id.frontPageContent));
        assertEquals("Viikon tarjoukset", ((TextView) offers.findViewById(R.id.collectionTitle)).getText().toString());
        // The collection's show-all button opens a list of four products, fewer than the six
        // behind the campaign link.
        offers.findViewById(R.id.collectionButton).performClick();
        assertEquals(Arrays.asList("Lohifilee", "Edam-juusto 400 g", "Tomaatti 500 g", "Omenamehu 1 l"), names(list(next(home), 4)));
    }

    /**
     * Depth-first search for the first CollectionView in the tree; it returns null when there is
     * none, which the front page waits rely on.
     */
    private static CollectionView collection(View v) {
        if (v instanceof CollectionView) return (CollectionView) v;
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                CollectionView c = collection(((ViewGroup) v).getChildAt(i));
                if (c != null) return c;
            }
        }
        return null;
    }

    @Test
    public void brandsAtoZThenABrandsProducts() {
        HomeActivity home = home();
        pick(home, home.getString(R.string.brands));
        BrandsListActivity brands = open(BrandsListActivity.class, next(home));
        RecyclerView rv = brands.findViewById(R.id.recycler_view);
        // The list starts with one collapsed header per initial letter, six in all.
        AppTestRule.waitUntil("the letters", () -> rv.getAdapter() != null && rv.getAdapter().getItemCount() == 6);
        List<String> letters = new ArrayList<>();
        for (int i = 0; i < 6; i++) letters.add(text(item(rv, i)).replace(" | ", ""));
        assertEquals(Arrays.asList("J", "K", "L", "M", "P", "T"), letters);

        // Clicking header 3 (M) expands it to 6 + 2 = 8 rows, with the two M brands at positions 4
        // and 5 right below their header.
        item(rv, 3).findViewById(R.id.header_layout).performClick();
        assertEquals(8, rv.getAdapter().getItemCount());
        assertEquals("Mehula | ", text(item(rv, 4)));
        assertEquals("Meijeri Virta | ", text(item(rv, 5)));
        item(rv, 4).performClick();
        Intent i = next(brands);
        assertEquals("Mehula", i.getStringExtra("brandName"));

        BrandDetailActivityKt brand = open(BrandDetailActivityKt.class, i);
        RecyclerView products = brand.findViewById(R.id.recycler_view);
        AppTestRule.waitUntil("the brand's products", () -> products.getAdapter() != null && products.getAdapter().getItemCount() == 2);
        // The count line joins the number of products and the cart_products string, here "2 "
        // followed by that string.
        assertEquals("2 " + brand.getString(R.string.cart_products), ((TextView) brand.findViewById(R.id.number_of_items)).getText().toString());
        assertEquals(Arrays.asList("Appelsiinitäysmehu 1 l", "Omenamehu 1 l"), names(products));

        // the filter menu opens in the popover; its buttons close it and the display chosen there applies
        brand.findViewById(R.id.sortOptionsBtn).performClick();
        brand.getProductFilterMenu().findViewById(R.id.radioList).performClick();
        brand.getProductFilterMenu().findViewById(R.id.buttonProductCount).performClick();
        assertEquals(1, ((GridLayoutManager) products.getLayoutManager()).getSpanCount());
        brand.findViewById(R.id.sortOptionsBtn).performClick();
        // Clear resets the display to the two-column grid.
        brand.getProductFilterMenu().findViewById(R.id.clearBtn).performClick();
        assertEquals(2, ((GridLayoutManager) products.getLayoutManager()).getSpanCount());
    }
}
