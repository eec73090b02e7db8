/*
 * Drives the cart flows end to end under Robolectric. Each test starts the home activity and waits
 * for a guest cart. It then changes the cart through product cards, the cart screen and its menus,
 * and checks both the locally stored cart and the cart on the server. Changes apply locally at
 * once but reach the server only when runCartJobs runs the queued jobs, so assertions on the
 * server cart come after that call. The static helpers find rows by their text, lay lists out at a
 * fixed size so they create child views, and reach pop-up windows through WindowManagerGlobal.
 */
package foodie.cart;

import static foodie.testing.AppTestRule.amounts;
import static foodie.testing.AppTestRule.await;
import static foodie.testing.AppTestRule.runCartJobs;
import static foodie.testing.AppTestRule.serverAdd;
import static foodie.testing.AppTestRule.serverCart;
import static foodie.testing.AppTestRule.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.NumberPicker;
import android.widget.PopupMenu;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import com.evernote.android.job.util.support.PersistableBundleCompat;
import com.lordalio.Foodie.R;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

import foodie.apiresponses.cart.CartResponse;
import foodie.apiresponses.cart.ShoppingItem;
import foodie.home.HomeActivity;
import foodie.login.LoginActivity;
import foodie.products.ProductListActivity;
import foodie.testing.AppTestRule;
import foodie.util.FoodieApiUtil;
import foodie.util.PlaceUtil;
import foodie.util.SharedPrefsUtil;

/** Adding, changing and removing through the queued cart jobs, the cart screen and the in-store shopping list. */
@RunWith(RobolectricTestRunner.class)
public class CartTest {
    @Rule
    public AppTestRule app = new AppTestRule();

    /**
     * EANs of the products used in the tests; the trailing names and prices are what the row
     * lookups and price sums below rely on.
     */
    static final String MILK = "6410000000070";   // Kevytmaito 1 l, 1.05 (category 21)
    static final String OAT = "6410000000094";    // Kaurajuoma 1 l, 1.89 (21)
    static final String CHEESE = "6410000000100"; // Edam-juusto 400 g, 3.99
    static final String RYE = "6410000000131";    // Ruisleipä 6 kpl 360 g, 1.99
    static final String NO_SERVICES_STORE = "7e8f9a0b1c2d4e3f9a4b5c6d7e8f9a44"; // S-market Järvenranta: no online orders

    @Test
    public void productCardChangesCartAtOnceAndQueuedJobsReachServer() {
        HomeActivity home = startApp();
        ProductListActivity list = Robolectric.buildActivity(ProductListActivity.class,
                new Intent(home, ProductListActivity.class).putExtra("category_id", "21")).setup().get();
        RecyclerView rv = list.getRView();
        // The category holds three products; shown lays the list out so their rows exist to be
        // clicked.
        AppTestRule.waitUntil("milk products", () -> shown(rv) == 3);

        // tapPlus waits for each new count, so the second milk tap acts on the first one's result:
        // 1, then 2.
        tapPlus(rv, "Kevytmaito 1 l", "1");
        tapPlus(rv, "Kevytmaito 1 l", "2");
        tapPlus(rv, "Kaurajuoma 1 l", "1");
        CartResponse local = localCart(home);
        assertEquals(2, local.getMessage().getShoppingList().getNumItems());
        // 2 × 1.05 + 1.89 = 3.99, read from the local cart alone.
        assertEquals(2 * 1.05 + 1.89, local.getMessage().getShoppingList().getTotalPrice(), 0.001);
        // Jobs wait out a debounce before sending, so the server cart is still empty here.
        assertTrue("nothing is sent before the debounce", serverCart(home).isEmpty());

        // The test expects the three taps to have queued two jobs, one per product.
        runCartJobs(home, 2);
        assertEquals(amounts(MILK, 2.0, OAT, 1.0), serverCart(home));

        // Minus takes milk from 2 to 1 and oat from 1 to 0; at 0 the line leaves the local cart
        // rather than staying with a zero amount.
        row(rv, "Kevytmaito 1 l").findViewById(R.id.deductFromCart).performClick();
        AppTestRule.waitUntil("milk x1", () -> item(localCart(home), MILK).getAmount() == 1.0);
        row(rv, "Kaurajuoma 1 l").findViewById(R.id.deductFromCart).performClick();
        AppTestRule.waitUntil("oat leaves the local cart", () -> localCart(home).getMessage().getShoppingList().getNumItems() == 1);
        runCartJobs(home, 2);
        assertEquals(amounts(MILK, 1.0), serverCart(home));
    }

