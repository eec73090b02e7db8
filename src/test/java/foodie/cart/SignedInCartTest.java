/*
 * Robolectric tests that take a signed-in user through saving the cart as a named list, reusing
 * saved lists, sharing the cart and the smart cart suggestions. Each test starts the app with
 * startApp, signs in and fills the server cart with serverAdd. It then builds the activity under
 * test, clicks through its views and polls with AppTestRule.waitUntil until asynchronous loads
 * appear. Results are checked in three places: toasts and visible rows, the locally stored cart
 * (localCart) and the server cart (serverCart). runCartJobs pushes queued local changes to the
 * server before the server side is compared, and the private helpers find views that exist only
 * after a list or tab has loaded.
 */
package foodie.cart;

import static foodie.cart.CartTest.MILK;
import static foodie.cart.CartTest.OAT;
import static foodie.cart.CartTest.RYE;
import static foodie.testing.AppTestRule.amounts;
import static foodie.testing.AppTestRule.await;
import static foodie.cart.CartTest.clickPopupListItem;
import static foodie.cart.CartTest.item;
import static foodie.cart.CartTest.localCart;
import static foodie.cart.CartTest.overflow;
import static foodie.cart.CartTest.row;
import static foodie.cart.CartTest.rowNames;
import static foodie.testing.AppTestRule.runCartJobs;
import static foodie.testing.AppTestRule.serverAdd;
import static foodie.testing.AppTestRule.serverCart;
import static foodie.cart.CartTest.shown;
import static foodie.testing.AppTestRule.signIn;
import static foodie.cart.CartTest.startApp;
import static foodie.testing.AppTestRule.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;
import com.lordalio.Foodie.R;

import org.json.JSONException;
import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.List;

import foodie.apiresponses.foodieCheckout.FoodieOrderCheckoutPayload;
import foodie.apiresponses.foodieCheckout.FoodieOrderPayload;
import foodie.apiresponses.foodieCheckout.Slot;
import foodie.home.HomeActivity;
import foodie.shoppinglist.SavedShoppingListActivity;
import foodie.smartcart.SmartCartActivity;
import foodie.smartcart.SmartCartTabAdapter;
import foodie.testing.AppTestRule;
import foodie.util.FoodieApiUtil;

/** Saved lists, sharing and the smart cart: the jobs of a signed-in user. */
@RunWith(RobolectricTestRunner.class)
public class SignedInCartTest {
    /**
     * Each test gets a fresh AppTestRule, which gives the static helpers (signIn, serverAdd,
     * runCartJobs and the rest) an app environment to work against.
     */
    @Rule
    public AppTestRule app = new AppTestRule();

