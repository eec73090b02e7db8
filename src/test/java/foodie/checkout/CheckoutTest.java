/*
 * Drives checkout end to end under Robolectric for a signed-in user whose cart is filled through
 * the server. Each test builds an OrderActivity and steps through its pages by tapping views. It
 * then polls checkoutState.getCurrentPage() until the expected CheckoutPage is current. The static
 * helpers chain into one path: checkout signs in, adds products and opens the screen; pickUpAt or
 * deliverToKivikko choose a method, point or store and fill the contact form; pickFirstSlot takes
 * a slot; toSummary stops on the order summary. Every step waits on a condition rather than a
 * fixed delay, because page changes and cart updates arrive asynchronously.
 */
package foodie.checkout;

import static foodie.testing.AppTestRule.await;
import static foodie.testing.AppTestRule.serverAdd;
import static foodie.testing.AppTestRule.signedIn;
import static foodie.testing.AppTestRule.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.webkit.WebView;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.evernote.android.job.JobManager;
import com.lordalio.Foodie.R;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowToast;

import java.net.HttpURLConnection;
import java.net.URL;

import foodie.api.CartJob;
import foodie.checkout.orderSummary.OrderSummaryView;
import foodie.home.HomeActivity;
import foodie.testing.AppTestRule;
import foodie.util.FoodieApiUtil;
import foodie.util.SharedPrefsUtil;
import stubserver.StubServer;

/** Checkout from the cart to the thank-you page, for a signed-in user. */
@RunWith(RobolectricTestRunner.class)
public class CheckoutTest {
    /**
     * JUnit wraps every test in this rule, and the static helpers imported from AppTestRule
     * (signedIn, serverAdd, await, text, waitUntil) are what the tests use to sign in, fill the
     * server cart, wait and read view text.
     */
    @Rule
    public AppTestRule app = new AppTestRule();

    /**
     * Product codes are handed to serverAdd as the first half of each (code, amount) pair; the
     * trailing notes give the name text that row lookups search for and the unit price the
     * expected totals are built from.
     */
    static final String MILK = "6410000000070";   // Kevytmaito 1 l, 1.05
    static final String CHEESE = "6410000000100"; // Edam-juusto 400 g, 3.99
    /**
     * This product is missing at the second pickup point, which is what sends
     * unavailableProductIsRemovedAtPickupStoreOfAnotherShop to the not-available page.
     */
    static final String BEER = "6410000000230";   // Lager-olut 0,33 l, 1.49: not at Prisma Harjula

    @Before
    public void dropJobsOfEarlierTests() {
        // Runs before each test and cancels every scheduled job carrying CartJob's tag, so a cart
        // job queued in an earlier test cannot run into this test's cart.
        JobManager.instance().cancelAllForTag(CartJob.Companion.getTAG());
    }

    /**
     * Next without a delivery method only raises a toast; choosing a pickup point then reaches
     * slots with a server delivery id, and after a slot the summary names the chosen point.
     */
    @Test
    public void clickAndCollectMakesOrderAtPickupPointAndOffersItsSlots() {
        OrderActivity order = checkout(MILK, "2", CHEESE, "1");
        // No method is chosen yet, so Next stays on the method page and the latest toast is the
        // only outcome checked.
        next(order);
        assertEquals("Select a delivery method first", ShadowToast.getTextOfLatestToast());
        pickUpAt(order, "Prisma Rantakallio, noutopiste");
        AppTestRule.waitUntil("slots", () -> order.checkoutState.getCurrentPage() == CheckoutPage.SLOT_SELECTION);
        // Slot selection needs the delivery that the pickup choice created on the server, so its
        // id must be set by now.
        assertNotNull(order.checkoutState.getDelivery().getId());
        pickFirstSlot(order);
        AppTestRule.waitUntil("summary", () -> order.checkoutState.getCurrentPage() == CheckoutPage.ORDER_SUMMARY);
        // The summary shows the pickup point's full name, the same text that pickUpAt matched in
        // the point list.
        assertEquals("Prisma Rantakallio, noutopiste", text(order, R.id.pickLocationNameTv));
    }

    @Test
    public void homeDeliveryChecksAddressAndMovesToTheDeliveringStore() {
        // One milk is enough here; only the store switch caused by the delivery address is under
        // test.
        OrderActivity order = checkout(MILK, "1");
        deliverToKivikko(order);
        AppTestRule.waitUntil("slots", () -> order.checkoutState.getCurrentPage() == CheckoutPage.SLOT_SELECTION);
        // After the store step, the place stored by PlaceDataUtil is the store that delivers to
        // the address, as picked in deliverToKivikko.
        assertEquals("S-market Kivikko", new foodie.stores.PlaceDataUtil(order).getSelectedPlace().getName());
    }