    @Test
    public void reopenedCartRefreshWaitsForQueuedChangeBeforeShowingServerCart() {
        HomeActivity home = startApp();
        // Seeds the server cart directly, so the cart screen opens with one milk.
        serverAdd(home, MILK, "1");
        CartActivity cart = openCartFromToolbar(home);
        RecyclerView rv = cart.findViewById(R.id.shoppingListRview);
        AppTestRule.waitUntil("cart rows", () -> shown(rv) == 1);
        clickRowQuantity(rv, "Kevytmaito 1 l", 4);
        AppTestRule.waitUntil("amount shown at once", () -> "4".equals(text(row(rv, "Kevytmaito 1 l"), R.id.productQuantity)));
        // The crc marks the local cart's version; waiting for it to change later shows that a
        // refresh has been stored.
        String crcBefore = localCart(home).getMessage().getShoppingList().getCrc();

        // A second cart screen opens while the change to 4 is still queued.
        CartActivity again = Robolectric.buildActivity(CartActivity.class).setup().get();
        RecyclerView rv2 = again.findViewById(R.id.shoppingListRview);
        assertEquals(amounts(MILK, 1.0), serverCart(home));
        assertEquals(amounts(MILK, 1.0), serverCart(home));
        // Opening the screen must not overwrite the pending local amount of 4 with the server's 1.
        assertEquals("the server's older cart must not replace the change", 4.0, item(localCart(home), MILK).getAmount(), 0);

        // Once the job sends the 4, the refresh can run; its stored result changes the crc.
        runCartJobs(home, 1);
        AppTestRule.waitUntil("refresh after the job", () -> !crcBefore.equals(localCart(home).getMessage().getShoppingList().getCrc()));
        assertEquals(4.0, item(localCart(home), MILK).getAmount(), 0);
        // Runs pending main-thread work, so the second screen's adapter shows the refreshed
        // amount.
        ShadowLooper.idleMainLooper();
        assertEquals("4", text(row(rv2, "Kevytmaito 1 l"), R.id.productQuantity));
    }

