/*
 * Drives the order history and order details screens against the shop server for a signed-in user.
 * Each test first signs in through the home screen, then places real orders through the same API
 * calls checkout uses: cart items, a new address, a delivery, a slot and processing. Orders come
 * back as vendor ids, and the list and details screens are checked against them. Activity starts
 * are caught from the started-intent queue of Robolectric's shadows. Polling through waitUntil is
 * what lets background loads settle before any assertion runs.
 */
package foodie.orders;

import static foodie.testing.AppTestRule.await;
import static foodie.testing.AppTestRule.drawerItem;
import static foodie.testing.AppTestRule.item;
import static foodie.testing.AppTestRule.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import com.evernote.android.job.util.support.PersistableBundleCompat;
import com.lordalio.Foodie.R;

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
import foodie.apiresponses.foodieCheckout.OrderCheckoutResponse;
import foodie.apiresponses.foodieCheckout.Slot;
import foodie.apiresponses.order.Order;
import foodie.cart.CartDataUtil;
import foodie.home.HomeActivity;
import foodie.orderdetails.OrderDetailsActivity;
import foodie.orderhistory.OrderHistoryActivity;
import foodie.profile.ProfileDataUtil;
import foodie.testing.AppTestRule;
import foodie.util.FoodieApiUtil;
import foodie.util.PlaceUtil;
import foodie.util.SharedPrefsUtil;
import foodie.util.UserUtil;

/** Order history, page by page, and order details, cancelling and feedback, for a signed-in user's orders on the server. */
@RunWith(RobolectricTestRunner.class)
public class OrderHistoryTest {
    @Rule
    public AppTestRule app = new AppTestRule();

    static final String MILK = "6410000000070";   // Kevytmaito 1 l, 1.05
    static final String CHEESE = "6410000000100"; // Edam-juusto 400 g, 3.99
    static final String RANTAKALLIO = "5b2e7c1a3f4d4e8a9b612c7d8e9f0a11", KIVIKKO = "1a2b3c4d5e6f4a7b8c9d0e1f2a3b4c33";

    @Test
    public void historyShowsOrdersPageByPageAndOpensTheTappedOne() {
        HomeActivity home = signedIn();
        // Twenty-one orders is one more than the twenty the first page holds, so exactly one row
        // has to arrive on the second page.
        int[] ids = new int[21];
        for (int i = 0; i < ids.length; i++) ids[i] = pickupOrder(home, i, MILK, "1");
        drawerItem(home, R.string.order_history);
        OrderHistoryActivity history = Robolectric.buildActivity(OrderHistoryActivity.class, started(home, OrderHistoryActivity.class)).setup().get();
        RecyclerView rv = history.findViewById(R.id.orderListRecyclerView);
        // Waiting for an exact count of 20 also proves the first page stops at 20 and does not
        // show all 21 orders.
        AppTestRule.waitUntil("first page", () -> rv.getAdapter() != null && rv.getAdapter().getItemCount() == 20);

        View newest = item(rv, 0);
        // The list is newest first, so row k shows ids[20 - k]; row 0 is the last order placed.
        assertEquals(String.valueOf(ids[20]), text(newest, R.id.textOrderId));
        assertEquals(home.getString(R.string.delivery_pickup), text(newest, R.id.serviceTitle));
        assertEquals("Prisma Rantakallio, noutopiste", text(newest, R.id.locationTitle));
        assertEquals("8,45€", text(newest, R.id.servicePrice)); // 1.05 + 3.90 collection + 2.90 pay on delivery + 0.60 bags
        assertEquals(home.getResources().getQuantityString(R.plurals.product, 1, 1), text(newest, R.id.productCount));
        assertEquals(home.getString(R.string.order_open), text(newest, R.id.orderStatus));
        assertTrue(text(newest, R.id.dateText).endsWith("| 17:00 - 19:00")); // 21st pickup slot: the third of a day

        // Scrolling to the last row of the first page and laying it out with item() puts the list
        // at its end before the touch drag.
        rv.scrollToPosition(19);
        item(rv, 19);
        // A real touch gesture is sent instead of another programmatic scroll, so the list's own
        // touch and scroll handling runs.
        drag(rv, 60);
        AppTestRule.waitUntil("second page", () -> rv.getAdapter().getItemCount() == 21);
        // The single order left for page two is the oldest one, ids[0].
        assertEquals(String.valueOf(ids[0]), text(item(rv, 20), R.id.textOrderId));

        // By the newest-first rule, row 3 holds ids[20 - 3] = ids[17], and its position travels
        // with the intent.
        item(rv, 3).performClick();
        Intent details = started(history, OrderDetailsActivity.class);
        assertEquals(String.valueOf(ids[17]), details.getStringExtra("orderId"));
        assertEquals(3, details.getIntExtra("order_position_key", -1));
    }