    @Test
    public void summaryPricesDiscountCodesAndPlacesOrderPaidOnDelivery() {
        // Goods are two milks and one cheese, 2 x 1.05 + 3.99 = 6.09, which the price fields below
        // are checked against.
        OrderActivity order = toSummary(MILK, "2", CHEESE, "1");
        // a row reused for another item shows that item's replace setting: the milk's, unticked, bound to the cheese
        RecyclerView rows = order.findViewById(R.id.cartItemRv);
        // Both rows have to be laid out before one row's ViewHolder can be rebound to the other
        // row's position.
        AppTestRule.waitUntil("summary rows", () -> row(rows, "Kevytmaito") != null && row(rows, "Edam") != null);
        // The click toggles the replace box on the milk row; the adapter then rebinds that same
        // ViewHolder to the cheese's position, and the box is read after the rebind.
        View milk = row(rows, "Kevytmaito");
        ((CheckBox) milk.findViewById(R.id.allowReplaceCheck)).performClick();
        ((RecyclerView.Adapter) rows.getAdapter()).onBindViewHolder(rows.getChildViewHolder(milk), rows.getChildAdapterPosition(row(rows, "Edam")));
        assertTrue(((CheckBox) milk.findViewById(R.id.allowReplaceCheck)).isChecked());

        // Choosing cash on delivery flips getPaymentOnline to false and reprices the order; the
        // first wait checks the state flag, the second the refreshed price texts.
        order.findViewById(R.id.cashOnDeliveryLlt).performClick();
        AppTestRule.waitUntil("price on delivery", () -> !order.checkoutState.getPaymentOnline());
        // 2 x 1.05 + 3.99 goods, 3.90 collection, 2.90 store's pay-on-delivery fee, 0.60 bags
        AppTestRule.waitUntil("prices on delivery", () -> "2,90€".equals(text(order, R.id.orderCashExtraChargesTv))
                && "13,49€".equals(text(order, R.id.orderTotalPriceTv)));
        // Goods and collection have separate fields, apart from the extra charges and the total
        // checked above.
        assertEquals("6,09€", text(order, R.id.orderPriceTv));
        assertEquals("3,90€", text(order, R.id.orderCollectionPriceTv));

        ((EditText) order.findViewById(R.id.discountCodeEt)).setText("EIOLE");
        // The refused code only changes the status text; the total stays at 13,49€.
        order.findViewById(R.id.buttonCheckDiscount).performClick();
        AppTestRule.waitUntil("code refused", () -> "Invalid discount code".equals(text(order, R.id.discountCodeStatusTv)));
        // the price asked again without the refused code comes back first, so that it can't overwrite the next code's
        View summary = order.findViewById(R.id.discountLlt);
        while (!(summary instanceof OrderSummaryView)) summary = (View) summary.getParent();
        // The loader is looked up inside the order summary view, reached by climbing parents from
        // the discount layout; GONE means the repricing started by the refused code has answered.
        View loader = summary.findViewById(R.id.progressloader);
        AppTestRule.waitUntil("the price without the refused code", () -> loader.getVisibility() == View.GONE);
        ((EditText) order.findViewById(R.id.discountCodeEt)).setText("TERVETULOA5");
        order.findViewById(R.id.buttonCheckDiscount).performClick();
        // The accepted code takes 5 € off: 13.49 - 5 = 8.49, the total waited for below, with a
        // single row listed under discounts.
        AppTestRule.waitUntil("code taken", () -> "Discount code accepted".equals(text(order, R.id.discountCodeStatusTv)));
        AppTestRule.waitUntil("discount row", () -> ((ViewGroup) order.findViewById(R.id.discountLlt)).getChildCount() == 1);
        AppTestRule.waitUntil("total less 5 €", () -> "8,49€".equals(text(order, R.id.orderTotalPriceTv)));

        // With payment on delivery there is no payment page, so this Next places the order and
        // goes straight to the thank-you page.
        next(order);
        AppTestRule.waitUntil("thank you", () -> order.checkoutState.getCurrentPage() == CheckoutPage.THANK_YOU_PAGE);
        assertEquals("8,49€", text(order, R.id.servicePrice));
        // Two cart rows give "2 products", though three items were ordered.
        assertEquals("2 products", text(order, R.id.productCount));
        assertEquals("Order " + order.checkoutState.getVendorId(), text(order, R.id.partTitle));
        // Placing the order flags the order list for reload and empties the shopping list that the
        // server returns.
        assertTrue(new SharedPrefsUtil(order).getRefreshOrderList());
        assertEquals(0, await(new FoodieApiUtil(order).getShoppingList()).getMessage().getShoppingList().getShoppingListItems().size());
    }

