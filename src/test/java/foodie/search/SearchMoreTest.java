/*
 * Exercises the search paths that lead to the indoor map, the store page and the category list,
 * plus the results screen's stores tab, product filters and paging, and an unknown barcode.
 * Screens are chained by capturing each started intent with SearchTest.next and building the
 * target activity from it, because Robolectric records started screens without launching them.
 * Results screens are built directly from a phrase extra, and their tabs are reached by fragment
 * index: 0 for products, 1 for stores and 2 for recipes. Rows are matched by their visible text
 * after SearchTest.layout, and every asynchronous change is polled with AppTestRule.waitUntil.
 */
package foodie.search;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.view.MenuItem;
import android.widget.LinearLayout;
import android.widget.PopupMenu;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.arlib.floatingsearchview.FloatingSearchView;
import com.flipboard.bottomsheet.BottomSheetLayout;
import com.lordalio.Foodie.R;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.shadows.ShadowToast;

import com.evernote.android.job.util.support.PersistableBundleCompat;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

import barcodereader.BarcodeCaptureActivity;
import foodie.apiresponses.cart.CartStatusResponse;
import foodie.apiresponses.entry.Entry;
import foodie.cart.CartActivity;
import foodie.home.HomeActivity;
import foodie.indoormaps.IndoorMapActivity;
import foodie.productdetails.ProductDetailActivity;
import foodie.products.ProductListActivity;
import foodie.store.StoreActivity;
import foodie.testing.AppTestRule;
import foodie.util.FoodieApiUtil;
import foodie.util.SharedPrefsUtil;
import io.reactivex.schedulers.Schedulers;

/** Indoor map; store and category suggestions; the results' stores tab, filters and paging; an unknown EAN. */
@RunWith(RobolectricTestRunner.class)
public class SearchMoreTest {
    /**
     * This is the guid of one store in the stub data; the store tests expect it as the guid extra
     * of the store page.
     */
    static final String HARJULA = "9c4d1e2f6a7b4c8d8e9f0a1b2c3d4e22";

    @Rule
    public AppTestRule app = new AppTestRule();

    /**
     * Builds the results screen straight from an intent carrying the 'phrase' extra, skipping the
     * search bar. It is public so that RecipeListTest can use it.
     */
    public static SearchResultsActivity results(Activity from, String phrase) {
        return Robolectric.buildActivity(SearchResultsActivity.class,
                new Intent(from, SearchResultsActivity.class).putExtra("phrase", phrase)).setup().get();
    }

    /**
     * tab is an index into the fragments the manager holds, and requireView requires that fragment
     * to have its view already.
     */
    public static RecyclerView list(SearchResultsActivity results, int tab, int id) {
        return results.getSupportFragmentManager().getFragments().get(tab).requireView().findViewById(id);
    }

    /** The shown row of a list whose texts contain this one. */
    static View row(RecyclerView rv, String what) {
        // The list is laid out first so that its children match the adapter; a row matches when
        // any of its texts contains the searched string.
        SearchTest.layout(rv);
        for (int i = 0; i < rv.getChildCount(); i++) if (SearchTest.text(rv.getChildAt(i)).contains(what)) return rv.getChildAt(i);
        throw new AssertionError("no row " + what + " in " + SearchTest.text(rv));
    }

    /** Product names of the products tab, top to bottom. */
    static List<String> names(RecyclerView rv) {
        SearchTest.layout(rv);
        List<String> out = new ArrayList<>();
        for (int i = 0; i < rv.getChildCount(); i++) {
            TextView t = rv.getChildAt(i).findViewById(R.id.product_title);
            // Rows without a product title, such as the filter row at the top of the products tab,
            // are skipped.
            if (t != null) out.add(t.getText().toString());
        }
        return out;
    }

    /**
     * Checks the intent's target before building it, so a wrong target fails here and not
     * somewhere inside setup.
     */
    static IndoorMapActivity indoorMap(Intent i) {
        assertEquals(IndoorMapActivity.class.getName(), i.getComponent().getClassName());
        return Robolectric.buildActivity(IndoorMapActivity.class, i).setup().get();
    }

    /**
     * Robolectric's WebView shadow records the last URL that was loaded, which the tests compare
     * with the intent's url extra.
     */
    static String loaded(IndoorMapActivity map) {
        return shadowOf((WebView) map.findViewById(R.id.webView)).getLastLoadedUrl();
    }