    /**
     * Saves a two-product cart under a name and empties the cart, then finds the saved list from
     * the empty-cart screen, previews it and uses it to replace the cart.
     */
    @Test
    public void savedListIsListedPreviewedAndReplacesTheCart() {
        HomeActivity home = startApp();
        signIn(home);
        serverAdd(home, MILK, "2");
        serverAdd(home, RYE, "1");
        CartActivity cart = Robolectric.buildActivity(CartActivity.class).setup().get();
        // The cart screen loads its rows asynchronously, so the test waits for both rows (milk and
        // rye) before saving.
        AppTestRule.waitUntil("cart rows", () -> shown(cart.findViewById(R.id.shoppingListRview)) == 2);

        cart.findViewById(R.id.saveShoppingList).performClick();
        Dialog name = ShadowDialog.getLatestDialog();
        ((EditText) name.findViewById(R.id.nameEditTex)).setText("   ");
        // A name made only of spaces must not be saved, and a toast must tell the user it was
        // refused.
        name.findViewById(R.id.actionButton).performClick();
        assertEquals("a blank name is refused", "The name is too long", ShadowToast.getTextOfLatestToast());
        cart.findViewById(R.id.saveShoppingList).performClick();
        ((EditText) name.findViewById(R.id.nameEditTex)).setText("  Viikonloppu \n");
        // The surrounding spaces and the newline must be trimmed, because the saved list is later
        // found by the exact title Viikonloppu.
        name.findViewById(R.id.actionButton).performClick();
        AppTestRule.waitUntil("saved", () -> "Shopping list saved".equals(ShadowToast.getTextOfLatestToast()));
        // Exactly one list on the server shows that the blank attempt stored nothing.
        assertEquals(1, await(new FoodieApiUtil(home).getSavedCarts()).getMessage().getUserShoppingLists().size());
        overflow(cart, R.id.shoppingMenuRemove);
        // The removal first changes only the local cart; running the one queued cart job empties
        // the server cart too, and the empty-cart layout can then appear.
        runCartJobs(home, 1);
        AppTestRule.waitUntil("empty cart", () -> cart.findViewById(R.id.emptyCartLayout).getVisibility() == View.VISIBLE);

        cart.findViewById(R.id.emptyCartLayout).findViewById(R.id.btnSavedLists).performClick();
        AppTestRule.waitUntil("saved list row", () -> savedRow(cart, "Viikonloppu") != null);
        // The total adds up the amounts, 2 milk + 1 rye = 3, rather than counting rows (2).
        assertEquals("3 products", text(savedRow(cart, "Viikonloppu"), R.id.totalAmount));
        savedRow(cart, "Viikonloppu").performClick();
        // The preview list view exists only after the row is clicked, so the condition checks for
        // null before it counts rows.
        AppTestRule.waitUntil("preview rows", () -> cart.findViewById(R.id.previewCartProductsListView) != null
                && shown(cart.findViewById(R.id.previewCartProductsListView)) == 2);
        assertEquals("Viikonloppu", text(cart, R.id.cartName));

        cart.findViewById(R.id.useCart).performClick();
        // Replacing, unlike adding, leaves the cart with exactly the saved amounts (milk 2, rye
        // 1), both locally and on the server.
        clickPopupListItem("Replace current list");
        AppTestRule.waitUntil("cart shows the list", () -> cart.findViewById(R.id.shoppingListRview) != null
                && shown(cart.findViewById(R.id.shoppingListRview)) == 2);
        assertEquals(2.0, item(localCart(home), MILK).getAmount(), 0);
        assertEquals(amounts(MILK, 2.0, RYE, 1.0), serverCart(home));
    }

    /**
     * A list saved with one milk is added to a cart that now holds milk and oat, and the list is
     * then deleted from the saved lists screen.
     */
    @Test
    public void savedListsScreenAddsListToCartAndDeletesIt() {
        HomeActivity home = startApp();
        signIn(home);
        serverAdd(home, MILK, "1");
        assertEquals(200, await(new FoodieApiUtil(home).saveShoppingList("Arki", "0")).getStatus());
        serverAdd(home, MILK, "2");
        serverAdd(home, OAT, "1");

        SavedShoppingListActivity lists = Robolectric.buildActivity(SavedShoppingListActivity.class).setup().get();
        AppTestRule.waitUntil("saved list row", () -> savedRow(lists, "Arki") != null);
        savedRow(lists, "Arki").findViewById(R.id.useCart).performClick();
        clickPopupListItem("Add to current list");
        // the cart is fetched again first, so milk may not be in the local cart at the first look
        AppTestRule.waitUntil("amounts summed at once", () -> localCart(home).getMessage().getShoppingList().getShoppingListItems().stream()
                .anyMatch(i -> i.getEntry().getEan().equals(MILK) && i.getAmount() == 3.0)
                && lists.findViewById(R.id.shoppingListRview) != null);
        // One queued job carries the merged cart to the server, which must then hold milk 3 and
        // oat 1.
        runCartJobs(home, 1);
        assertEquals(amounts(MILK, 3.0, OAT, 1.0), serverCart(home));

        // A new instance of the screen loads the lists again, so the row found here comes from a
        // fresh load rather than the earlier screen's state.
        SavedShoppingListActivity again = Robolectric.buildActivity(SavedShoppingListActivity.class).setup().get();
        AppTestRule.waitUntil("saved list row", () -> savedRow(again, "Arki") != null);
        savedRow(again, "Arki").findViewById(R.id.actionsMenuContainer).performClick();
        clickPopupListItem("Remove saved list");
        AppTestRule.waitUntil("removed", () -> "Shopping list removed".equals(ShadowToast.getTextOfLatestToast()));
        // The removal is checked in two places: the row leaves this screen's adapter, and the
        // server's list of saved lists is empty.
        assertEquals(0, ((RecyclerView) again.findViewById(R.id.savedCartsListView)).getAdapter().getItemCount());
        assertTrue(await(new FoodieApiUtil(home).getSavedCarts()).getMessage().getUserShoppingLists().isEmpty());
    }