    @Test
    public void onlinePaymentNotPaidGoesBackToSummaryAndPaidEndsOnThankYou() throws Exception {
        OrderActivity order = toSummary(MILK, "1");
        // Online payment is preselected on the summary, and a price must be known before Next can
        // open the payment page.
        AppTestRule.waitUntil("online preselected", () -> order.checkoutState.getPaymentOnline() && order.checkoutState.getPrice() != null);
        next(order);
        AppTestRule.waitUntil("payment page", () -> order.checkoutState.getCurrentPage() == CheckoutPage.ORDER_PAYMENT);
        // The server has not been told this order is paid, so completing the page brings the app
        // back to the summary with a toast and the navigation bar shown again.
        payOnPage(order);
        AppTestRule.waitUntil("back on summary", () -> order.checkoutState.getCurrentPage() == CheckoutPage.ORDER_SUMMARY);
        assertEquals("Payment failed", ShadowToast.getTextOfLatestToast());
        assertEquals(View.VISIBLE, order.findViewById(R.id.checkoutNavigationView).getVisibility());

        // The vendor id doubles as the order id that markPaid takes as an int; marking it paid
        // before the second attempt is what lets the same page flow end on the thank-you page.
        StubServer.markPaid(Integer.parseInt(order.checkoutState.getVendorId()));
        next(order);
        AppTestRule.waitUntil("payment page again", () -> order.checkoutState.getCurrentPage() == CheckoutPage.ORDER_PAYMENT);
        payOnPage(order);
        AppTestRule.waitUntil("thank you", () -> order.checkoutState.getCurrentPage() == CheckoutPage.THANK_YOU_PAGE);
        // A paid online order leaves the same traces as one paid on delivery: the order list flag
        // and an empty server shopping list.
        assertTrue(new SharedPrefsUtil(order).getRefreshOrderList());
        assertEquals(0, await(new FoodieApiUtil(order).getShoppingList()).getMessage().getShoppingList().getShoppingListItems().size());
    }

    @Test
    public void unavailableProductIsRemovedAtPickupStoreOfAnotherShop() {
        OrderActivity order = checkout(MILK, "1", BEER, "2");
        // Choosing this point moves the selected place to that point's store, where one of the two
        // products is not sold, so checkout stops on the not-available page instead of slots.
        pickUpAt(order, "Prisma Harjula, noutolokerikko");
        AppTestRule.waitUntil("not available", () -> order.checkoutState.getCurrentPage() == CheckoutPage.NOT_AVAILABLE_PRODUCTS);
        assertEquals("Prisma Harjula", new foodie.stores.PlaceDataUtil(order).getSelectedPlace().getName());
        RecyclerView rv = order.findViewById(R.id.notAvailableItemsRv);
        AppTestRule.waitUntil("beer row", () -> row(rv, "Lager-olut") != null);
        // Deleting the row removes the product from the cart; the list of unavailable products in
        // checkout state has to become empty before Next goes on.
        row(rv, "Lager-olut").findViewById(R.id.deleteButton).performClick();
        AppTestRule.waitUntil("beer gone", () -> order.checkoutState.getNotAvailableProducts().isEmpty());
        next(order);
        AppTestRule.waitUntil("slots", () -> order.checkoutState.getCurrentPage() == CheckoutPage.SLOT_SELECTION);
    }

    // shared