    @Test
    public void productCardDetailsAndStorePageOpenTheIndoorMap() {
        HomeActivity home = SearchTest.home();
        // product card: the store's data places Edam in aisle 7, Kermajuusto nowhere
        SearchResultsActivity results = results(home, "juusto");
        RecyclerView rv = list(results, 0, R.id.recView);
        SearchTest.tab(results, 0, R.id.recView, "the products");
        View edam = row(rv, "Edam-juusto 400 g");
        assertEquals(View.VISIBLE, edam.findViewById(R.id.locationBar).getVisibility());
        // The expected text is the product_aisle format string filled in with the aisle number, so
        // it follows the app's wording.
        assertEquals(home.getString(R.string.product_aisle, "7"), ((TextView) edam.findViewById(R.id.locationText)).getText().toString());
        assertEquals(View.GONE, row(rv, "Kermajuusto 500 g").findViewById(R.id.locationBar).getVisibility());
        edam.findViewById(R.id.locationBar).performClick();
        Intent i = SearchTest.next(results);
        // Only the tail of the url is compared; the whole url is the failure message, so a
        // mismatch shows what was actually sent.
        assertTrue(i.getStringExtra("url"), i.getStringExtra("url").endsWith("&hs=M7-1,M7-2&f=1&s=1001"));
        IndoorMapActivity map = indoorMap(i);
        assertEquals(View.VISIBLE, map.findViewById(R.id.productLayout).getVisibility());
        assertEquals("Edam-juusto 400 g", ((TextView) map.findViewById(R.id.entryTitle)).getText().toString());
        assertEquals(i.getStringExtra("url"), loaded(map));

        // product details
        ProductDetailActivity d = Robolectric.buildActivity(ProductDetailActivity.class,
                new Intent(home, ProductDetailActivity.class).putExtra("ean", "6410000000193")).setup().get();
        // Product details load asynchronously, and the location bar becomes visible only once the
        // product's place has arrived.
        LinearLayout bar = d.findViewById(R.id.locationBar);
        AppTestRule.waitUntil("the product's place", () -> bar.getVisibility() == View.VISIBLE);
        assertEquals(home.getString(R.string.product_aisle, "14"), ((TextView) d.findViewById(R.id.locationText)).getText().toString());
        bar.performClick();
        i = SearchTest.next(d);
        assertTrue(i.getStringExtra("url"), i.getStringExtra("url").endsWith("&hs=K14-2&f=1&s=1001"));
        assertEquals("Lohifilee", ((TextView) indoorMap(i).findViewById(R.id.entryTitle)).getText().toString());

        // store page: the whole store's map, without a product
        StoreActivity store = Robolectric.buildActivity(StoreActivity.class,
                new Intent(home, StoreActivity.class).putExtra("guid", HARJULA)).setup().get();
        // The store counts as loaded once seven day rows are shown.
        LinearLayout days = store.findViewById(R.id.storeTimeLayout);
        AppTestRule.waitUntil("the store", () -> days.getChildCount() == 7);
        store.findViewById(R.id.openStoreLayoutButton).performClick();
        i = SearchTest.next(store);
        // For the store page the url ends straight in the s part, and the map's product panel
        // stays hidden.
        assertTrue(i.getStringExtra("url"), i.getStringExtra("url").endsWith("&s=1002"));
        map = indoorMap(i);
        assertEquals(View.GONE, map.findViewById(R.id.productLayout).getVisibility());
        assertEquals(i.getStringExtra("url"), loaded(map));
    }