    /**
     * Shares the one-product cart first to an e-mail address, after a malformed one is refused,
     * and then to a phone number through the same dialog.
     */
    @Test
    public void shareCartByEmailAndSmsAfterRejectingAMistypedAddress() {
        HomeActivity home = startApp();
        signIn(home);
        serverAdd(home, MILK, "1");
        CartActivity cart = Robolectric.buildActivity(CartActivity.class).setup().get();
        AppTestRule.waitUntil("cart rows", () -> shown(cart.findViewById(R.id.shoppingListRview)) == 1);

        overflow(cart, R.id.sharebysms);
        Dialog share = ShadowDialog.getLatestDialog();
        EditText to = share.findViewById(R.id.share_by_editText);
        // An address with @ but no domain is refused with a toast, and the dialog stays open so it
        // can be corrected.
        to.setText("ystava@");
        share.findViewById(R.id.send_button).performClick();
        assertEquals("Invalid email or contact number", ShadowToast.getTextOfLatestToast());
        assertTrue(share.isShowing());

        // Spaces around a valid address are accepted, and the dialog closes at once, before the
        // server's confirmation toast arrives.
        to.setText(" ystava@example.com ");
        share.findViewById(R.id.send_button).performClick();
        assertFalse(share.isShowing());
        AppTestRule.waitUntil("e-mail sent", () -> "Shopping list shared".equals(ShadowToast.getTextOfLatestToast()));

        // Clearing the toast record keeps the earlier "Shopping list shared" from satisfying the
        // next wait.
        ShadowToast.reset();
        overflow(cart, R.id.sharebysms);
        // A number with spaces takes the text message path; the EditText and button are those of
        // the dialog found earlier.
        to.setText("040 123 4567");
        share.findViewById(R.id.send_button).performClick();
        AppTestRule.waitUntil("text message sent", () -> "Shopping list shared".equals(ShadowToast.getTextOfLatestToast()));
    }

    /**
     * An order of milk and rye gives the smart cart a history, and milk is then put back in the
     * cart so the tabs can tell products that are ordered and in the cart from products that are
     * only ordered.
     */
    @Test
    public void smartCartTabsSuggestFromEarlierOrderAndAddToCart() throws Exception {
        HomeActivity home = startApp();
        signIn(home);
        serverAdd(home, MILK, "1");
        serverAdd(home, RYE, "1");
        placeOrder(home);
        serverAdd(home, MILK, "1");
        CartActivity cart = Robolectric.buildActivity(CartActivity.class).setup().get();
        AppTestRule.waitUntil("cart rows", () -> shown(cart.findViewById(R.id.shoppingListRview)) == 1);

        cart.findViewById(R.id.cartShortcutLayout).findViewById(R.id.btnSmartCart).performClick();
        // The button only starts an intent, so the smart cart activity is built from that same
        // intent and receives its extras.
        Intent intent = shadowOf(cart).getNextStartedActivity();
        assertEquals(SmartCartActivity.class.getName(), intent.getComponent().getClassName());
        SmartCartActivity smart = Robolectric.buildActivity(SmartCartActivity.class, intent).setup().get();
        // A tab's view exists only once its fragment has been created, hence the null checks
        // before counting. Tab 0 must list both ordered products; tab 1 lists only rye, the
        // ordered product that is not in the cart.
        AppTestRule.waitUntil("first two tabs", () -> tab(smart, 0) != null && tab(smart, 1) != null && shown(tab(smart, 0).findViewById(R.id.productsList)) == 2
                && shown(tab(smart, 1).findViewById(R.id.productsList)) == 1);
        RecyclerView frequent = tab(smart, 0).findViewById(R.id.productsList), mayNeed = tab(smart, 1).findViewById(R.id.productsList);
        assertEquals(List.of("Kevytmaito 1 l", "Ruisleipä 6 kpl 360 g"), rowNames(frequent));
        // quantityInCart shows the current cart amount (milk 1), not the amount ordered earlier.
        assertEquals("in the cart", "1", text(row(frequent, "Kevytmaito 1 l"), R.id.quantityInCart));
        assertEquals(List.of("Ruisleipä 6 kpl 360 g"), rowNames(mayNeed));

        ((TabLayout) smart.findViewById(R.id.smartCartTabs)).getTabAt(2).select();
        // Tab 2 has a view only after it is selected, so its fragment view is awaited before its
        // three rows are read in order.
        AppTestRule.waitUntil("recommendations", () -> tab(smart, 2) != null && shown(tab(smart, 2).findViewById(R.id.productsList)) == 3);
        assertEquals(List.of("Rasvaton maito 1 l", "Kaurajuoma 1 l", "Ruispalat 500 g"),
                rowNames(tab(smart, 2).findViewById(R.id.productsList)));

        row(mayNeed, "Ruisleipä 6 kpl 360 g").findViewById(R.id.addToCart).performClick();
        // The row's in-cart count changes as soon as it is clicked; the local cart updates later
        // and is awaited until it holds two products.
        assertEquals("1", text(row(mayNeed, "Ruisleipä 6 kpl 360 g"), R.id.quantityInCart));
        AppTestRule.waitUntil("rye in the local cart", () -> localCart(home).getMessage().getShoppingList().getNumItems() == 2);
        // The server holds milk 1 and rye 1 only after the queued job runs.
        runCartJobs(home, 1);
        assertEquals(amounts(MILK, 1.0, RYE, 1.0), serverCart(home));
    }