    /** Home delivery to 00150, which only S-market Kivikko serves. */
    static void deliverToKivikko(OrderActivity order) {
        // Home delivery goes method, address form, store list, then slots; each Next waits for the
        // page the previous one loads.
        order.findViewById(R.id.deliveryMethodDelivery).performClick();
        AppTestRule.waitUntil("method chosen", () -> order.checkoutState.getDeliveryType() != null);
        next(order);
        // The address form's views exist only after Next from the method page, so they are waited
        // for before newAddressForm reads them.
        AppTestRule.waitUntil("address form", () -> order.findViewById(R.id.contactStreetEdit) != null);
        newAddressForm(order);
        ((EditText) order.findViewById(R.id.contactNameEdit)).setText("Testi Asiakas");
        ((EditText) order.findViewById(R.id.contactStreetEdit)).setText("Kivikontie 5");
        ((EditText) order.findViewById(R.id.contactFlatNumberEdit)).setText("B 7");
        ((EditText) order.findViewById(R.id.contactZipCodeEdit)).setText("00150");
        ((EditText) order.findViewById(R.id.contactCityEdit)).setText("Helsinki");
        ((EditText) order.findViewById(R.id.contactPhoneEdit)).setText("0401234567");
        next(order);
        // The store list is built from the typed postcode, so it appears only after the address
        // Next has been answered.
        AppTestRule.waitUntil("stores", () -> order.checkoutState.getCurrentPage() == CheckoutPage.STORE_SELECTION);
        RecyclerView stores = order.findViewById(R.id.deliveryStoreList);
        AppTestRule.waitUntil("delivering store", () -> row(stores, "S-market Kivikko") != null);
        assertEquals("only Kivikko delivers to 00150", 1, stores.getChildCount());
        row(stores, "S-market Kivikko").performClick();
        // Tapping the store sets the store guid in checkout state; the final Next below leads to
        // slots, which the callers wait for.
        AppTestRule.waitUntil("store chosen", () -> order.checkoutState.getStoreGuid() != null);
        next(order);
    }

    /**
     * Waits for the contact or address form: without saved addresses it comes prefilled from the profile by itself;
     * with some, "add new" opens it. Each prefill overwrites the fields, so typing waits for it.
     */
    static void newAddressForm(OrderActivity order) {
        // Either the profile fills the e-mail field, or the card of saved addresses is shown;
        // whichever comes first decides the branch below.
        AppTestRule.waitUntil("prefilled form or saved addresses", () -> !text(order, R.id.contactEmailEdit).isEmpty()
                || order.findViewById(R.id.addedAddressesCv).getVisibility() == View.VISIBLE);
        // An empty e-mail here means the saved-address card appeared instead, so the form is
        // opened by hand and its prefill waited for.
        if (text(order, R.id.contactEmailEdit).isEmpty()) {
            order.findViewById(R.id.addNewAddressBtn).performClick();
            AppTestRule.waitUntil("profile prefilled", () -> !text(order, R.id.contactEmailEdit).isEmpty());
        }
    }

    /**
     * Always takes the pickup path with the same point and the first slot; items are (code,
     * amount) pairs as for checkout.
     */
    static OrderActivity toSummary(String... items) {
        OrderActivity order = checkout(items);
        pickUpAt(order, "Prisma Rantakallio, noutopiste");
        AppTestRule.waitUntil("slots", () -> order.checkoutState.getCurrentPage() == CheckoutPage.SLOT_SELECTION);
        pickFirstSlot(order);
        AppTestRule.waitUntil("summary", () -> order.checkoutState.getCurrentPage() == CheckoutPage.ORDER_SUMMARY);
        // the payment choices appear (preselecting one) once the address is read back; a tap before that is lost
        AppTestRule.waitUntil("payment methods", () -> ((ViewGroup) order.findViewById(R.id.cashOnDeliveryLlt)).getChildCount() > 0);
        // The returned activity is on the summary with the payment choices filled in, so callers
        // may tap a method at once.
        return order;
    }