    @Test
    public void historyWithoutOrdersSaysSo() {
        HomeActivity home = signedIn();
        drawerItem(home, R.string.order_history);
        OrderHistoryActivity history = Robolectric.buildActivity(OrderHistoryActivity.class, started(home, OrderHistoryActivity.class)).setup().get();
        TextView notice = history.findViewById(R.id.noOrdersNotice);
        // The notice is looked for only after the empty first load has finished, so the wait is on
        // its visibility.
        AppTestRule.waitUntil("notice", () -> notice.getVisibility() == View.VISIBLE);
        assertEquals(home.getString(R.string.orderhistory_no_orders), notice.getText().toString());
    }

    @Test
    public void detailsShowOrderOfAnotherStoreAndItsPricesThenCancelAndFeedback() throws Exception {
        HomeActivity home = signedIn();
        // Two milks and one cheese from the second store, to the default postcode, in the first
        // slot, paid on delivery.
        int id = deliveryOrder(home, KIVIKKO, "00150", 0, false, MILK, "2", CHEESE, "1");
        OrderDetailsActivity d = details(home, id);
        // the order's store is selected for the screen
        AppTestRule.waitUntil("store switched", () -> "S-market Kivikko".equals(new PlaceUtil(d).getSelectedPlace().getName()));
        // The order's type 0 is shown as postal home delivery.
        assertEquals(home.getString(R.string.postal_home_delivery), text(d, R.id.serviceTitle));
        assertEquals(home.getString(R.string.order_open), text(d, R.id.orderStatus));
        // The count is 2 because it counts product lines, not the three units.
        assertEquals(home.getResources().getQuantityString(R.plurals.product, 2, 2), text(d, R.id.productCount));
        // 2 x 1.05 + 3.99 goods, 5.90 delivery, 3.90 collection, 0.60 bags; 1.90 Kivikko's pay-on-delivery fee
        assertEquals("18,39€", text(d, R.id.servicePrice));
        // The store's pay-on-delivery fee comes from a later load than the header, so it is
        // awaited on its own before the totals are read.
        AppTestRule.waitUntil("prices", () -> "1,90€".equals(text(d, R.id.textAdditionalPrice)));
        // The goods come to 2.10 + 3.99 = 6.09; adding 5.90, 3.90 and 0.60 gives the 16.49 order
        // price, and the 1.90 fee makes the 18.39 total.
        assertEquals("16,49€", text(d, R.id.textOrderPrice));
        assertEquals("18,39€", text(d, R.id.textTotalPrice));
        assertEquals(home.getString(R.string.payment_pay_on_delivery), text(d, R.id.textPaymentMethod));
        // texts() ends every text with " | ", so each contains() check matches a run of
        // neighbouring views in one block.
        String blocks = texts(d.findViewById(R.id.infoBlocksLayout));
        assertTrue(blocks, blocks.contains("S-market Kivikko | Kivikontie 8 | 00120 Helsinki"));
        assertTrue(blocks, blocks.contains("Testi Asiakas | testi.asiakas@example.com | 0401234567"));
        assertTrue(blocks, blocks.contains("Kivikontie 5 | 00150 Helsinki"));
        RecyclerView products = d.findViewById(R.id.entryListRecyclerView);
        assertEquals(2, products.getAdapter().getItemCount());
        String rows = texts(item(products, 0)) + texts(item(products, 1));
        // Row order is not pinned, so both rows are joined and searched together; 2,10€ is the
        // milk line for two units at 1.05.
        assertTrue(rows, rows.contains("Kevytmaito 1 l") && rows.contains("2,10€") && rows.contains("Edam-juusto 400 g") && rows.contains("3,99€"));

        // Clearing first means the next started activity has to be the one the feedback button
        // starts.
        shadowOf(d).clearNextStartedActivities();
        d.findViewById(R.id.feedbackButton).performClick();
        Intent survey = shadowOf(d).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, survey.getAction());
        // The survey is an outside web page opened by ACTION_VIEW, so only its host is checked.
        assertEquals("feedback.example", survey.getData().getHost());