    /** An earlier click-and-collect order of the cart, paid on collection, placed through the app's API client. */
    private static void placeOrder(Context c) throws JSONException {
        // The order needs an address id, so an address is added first and its id is read back from
        // the response.
        FoodieApiUtil api = new FoodieApiUtil(c);
        JSONObject address = new JSONObject().put("name", "Testi Asiakas").put("phone", "0401234567").put("zip", "00100").put("city", "Helsinki");
        int addressId = await(api.addUserDeliveryAddresses(new JSONObject().put("message", new JSONObject().put("address", address))))
                .getMessage().getAddedAddressSummary().getId();
        int delivery = await(api.newOrder(new FoodieOrderPayload(addressId, 1, "5b2e7c1a3f4d4e8a9b612c7d8e9f0a11", 501)))
                .getMessage().getDelivery().getId();
        // Takes the first slot that is not full, and the null check keeps later free slots from
        // overwriting it. If every slot is full, slot stays null and slot.getId() throws a
        // NullPointerException.
        Slot slot = null;
        for (Slot s : await(api.getOrderDeliverySlots(delivery, false)).getMessage().getDelivery().getSlots()) {
            if (slot == null && !s.isFull()) slot = s;
        }
        assertEquals(200, await(api.selectDeliverySlot(delivery, slot.getId())).getStatus());
        // Checkout passes null for every object argument and 0 for the int argument, and the
        // server must answer with status 200.
        assertEquals(200, await(api.sendOrderForProcessing(
                new FoodieOrderCheckoutPayload(delivery, null, null, null, null, null, 0, null, null, null))).getStatus());
    }

    /**
     * Returns null while the saved lists view is not in the layout, so waitUntil conditions can
     * call it before the screen has loaded; otherwise it matches the row by name with
     * CartTest.row.
     */
    private static View savedRow(android.app.Activity a, String name) {
        RecyclerView rv = a.findViewById(R.id.savedCartsListView);
        return rv == null ? null : row(rv, name);
    }

    /**
     * Reaches a tab's fragment through the pager's adapter by position; getView stays null until
     * that fragment has been created, and callers wait for that.
     */
    private static View tab(SmartCartActivity smart, int position) {
        Fragment f = ((SmartCartTabAdapter) ((ViewPager) smart.findViewById(R.id.smartCartPager)).getAdapter()).getItem(position);
        return f.getView();
    }
}