    @Test
    public void cartRowMenuOpensTheIndoorMap() {
        HomeActivity home = SearchTest.home();
        SharedPrefsUtil prefs = new SharedPrefsUtil(home);
        // The guest cart must be stored before products are put on the server's cart.
        AppTestRule.waitUntil("the cart", () -> prefs.getCartResponse() != null);
        addToCart(home, "6410000000124"); // Kananmunat 10 kpl, aisle 8
        addToCart(home, "6410000000070"); // Kevytmaito 1 l, no place in the data
        home.findViewById(R.id.toolbarCart).performClick();
        // The toolbar cart button's intent, captured by SearchTest.next, builds the cart screen.
        CartActivity cart = Robolectric.buildActivity(CartActivity.class, SearchTest.next(home)).setup().get();
        RecyclerView rv = cart.findViewById(R.id.shoppingListRview);
        AppTestRule.waitUntil("the cart rows", () -> {
            String shown = SearchTest.text(rv);
            return shown.contains("Kananmunat 10 kpl") && shown.contains("Kevytmaito 1 l");
        });
        // Kevytmaito has no place in the data, so its row menu keeps the location item hidden.
        row(rv, "Kevytmaito 1 l").findViewById(R.id.actionsMenuContainer).performClick();
        assertFalse(ShadowPopupMenu.getLatestPopupMenu().getMenu().findItem(R.id.shoppingItemMenuLocation).isVisible());
        row(rv, "Kananmunat 10 kpl").findViewById(R.id.actionsMenuContainer).performClick();
        PopupMenu menu = ShadowPopupMenu.getLatestPopupMenu();
        MenuItem location = menu.getMenu().findItem(R.id.shoppingItemMenuLocation);
        assertTrue(location.isVisible());
        // The popup's click listener is called directly with the location item, which is what
        // choosing that item in the shown menu would trigger.
        shadowOf(menu).getOnMenuItemClickListener().onMenuItemClick(location);
        Intent i = SearchTest.next(cart);
        assertTrue(i.getStringExtra("url"), i.getStringExtra("url").endsWith("&hs=M8-4&f=1&s=1001"));
        assertEquals("Kananmunat 10 kpl", ((TextView) indoorMap(i).findViewById(R.id.entryTitle)).getText().toString());
    }

    /** Puts a product on the server's cart, as the user's other device would. */
    static void addToCart(HomeActivity home, String ean) {
        // The bundle holds an empty crc, the EAN and an amount of "1", all as strings.
        PersistableBundleCompat b = new PersistableBundleCompat();
        b.putString("crc", "");
        b.putString("ean", ean);
        b.putString("amount", "1");
        AtomicReference<CartStatusResponse> answer = new AtomicReference<>();
        // The call runs on the io scheduler and only its reply is stored. waitUntil polls until
        // the reply arrives, and any status other than 200 fails the test.
        new FoodieApiUtil(home).addShoppingListItem(b).subscribeOn(Schedulers.io()).subscribe(answer::set);
        AppTestRule.waitUntil("the server's answer", () -> answer.get() != null);
        assertEquals(200, answer.get().getStatus());
    }

    @Test
    public void typingShowsStoresAndOpensOne() {
        HomeActivity home = SearchTest.home();
        FloatingSearchView bar = SearchTest.type(home, "prisma");
        AppTestRule.waitUntil("the stores", () -> SearchTest.rows(bar).toString().contains("Prisma Harjula"));
        List<String> rows = SearchTest.rows(bar);
        // Stores are listed under their own header and matched by prefix, because a store row can
        // carry more text after the name.
        assertTrue(rows.toString(), rows.contains("KAUPAT") && rows.stream().anyMatch(r -> r.startsWith("Prisma Rantakallio")));
        // A store whose name does not contain the phrase must not be listed.
        assertFalse(rows.toString(), rows.toString().contains("S-market"));
        SearchTest.tap(bar, "Prisma Harjula");
        Intent store = SearchTest.next(home);
        assertEquals(StoreActivity.class.getName(), store.getComponent().getClassName());
        assertEquals(HARJULA, store.getStringExtra("guid"));
    }

    @Test
    public void typingShowsCategoriesAndOpensOne() {
        HomeActivity home = SearchTest.home();
        FloatingSearchView bar = SearchTest.type(home, "juusto");
        AppTestRule.waitUntil("the products", () -> SearchTest.rows(bar).toString().contains("Edam-juusto"));
        List<String> rows = SearchTest.rows(bar);
        assertTrue(rows.toString(), rows.contains("OSASTOT") && rows.contains("Juustot"));
        assertFalse(rows.toString(), rows.contains("Kala"));
        SearchTest.tap(bar, "Juustot");
        Intent list = SearchTest.next(home);
        assertEquals(ProductListActivity.class.getName(), list.getComponent().getClassName());
        // The category row passes its id and a comma-separated entry_type as extras to the product
        // list.
        assertEquals("22", list.getStringExtra("category_id"));
        assertEquals("PT,KT", list.getStringExtra("entry_type"));
    }