        d.findViewById(R.id.cancelButton).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Both the new status text and the hidden cancel button are awaited, because they change
        // together only once the server has confirmed.
        AppTestRule.waitUntil("cancelled", () -> home.getString(R.string.cancelled_order).equals(text(d, R.id.orderStatus))
                && d.findViewById(R.id.cancelButton).getVisibility() == View.GONE);
        assertEquals(home.getString(R.string.order_cancelled), ShadowToast.getTextOfLatestToast());
        // The flag set here is what asks the history list to reload when it is shown again.
        assertTrue(new SharedPrefsUtil(d).getRefreshOrderList());
        // The server's own record is read back too, so the check does not rest on the screen
        // alone.
        assertEquals(10, await(new FoodieApiUtil(d).getOrderDetails(String.valueOf(id))).getMessage().getStatus());

        // leaving goes back to the user's own store and hands the order back to the list
        d.onBackPressed();
        // onBackPressed returns before the activity is finishing, so the test polls for it.
        AppTestRule.waitUntil("closed", d::isFinishing);
        // Leaving the screen selects the user's own store again, the one the pickup orders use.
        assertEquals("Prisma Rantakallio", new PlaceUtil(d).getSelectedPlace().getName());
        assertEquals(Activity.RESULT_OK, shadowOf(d).getResultCode());
        assertEquals(id, ((Order) shadowOf(d).getResultIntent().getSerializableExtra("order_key")).getOrderId());
    }

    @Test
    public void detailsWithoutOrderIdCloseAtOnce() {
        HomeActivity home = signedIn();
        // An intent without the orderId extra.
        OrderDetailsActivity d = Robolectric.buildActivity(OrderDetailsActivity.class, new Intent(home, OrderDetailsActivity.class)).setup().get();
        // The screen finishes within setup() itself, with no wait needed.
        assertTrue(d.isFinishing());
    }

    // shared

    static HomeActivity signedIn() {
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        ViewGroup frontPage = home.findViewById(R.id.frontPageContent);
        // Login is held back until the front page shows more than one block, so it does not race
        // the home screen's first load.
        AppTestRule.waitUntil("front page blocks", () -> frontPage.getChildCount() > 1);
        try {
            // onLoginSuccess declares IOException; it is wrapped as an AssertionError so every
            // test can call this helper without a throws clause.
            home.onLoginSuccess(AppTestRule.sidCode());
        } catch (java.io.IOException e) {
            throw new AssertionError(e);
        }
        SharedPrefsUtil prefs = new SharedPrefsUtil(home);
        ProfileDataUtil profile = new ProfileDataUtil(home);
        // All four are checked because they arrive separately: token, profile, a non-anonymous
        // user and a cart. The cart is needed before place() reads its crc.
        AppTestRule.waitUntil("sign-in", () -> prefs.getAccessToken() != null && profile.getUserResponse() != null
                && !new UserUtil(home).isAnonymous() && prefs.getCartResponse() != null);
        return home;
    }

    /** Opens the order's details as its history row does. */
    static OrderDetailsActivity details(Context c, int id) {
        // Position 0 is passed as the row index the history list would send.
        Intent i = new Intent(c, OrderDetailsActivity.class).putExtra("orderId", String.valueOf(id)).putExtra("order_position_key", 0);
        OrderDetailsActivity d = Robolectric.buildActivity(OrderDetailsActivity.class, i).setup().get();
        // Both the shown id and the hidden loader are awaited, so no field is read from the
        // screen's empty state.
        AppTestRule.waitUntil("order shown", () -> text(d, R.id.orderId).equals(String.valueOf(id))
                && d.findViewById(R.id.orderDetailsLoader).getVisibility() == View.GONE);
        return d;
    }

    /** A click & collect order at Prisma Rantakallio's pickup point, paid on delivery, in the n-th slot offered. */
    static int pickupOrder(Context c, int slot, String... items) {
        // Type 1 and a pickup point id give a pickup order; the zip is only filled into the
        // address it creates.
        return place(c, RANTAKALLIO, 1, 501, "00100", slot, false, items);
    }

    /** A home delivery order from the store to Kivikontie 5 at the given postcode. */
    static int deliveryOrder(Context c, String store, String zip, int slot, boolean online, String... items) {
        // A null pickup point and type 0 make it a delivery order.
        return place(c, store, 0, null, zip, slot, online, items);
    }

    /** The payment page of the last order placed with online payment. */
    static String checkoutUrl;

    /** Places an order through the shop's own order calls, as checkout does: cart, address, delivery, slot, checkout. */
    static int place(Context c, String store, int type, Integer pickup, String zip, int slot, boolean online, String... items) {
        FoodieApiUtil api = new FoodieApiUtil(c);
        // items are pairs of code and amount; an odd count makes items[i + 1] throw
        // ArrayIndexOutOfBoundsException.
        for (int i = 0; i < items.length; i += 2) {
            PersistableBundleCompat b = new PersistableBundleCompat();
            // The cart's current crc is read again before every add, so each request carries the
            // value the previous add left.
            b.putString("crc", new CartDataUtil(c).getCartResponseAsync().getMessage().getShoppingList().getCrc());
            b.putString("ean", items[i]);
            b.putString("amount", items[i + 1]);
            assertEquals(200, await(api.addShoppingListItem(b)).getStatus());
        }
        try {
            // The same customer details are sent with every order, so each order adds another
            // address to the account.
            JSONObject a = new JSONObject().put("name", "Testi Asiakas").put("phone", "0401234567").put("email", "testi.asiakas@example.com")
                    .put("part_street", "Kivikontie").put("part_building", "5").put("zip", zip).put("city", "Helsinki");
            List<foodie.apiresponses.user.DeliveryAddress> all = await(api.addUserDeliveryAddresses(new JSONObject()
                    .put("message", new JSONObject().put("address", a)))).getMessage().getAddresses();
            // The new address is taken to be the last one in the list the server returns.
            int address = all.get(all.size() - 1).getId();
            int delivery = await(api.newOrder(new FoodieOrderPayload(address, type, store, pickup))).getMessage().getDelivery().getId();
            // slot indexes the offered list directly; an index past its end throws
            // IndexOutOfBoundsException.
            Slot s = await(api.getOrderDeliverySlots(delivery, false)).getMessage().getDelivery().getSlots().get(slot);
            assertEquals(200, await(api.selectDeliverySlot(delivery, s.getId())).getStatus());
            // Online payment sends 2 and a return URL; pay on delivery sends 0 and null.
            OrderCheckoutResponse r = await(api.sendOrderForProcessing(new FoodieOrderCheckoutPayload(delivery, null, null, null, null,
                    online, online ? 2 : 0, online ? "https://www.shop.example" : null, null, null)));
            assertEquals(200, r.getStatus());
            // The URL is kept in a static field, so it holds only the last order's and each call
            // overwrites it.
            checkoutUrl = r.getMessage().getCheckoutUrl();
            // The vendor id is the order number the screens show; a non-numeric one throws
            // NumberFormatException.
            return Integer.parseInt(r.getMessage().getDelivery().getVendorId());
        } catch (org.json.JSONException e) {
            throw new AssertionError(e);
        }
    }

    /** The next activity the screen starts of this class (other starts, such as permission requests, are passed over). */
    static Intent started(Activity a, Class<? extends Activity> cls) {
        Intent[] found = new Intent[1];
        AppTestRule.waitUntil(cls.getSimpleName() + " started", () -> {
            // Intents for other classes are taken off the queue and dropped, and the scan stops at
            // the first match, so later starts stay queued.
            for (Intent i; found[0] == null && (i = shadowOf(a).getNextStartedActivity()) != null; )
                if (i.getComponent() != null && cls.getName().equals(i.getComponent().getClassName())) found[0] = i;
            return found[0] != null;
        });
        return found[0];
    }

    /** A finger drags the list by dy pixels (positive: down, showing earlier rows). */
    static void drag(RecyclerView rv, int dy) {
        // All events share one down time, as the events of one gesture have to.
        long t = SystemClock.uptimeMillis();
        int x = rv.getWidth() / 2, y = rv.getHeight() / 2;
        rv.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        // Four moves of a quarter of dy each, 10 ms apart; for dy = 60 they land 15, 30, 45 and 60
        // pixels below the centre.
        for (int i = 1; i <= 4; i++) rv.dispatchTouchEvent(MotionEvent.obtain(t, t + 10 * i, MotionEvent.ACTION_MOVE, x, y + dy * i / 4f, 0));
        // The finger lifts at the full offset 50 ms after touching down.
        rv.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y + dy, 0));
    }

    /** All texts a view shows, joined by " | ". */
    static String texts(View v) {
        StringBuilder out = new StringBuilder();
        // Hidden or empty TextViews add nothing, so a blank field leaves no stray " | " behind.
        if (v instanceof TextView && v.getVisibility() == View.VISIBLE && ((TextView) v).getText().length() > 0)
            out.append(((TextView) v).getText()).append(" | ");
        // Children are walked depth first in layout order, so the joined text follows the order of
        // the views on screen.
        if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) out.append(texts(((ViewGroup) v).getChildAt(i)));
        return out.toString();
    }
}