    /** Taps "pay" on the billing stand-in's page; the page's redirect goes to the payment view's web client. */
    static void payOnPage(OrderActivity order) throws Exception {
        WebView web = order.findViewById(R.id.paymentWebView);
        // The session id comes from the query of the checkout URL held in checkout state.
        String session = Uri.parse(order.checkoutState.getCheckoutUrl()).getQueryParameter("session");
        HttpURLConnection c = (HttpURLConnection) new URL("http://127.0.0.1:8931/pay/complete?session=" + session).openConnection();
        // Redirects are not followed, so the Location header of the redirect itself is read, not
        // that of the page it points to.
        c.setInstanceFollowRedirects(false);
        // getHeaderField sends the request and returns null if the answer carries no Location.
        String location = c.getHeaderField("Location");
        c.disconnect();
        // The app's own WebViewClient is called directly with the redirect target, the same entry
        // point a real page navigation would reach.
        Shadows.shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, location);
    }

    /** Chooses click & collect at the named point and fills in the contact form. */
    static void pickUpAt(OrderActivity order, String point) {
        // The click-and-collect method must be stored in state before Next, or Next would raise
        // the no-method toast.
        order.findViewById(R.id.deliveryMethodCc).performClick();
        AppTestRule.waitUntil("method chosen", () -> order.checkoutState.getDeliveryType() != null);
        next(order);
        RecyclerView points = order.findViewById(R.id.ccStoreList);
        // Pickup points load after Next, so the named row is polled for before it is tapped.
        AppTestRule.waitUntil("pickup points", () -> row(points, point) != null);
        row(points, point).performClick();
        AppTestRule.waitUntil("point chosen", () -> order.checkoutState.getPickupLocation() != null);
        next(order);
        // Contact form views exist only once the point page's Next has been answered.
        AppTestRule.waitUntil("contact form", () -> order.findViewById(R.id.contactNameEdit) != null);
        fillContact(order);
        // This Next sends the contact data; callers wait for the page it leads to.
        next(order);
    }

    /** Fills in the pickup contact form. */
    static void fillContact(OrderActivity order) {
        // Typing starts only after the prefill, because the prefill would overwrite what was
        // typed.
        newAddressForm(order);
        ((EditText) order.findViewById(R.id.contactNameEdit)).setText("Testi Asiakas");
        ((EditText) order.findViewById(R.id.contactPhoneEdit)).setText("0401234567");
        ((EditText) order.findViewById(R.id.contactEmailEdit)).setText("testi.asiakas@example.com");
    }

    /** Opens the first day of the slot list and takes its first slot, then goes on. */
    static void pickFirstSlot(OrderActivity order) {
        RecyclerView slots = order.findViewById(R.id.slotsRecyclerView);
        // Slot rows come from the server after the contact page's Next, so they are polled for.
        AppTestRule.waitUntil("slot rows", () -> slotRow(slots) != null);
        slotRow(slots).performClick();
        // The tap stores a pickup slot in checkout state; Next before that would not leave the
        // slot page.
        AppTestRule.waitUntil("slot chosen", () -> order.checkoutState.getPickupSlot() != null);
        next(order);
    }

    static View slotRow(RecyclerView slots) {
        // Returns the first laid-out child with a slotTime view, skipping rows that lack one; null
        // when none is laid out yet.
        for (int i = 0; i < slots.getChildCount(); i++) if (slots.getChildAt(i).findViewById(R.id.slotTime) != null) return slots.getChildAt(i);
        return null;
    }

    /** Taps Next once it is enabled again (it is disabled while a cart change of the page is still on its way). */
    static void next(OrderActivity order) {
        View next = order.findViewById(R.id.checkoutNext);
        // The view is fetched once, so the button polled for isEnabled is the one tapped.
        AppTestRule.waitUntil("next enabled", next::isEnabled);
        next.performClick();
    }

    /** Signs in, puts the products (ean, amount pairs) in the cart and starts checkout as the cart's button does. */
    static OrderActivity checkout(String... items) {
        // signedIn returns a HomeActivity whose session belongs to a signed-in user, which
        // checkout requires.
        HomeActivity home = signedIn();
        addToCart(home, items);
        return openCheckout(home);
    }

    static void addToCart(HomeActivity home, String... items) {
        // Reads items in pairs, code then amount; an odd count makes items[i + 1] throw
        // ArrayIndexOutOfBoundsException.
        for (int i = 0; i < items.length; i += 2) serverAdd(home, items[i], items[i + 1]);
    }

    static OrderActivity openCheckout(HomeActivity home) {
        // A plain intent from Home starts OrderActivity; setup runs it through create, start and
        // resume, and the method views are awaited because they arrive asynchronously.
        OrderActivity order = Robolectric.buildActivity(OrderActivity.class, new Intent(home, OrderActivity.class)).setup().get();
        AppTestRule.waitUntil("delivery methods", () -> order.findViewById(R.id.deliveryMethodCc) != null);
        return order;
    }

    /**
     * Searches only children currently laid out, so an off-screen row is not found; the first
     * whose text contains the substring is returned, else null.
     */
    static View row(RecyclerView rv, String text) {
        for (int i = 0; i < rv.getChildCount(); i++) {
            if (hasText(rv.getChildAt(i), text)) return rv.getChildAt(i);
        }
        return null;
    }

    /**
     * Depth-first search for a TextView whose text contains the substring; Button and EditText
     * extend TextView, so their text counts too.
     */
    static boolean hasText(View v, String text) {
        if (v instanceof TextView && ((TextView) v).getText().toString().contains(text)) return true;
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) if (hasText(((ViewGroup) v).getChildAt(i), text)) return true;
        }
        return false;
    }
}