    @Test
    public void cartScreenSearchShowsCategoriesAndProducts() {
        HomeActivity home = SearchTest.home();
        home.findViewById(R.id.toolbarCart).performClick();
        CartActivity cart = Robolectric.buildActivity(CartActivity.class, SearchTest.next(home)).setup().get();
        FloatingSearchView bar = SearchTest.type(cart, "juusto");
        waitForProducts(bar);
        assertTrue(SearchTest.rows(bar).toString(), SearchTest.rows(bar).contains("Juustot"));
        SearchTest.tap(bar, "Juustot");
        Intent list = SearchTest.next(cart);
        assertEquals(ProductListActivity.class.getName(), list.getComponent().getClassName());
        assertEquals("22", list.getStringExtra("category_id"));
        // the tap closed the list; focusing the bar again searches again
        bar.mSearchInput.requestFocus();
        waitForProducts(bar);
        SearchTest.tap(bar, "Edam-juusto");
        Intent details = SearchTest.next(cart);
        assertEquals(ProductDetailActivity.class.getName(), details.getComponent().getClassName());
        // The product row passes the whole entry as a serializable extra, not just its EAN.
        assertEquals("6410000000100", ((Entry) details.getSerializableExtra("entry")).getEan());
    }

    /** Waits for the product rows; the bar waits 200 ms before the suggestions and again before the products, so the clock moves on. */
    static void waitForProducts(FloatingSearchView bar) {
        AppTestRule.waitUntil("the products", () -> {
            // The delayed search does not run unless the clock moves. Each poll advances it by 100
            // ms, so both 200 ms waits pass within four polls.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            return SearchTest.rows(bar).toString().contains("Edam-juusto");
        });
    }

    @Test
    public void storesTabListsMatchingStoresAndSelectsOne() {
        HomeActivity home = SearchTest.home();
        SearchResultsActivity results = results(home, "prisma");
        RecyclerView rv = list(results, 1, R.id.recyclerView);
        AppTestRule.waitUntil("the stores", () -> rv.getAdapter() != null && rv.getAdapter().getItemCount() > 0);
        String shown = SearchTest.text(rv);
        assertTrue(shown, shown.contains("Prisma Rantakallio") && shown.contains("Prisma Harjula") && !shown.contains("S-market"));

        SharedPrefsUtil prefs = new SharedPrefsUtil(home);
        row(rv, "Prisma Harjula").findViewById(R.id.selectStoreBtn).performClick();
        // Selecting a store saves it, shows a toast, and the results screen finishes and starts
        // itself again with the same phrase.
        AppTestRule.waitUntil("Harjula selected", () -> prefs.getSelectedPlace().contains("Prisma Harjula"));
        AppTestRule.waitUntil("the screen restarted", results::isFinishing);
        assertEquals(home.getString(R.string.store_selected), ShadowToast.getTextOfLatestToast());
        Intent again = SearchTest.next(results);
        assertEquals(SearchResultsActivity.class.getName(), again.getComponent().getClassName());
        assertEquals("prisma", again.getStringExtra("phrase"));
    }