    @Test
    public void cartScreenShowsServerCartAndEditsRows() {
        HomeActivity home = startApp();
        serverAdd(home, MILK, "2");
        serverAdd(home, RYE, "1");
        CartActivity cart = openCartFromToolbar(home);
        RecyclerView rv = cart.findViewById(R.id.shoppingListRview);
        AppTestRule.waitUntil("cart rows", () -> shown(rv) == 2);
        // The screen's own formatting, with Finnish wording and a decimal comma: 2 × 1.05 + 1.99 =
        // 4.09.
        assertEquals("2 tuotetta", text(cart, R.id.cartNumOfItems));
        assertTrue(text(cart, R.id.cartTotalPrice), text(cart, R.id.cartTotalPrice).startsWith("4,09"));

        clickRowQuantity(rv, "Kevytmaito 1 l", 3);
        rowMenu(rv, "Kevytmaito 1 l", R.id.shoppingItemNote);
        AlertDialog note = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) note.findViewById(R.id.pickerNote)).setText("  laktoositon ");
        note.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        AppTestRule.waitUntil("note on the row", () -> "laktoositon".equals(text(row(rv, "Kevytmaito 1 l"), R.id.noteField)));
        CheckBox replace = row(rv, "Ruisleipä 6 kpl 360 g").findViewById(R.id.allowReplaceCheck);
        // Rye starts with replacement allowed; the click turns it off.
        assertTrue(replace.isChecked());
        replace.performClick();

        // Three jobs: milk's amount, milk's note and rye's replace flag.
        runCartJobs(home, 3);
        CartResponse server = await(new FoodieApiUtil(home).getShoppingList());
        ShoppingItem milk = item(server, MILK), rye = item(server, RYE);
        assertEquals(3.0, milk.getAmount(), 0);
        // Notes come back as a list; the trimmed text is expected as its first entry.
        assertEquals("laktoositon", milk.getNotes().get(0).getNotes());
        assertTrue(milk.getAllowReplace());
        assertFalse(rye.getAllowReplace());

        // Removing a row drops it from the list at once; the server removal waits for the job.
        rowMenu(rv, "Ruisleipä 6 kpl 360 g", R.id.shoppingItemRemove);
        AppTestRule.waitUntil("row removed", () -> shown(rv) == 1);
        runCartJobs(home, 1);
        assertEquals(amounts(MILK, 3.0), serverCart(home));
    }

    @Test
    public void cartOverflowReplaceAllRemoveBoughtClearAndGuestCheckout() {
        HomeActivity home = startApp();
        serverAdd(home, MILK, "1");
        serverAdd(home, RYE, "1");
        serverAdd(home, CHEESE, "1");
        // Server-side changes made before the screen opens, so one row disallows replacement and
        // another is already bought.
        serverUpdate(home, RYE, "allowReplace", "false");
        serverUpdate(home, CHEESE, "bought", "true");
        CartActivity cart = openCartFromToolbar(home);
        RecyclerView rv = cart.findViewById(R.id.shoppingListRview);
        AppTestRule.waitUntil("cart rows", () -> shown(rv) == 3);

        CheckBox all = cart.findViewById(R.id.shoppingCheckBox);
        // The replace-all box starts unchecked; ticking it hides the per-row replace controls and
        // is remembered in preferences.
        assertFalse(all.isChecked());
        all.performClick();
        AppTestRule.waitUntil("per-row replace hidden", () ->
                row(rv, "Ruisleipä 6 kpl 360 g").findViewById(R.id.replaceView).getVisibility() == View.GONE);
        assertTrue(new SharedPrefsUtil(cart).getAllowReplaceAllTick());
        // One job per item sets replacement on each, which turns rye's flag back on.
        runCartJobs(home, 3);
        assertTrue(item(await(new FoodieApiUtil(home).getShoppingList()), RYE).getAllowReplace());

        overflow(cart, R.id.sharebysms);
        // A guest session cannot share the list; the expected toast is the app's Finnish message.
        assertEquals("guests cannot share", "Sinun täytyy rekisteröityä lähettääksesi ostoslistan", ShadowToast.getTextOfLatestToast());
        overflow(cart, R.id.shoppingMenuRemoveBoughtItems);
        // Only the bought cheese goes; milk and rye stay.
        AppTestRule.waitUntil("bought row removed", () -> row(rv, "Edam-juusto 400 g") == null && shown(rv) == 2);
        runCartJobs(home, 1);
        assertEquals(amounts(MILK, 1.0, RYE, 1.0), serverCart(home));

        // Checkout as a guest opens the login screen instead of placing an order.
        cart.findViewById(R.id.checkoutShoppingList).performClick();
        Intent login = shadowOf(cart).getNextStartedActivity();
        assertEquals(LoginActivity.class.getName(), login.getComponent().getClassName());

        // Emptying the cart takes one job; the empty-cart layout shows only after the job has run.
        overflow(cart, R.id.shoppingMenuRemove);
        runCartJobs(home, 1);
        AppTestRule.waitUntil("empty cart view", () -> cart.findViewById(R.id.emptyCartLayout).getVisibility() == View.VISIBLE);
        assertTrue(serverCart(home).isEmpty());
    }

    @Test
    public void shoppingListTicksItemsBoughtAndSorts() {
        HomeActivity home = startApp();
        AtomicReference<Object> changed = new AtomicReference<>();
        // Switching to a store without online ordering makes the cart screen use the picking
        // layout, with counts of collected items.
        new PlaceUtil(home).changeStore(NO_SERVICES_STORE).subscribe(changed::set);
        AppTestRule.waitUntil("store changed", () -> changed.get() != null);
        serverAdd(home, MILK, "1");
        serverAdd(home, CHEESE, "1");
        serverAdd(home, RYE, "1");
        CartActivity cart = openCartFromToolbar(home);
        RecyclerView rv = cart.findViewById(R.id.shoppingListRview);
        AppTestRule.waitUntil("picking rows", () -> shown(rv) == 3);
        assertNotNull("picking layout", cart.findViewById(R.id.sortCartButton));
        assertEquals("0/3 kerätty", text(cart, R.id.cartNumOfItems));

        // In this layout a tap on a row marks it bought.
        row(rv, "Edam-juusto 400 g").performClick();
        AppTestRule.waitUntil("one bought", () -> "1/3 kerätty".equals(text(cart, R.id.cartNumOfItems)));
        runCartJobs(home, 1);
        assertTrue(item(await(new FoodieApiUtil(home).getShoppingList()), CHEESE).getBought());

        sortBy(cart, R.id.sortByPriceAscending);
        AppTestRule.waitUntil("sorted by price", () -> "Price, lowest first".equals(text(cart, R.id.sortTypeTv)));
        // Ascending by price: milk 1.05, rye 1.99, cheese 3.99.
        assertEquals(List.of("Kevytmaito 1 l", "Ruisleipä 6 kpl 360 g", "Edam-juusto 400 g"), rowNames(rv));
        sortBy(cart, R.id.sortByAlphabetical);
        AppTestRule.waitUntil("sorted by name", () -> "Alphabetically".equals(text(cart, R.id.sortTypeTv)));
        // By name: Edam, Kevytmaito, Ruisleipä.
        assertEquals(List.of("Edam-juusto 400 g", "Kevytmaito 1 l", "Ruisleipä 6 kpl 360 g"), rowNames(rv));

        ((CheckBox) cart.findViewById(R.id.shoppingCheckBox)).performClick();
        // The top checkbox marks every row bought; the test expects a job for each of the three
        // rows, even the cheese that was already bought.
        AppTestRule.waitUntil("all bought", () -> "3/3 kerätty".equals(text(cart, R.id.cartNumOfItems)));
        runCartJobs(home, 3);
        for (ShoppingItem it : await(new FoodieApiUtil(home).getShoppingList()).getMessage().getShoppingList().getShoppingListItems()) {
            assertTrue(it.getEntry().getEan(), it.getBought());
        }
    }

    // shared steps of the cart tests

    /** Starts the launcher and waits for the guest session, the store and the (empty) cart. */
    static HomeActivity startApp() {
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        SharedPrefsUtil prefs = new SharedPrefsUtil(home);
        // Both the cart and the selected place come from the start-up flow, and the tests need
        // both before they touch the cart.
        AppTestRule.waitUntil("guest cart", () -> prefs.getCartResponse() != null && prefs.getSelectedPlace() != null);
        return home;
    }

    static CartActivity openCartFromToolbar(HomeActivity home) {
        home.findViewById(R.id.toolbarCart).performClick();
        // Robolectric records the started intent rather than launching it; the cart activity is
        // built from that same intent, so any extras the toolbar adds are kept.
        Intent intent = shadowOf(home).getNextStartedActivity();
        assertEquals(CartActivity.class.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(CartActivity.class, intent).setup().get();
    }

    /**
     * Sends one field change straight to the server, stamped with the local cart's crc, and fails
     * unless the reply status is 200.
     */
    static void serverUpdate(Context c, String ean, String key, String value) {
        PersistableBundleCompat b = new PersistableBundleCompat();
        b.putString("crc", crc(c));
        b.putString("ean", ean);
        b.putString(key, value);
        assertEquals(200, await(new FoodieApiUtil(c).updateShoppingListItem(b)).getStatus());
    }

    private static String crc(Context c) {
        return localCart(c).getMessage().getShoppingList().getCrc();
    }

    static CartResponse localCart(Context c) {
        // Reads the cart as the app stored it locally, not the server's copy.
        return new CartDataUtil(c).getCartResponseAsync();
    }

    /**
     * Finds the line by EAN; a product that is not in the cart fails the test.
     */
    static ShoppingItem item(CartResponse cart, String ean) {
        for (ShoppingItem it : cart.getMessage().getShoppingList().getShoppingListItems()) {
            if (it.getEntry().getEan().equals(ean)) return it;
        }
        throw new AssertionError("not in the cart: " + ean);
    }

    private static void tapPlus(RecyclerView rv, String name, String shown) {
        row(rv, name).findViewById(R.id.addToCart).performClick();
        // Waits until the row's in-cart count shows the expected text, so consecutive taps never
        // race.
        AppTestRule.waitUntil(name + " x" + shown, () -> shown.equals(text(row(rv, name), R.id.quantityInCart)));
    }

    /** Opens a row's amount picker, picks the amount and confirms. */
    private static void clickRowQuantity(RecyclerView rv, String name, int amount) {
        // The quantity text opens the picker dialog; idling the looper afterwards lets the
        // confirmed choice take effect before the caller checks it.
        row(rv, name).findViewById(R.id.productQuantity).performClick();
        AlertDialog picker = (AlertDialog) ShadowDialog.getLatestDialog();
        ((NumberPicker) picker.findViewById(R.id.amount_selector)).setValue(amount);
        picker.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
    }

    private static void rowMenu(RecyclerView rv, String name, int itemId) {
        row(rv, name).findViewById(R.id.actionsMenuContainer).performClick();
        clickPopupMenu(itemId);
    }

    static void overflow(Activity cart, int itemId) {
        cart.findViewById(R.id.shoppingListOverflow).performClick();
        clickPopupMenu(itemId);
    }

    private static void clickPopupMenu(int itemId) {
        PopupMenu menu = ShadowPopupMenu.getLatestPopupMenu();
        // The item must be visible in the menu; its listener is then called with that item, as a
        // tap would.
        assertTrue(menu.getMenu().findItem(itemId).isVisible());
        shadowOf(menu).getOnMenuItemClickListener().onMenuItemClick(menu.getMenu().findItem(itemId));
        ShadowLooper.idleMainLooper();
    }

    private static void sortBy(Activity cart, int optionId) {
        // The sort menu opens in a window of its own, so the option is looked up in every window
        // root and the last match, from the newest window, is kept.
        cart.findViewById(R.id.sortCartButton).performClick();
        ShadowLooper.idleMainLooper();
        View option = null;
        for (View root : windowRoots()) {
            View v = root.findViewById(optionId);
            if (v != null) option = v;
        }
        assertNotNull("sort menu shown", option);
        option.performClick();
        ShadowLooper.idleMainLooper();
    }

    /**
     * Picks an entry of the newest pop-up list (AppCompat PopupMenu) by its title, as a tap on it would.
     */
    static void clickPopupListItem(String title) {
        ShadowLooper.idleMainLooper();
        ListView list = null;
        // Roots come oldest first, so the last ListView found belongs to the newest pop-up.
        for (View root : windowRoots()) {
            ListView l = find(root, ListView.class);
            if (l != null) list = l;
        }
        assertNotNull("pop-up list shown", list);
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (title.equals(String.valueOf(list.getAdapter().getItem(i)))) {
                list.performItemClick(list.getChildAt(i), i, list.getAdapter().getItemId(i));
                ShadowLooper.idleMainLooper();
                return;
            }
        }
        throw new AssertionError("no pop-up item " + title);
    }

    /** The root views of the shown windows, oldest first. */
    static List<View> windowRoots() {
        try {
            // WindowManagerGlobal is not public API, so it is reached by reflection; any failed
            // lookup fails the test.
            Class<?> g = Class.forName("android.view.WindowManagerGlobal");
            Object wmg = g.getMethod("getInstance").invoke(null);
            List<View> roots = new ArrayList<>();
            for (String name : (String[]) g.getMethod("getViewRootNames").invoke(wmg)) {
                roots.add((View) g.getMethod("getRootView", String.class).invoke(wmg, name));
            }
            return roots;
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    /**
     * Depth-first search that returns the first match in child order, or null.
     */
    static <T extends View> T find(View v, Class<T> type) {
        if (type.isInstance(v)) return type.cast(v);
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                T found = find(((ViewGroup) v).getChildAt(i), type);
                if (found != null) return found;
            }
        }
        return null;
    }

    /** Lays the list out on a phone-sized area (the rows it shows), and returns how many rows it shows. */
    static int shown(View list) {
        RecyclerView rv = (RecyclerView) list;
        // RecyclerView creates child views only for rows that fit the laid-out area; 480 by 1600
        // pixels holds the few rows these tests use, so the child count equals the rows shown.
        rv.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1600, View.MeasureSpec.EXACTLY));
        rv.layout(0, 0, 480, 1600);
        return rv.getChildCount();
    }

    /** The list row showing the given text, or null. */
    static View row(RecyclerView rv, String text) {
        // Lays the list out first, so the children reflect the adapter's current data.
        shown(rv);
        for (int i = 0; i < rv.getChildCount(); i++) {
            if (hasText(rv.getChildAt(i), text)) return rv.getChildAt(i);
        }
        return null;
    }

    static List<String> rowNames(RecyclerView rv) {
        shown(rv);
        List<String> names = new ArrayList<>();
        // Each row's productName text, in screen order.
        for (int i = 0; i < rv.getChildCount(); i++) names.add(text(rv.getChildAt(i), R.id.productName));
        return names;
    }

    private static boolean hasText(View v, String text) {
        // The match is on the whole text, found anywhere in the row's view tree.
        if (v instanceof TextView && text.equals(((TextView) v).getText().toString())) return true;
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                if (hasText(((ViewGroup) v).getChildAt(i), text)) return true;
            }
        }
        return false;
    }
}