    /** Opens the products tab's filter menu (the button of the list's first row) and returns the sheet it shows. */
    static View menu(SearchResultsActivity results, RecyclerView rv) {
        // The filter button sits in the products tab's first row, so that row's holder must
        // already be bound.
        rv.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.sortOptionsBtn).performClick();
        BottomSheetLayout sheet = results.findViewById(R.id.bottomSheet);
        // The sheet's last child is taken as the menu it is currently showing.
        return sheet.getChildAt(sheet.getChildCount() - 1);
    }

    /** Taps the menu's option with this id and closes the menu as its button does. */
    static void filter(SearchResultsActivity results, RecyclerView rv, int option) {
        View menu = menu(results, rv);
        menu.findViewById(option).performClick();
        // The count button both applies the choice and closes the sheet, so each call to filter
        // opens a fresh menu.
        menu.findViewById(R.id.buttonProductCount).performClick();
    }

    @Test
    public void filterMenuSortsAndFiltersTheProductsTab() {
        HomeActivity home = SearchTest.home();
        SearchResultsActivity results = results(home, "juusto");
        RecyclerView rv = list(results, 0, R.id.recView);
        SearchTest.tab(results, 0, R.id.recView, "the products");
        assertEquals(Arrays.asList("Edam-juusto 400 g", "Kermajuusto 500 g"), names(rv));
        // by comparison price, dearest first: 10.98 €/kg, 9.98 €/kg
        filter(results, rv, R.id.radioExpensive);
        AppTestRule.waitUntil("the sorted list", () -> names(rv).equals(Arrays.asList("Kermajuusto 500 g", "Edam-juusto 400 g")));
        filter(results, rv, R.id.radioCheap);
        AppTestRule.waitUntil("the sorted list", () -> names(rv).equals(Arrays.asList("Edam-juusto 400 g", "Kermajuusto 500 g")));

        // a brand of the brand facet
        View menu = menu(results, rv);
        View juustola = null;
        // The brand facet is found without a fixed id: every RecyclerView inside the menu is
        // searched, and the last row that contains the brand wins.
        for (RecyclerView facet : lists(menu, new ArrayList<>())) {
            SearchTest.layout(facet);
            for (int k = 0; k < facet.getChildCount(); k++) if (SearchTest.text(facet.getChildAt(k)).contains("Juustola")) juustola = facet.getChildAt(k);
        }
        assertTrue("no brand Juustola", juustola != null);
        juustola.performClick();
        // The chosen-filters count reads "1" once the brand tick has been registered.
        AppTestRule.waitUntil("the brand chosen", () -> ((TextView) menu.findViewById(R.id.selectedFiltersCount)).getText().toString().equals("1"));
        menu.findViewById(R.id.buttonProductCount).performClick();
        AppTestRule.waitUntil("the brand's products", () -> names(rv).equals(Arrays.asList("Kermajuusto 500 g")));
    }

    /**
     * Collects every RecyclerView depth-first into out and returns that same list, so a caller can
     * pass in a new one.
     */
    static List<RecyclerView> lists(View v, List<RecyclerView> out) {
        if (v instanceof RecyclerView) out.add((RecyclerView) v);
        if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) lists(((ViewGroup) v).getChildAt(i), out);
        return out;
    }

    @Test
    public void scrollingToTheEndLoadsTheNextPageOfResults() {
        HomeActivity home = SearchTest.home();
        SearchResultsActivity results = results(home, "a");
        RecyclerView rv = list(results, 0, R.id.recView);
        SearchTest.tab(results, 0, R.id.recView, "the products");
        // the filter row and one page of 20
        assertEquals(21, rv.getAdapter().getItemCount());
        // a phone-sized list, so that it can scroll
        rv.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        rv.layout(0, 0, 480, 800);
        // Scrolls far past the end; the list stops at its last row, and reaching it makes the list
        // ask for the next page.
        rv.scrollBy(0, 100_000);
        AppTestRule.waitUntil("the next page", () -> rv.getAdapter().getItemCount() > 21);
        List<String> all = new ArrayList<>();
        RecyclerView.Adapter<?> a = rv.getAdapter();
        // The loop starts at index 1 to skip the filter row. Each row is scrolled into view and
        // laid out so that its holder exists, because only shown rows have holders.
        for (int k = 1; k < a.getItemCount(); k++) {
            rv.scrollToPosition(k);
            SearchTest.layout(rv);
            all.add(((TextView) rv.findViewHolderForAdapterPosition(k).itemView.findViewById(R.id.product_title)).getText().toString());
        }
        // the second page starts where the first ended: no product twice
        assertEquals(all.toString(), all.size(), new HashSet<>(all).size());
    }

    @Test
    public void unknownEanIsReported() {
        HomeActivity home = SearchTest.home();
        BarcodeCaptureActivity capture = Robolectric.buildActivity(BarcodeCaptureActivity.class,
                new Intent(home, BarcodeCaptureActivity.class)).setup().get();
        ((TextView) capture.findViewById(R.id.barcodeInput)).setText("6410000009999");
        // Submitting a typed barcode starts the product details screen for that EAN.
        capture.findViewById(R.id.barcodeSubmit).performClick();
        Intent product = SearchTest.next(capture);
        ProductDetailActivity d = Robolectric.buildActivity(ProductDetailActivity.class, product).setup().get();
        String error = d.getString(R.string.error_perform_action);
        // An unknown EAN shows the generic action error as a toast, and the product name stays
        // empty.
        AppTestRule.waitUntil("the error", () -> error.equals(ShadowToast.getTextOfLatestToast()));
        assertEquals("", ((TextView) d.findViewById(R.id.productName)).getText().toString());
    }
}
