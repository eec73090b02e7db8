/*
 * Robolectric tests for later checkout steps: switching a product the chosen store doesn't sell,
 * starting checkout with a slot reservation held from ReservationActivity, and dropping that hold
 * when another store is chosen. A further test checks that the loyalty card goes with the order
 * and that the thank-you page leads to the order's details. Tests build OrderActivity through
 * CheckoutTest helpers and follow the flow by waiting on checkoutState's current page. They check
 * the cart and reservation both locally in SharedPrefsUtil and on the server, through
 * FoodieApiUtil calls resolved with AppTestRule.await. The static helpers at the end are
 * package-visible for reuse, except reserve, which only the two reservation helpers call.
 */
package foodie.checkout;

import static foodie.checkout.CheckoutTest.MILK;
import static foodie.checkout.CheckoutTest.BEER;
import static foodie.testing.AppTestRule.await;
import static foodie.checkout.CheckoutTest.next;
import static foodie.checkout.CheckoutTest.row;
import static foodie.testing.AppTestRule.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.evernote.android.job.JobManager;
import com.google.gson.Gson;
import com.lordalio.Foodie.R;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.atomic.AtomicReference;

import foodie.api.CartJob;
import foodie.apiresponses.cart.ShoppingItem;
import foodie.apiresponses.order.Order;
import foodie.checkout.notAvailableProducts.NotAvailableProductsView;
import foodie.checkout.notAvailableProducts.switchitems.NotAvailableProductsSwitchActivity;
import foodie.checkout.notAvailableProducts.warning.NotAvailableProductsWarningDialogFragment;
import foodie.checkout.slotselection.SlotReservationWarningDialogFragment;
import foodie.home.HomeActivity;
import foodie.orderdetails.OrderDetailsActivity;
import foodie.slots.reservation.ReservationActivity;
import foodie.slots.reservation.slots.SlotReservation;
import foodie.testing.AppTestRule;
import foodie.util.FoodieApiUtil;
import foodie.util.SharedPrefsUtil;

/** Checkout: switching, with a held reservation, loyalty card, the thank-you page's order link. */
@RunWith(RobolectricTestRunner.class)
public class CheckoutMoreTest {
    /**
     * A fresh AppTestRule is created for each test method.
     */
    @Rule
    public AppTestRule app = new AppTestRule();

    static final String OAT = "6410000000094"; // Kaurajuoma 1 l (21): Prisma Harjula sells neither it nor Rasvaton maito

    /**
     * Cancels every job tagged with CartJob's tag before each test, so cart jobs scheduled by an
     * earlier test don't act on this test's cart.
     */
    @Before
    public void dropJobsOfEarlierTests() {
        JobManager.instance().cancelAllForTag(CartJob.Companion.getTAG());
    }

    @Test
    public void unavailableProductIsSwitchedToAnAlternativeTheStoreSellsAndNextDropsTheRest() {
        // The cart holds one milk, one oat drink and two beers. Picking up at Harjula leads to the
        // not-available page because of the oat drink and the beer.
        OrderActivity order = CheckoutTest.checkout(MILK, "1", OAT, "1", BEER, "2");
        CheckoutTest.pickUpAt(order, "Prisma Harjula, noutolokerikko");
        AppTestRule.waitUntil("not available", () -> order.checkoutState.getCurrentPage() == CheckoutPage.NOT_AVAILABLE_PRODUCTS);
        RecyclerView rv = order.findViewById(R.id.notAvailableItemsRv);
        AppTestRule.waitUntil("oat row", () -> row(rv, "Kaurajuoma") != null);
        row(rv, "Kaurajuoma").findViewById(R.id.switchButton).performClick();
        AtomicReference<ShadowActivity.IntentForResult> started = new AtomicReference<>();
        // getNextStartedActivityForResult removes the intent from the shadow's queue. updateAndGet
        // therefore keeps the first non-null result across retries instead of polling again and
        // losing it.
        AppTestRule.waitUntil("switch screen", () -> started.updateAndGet(s -> s != null ? s : shadowOf(order).getNextStartedActivityForResult()) != null);
        // The request code must be the view's constant so the result comes back to the code that
        // handles the switch.
        assertEquals(NotAvailableProductsView.SWITCH_UNAVAILABLE_ITEM_REQUEST_CODE, started.get().requestCode);
        // Robolectric doesn't launch started activities itself, so the switch screen is built from
        // the captured intent.
        NotAvailableProductsSwitchActivity sw = Robolectric.buildActivity(NotAvailableProductsSwitchActivity.class, started.get().intent).setup().get();
        RecyclerView alternatives = sw.findViewById(R.id.switchNotAvailableItemsRv);
        AppTestRule.waitUntil("alternatives", () -> row(alternatives, "Kevytmaito") != null);
        assertNull("not sold at Harjula either", row(alternatives, "Rasvaton maito"));
        assertEquals(View.GONE, sw.findViewById(R.id.noAlternativesText).getVisibility());
        row(alternatives, "Kevytmaito").performClick();
        AppTestRule.waitUntil("alternative chosen", sw::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(sw).getResultCode());
        // receiveResult hands the switch screen's result code and data to the order activity, as
        // onActivityResult would.
        shadowOf(order).receiveResult(started.get().intent, shadowOf(sw).getResultCode(), shadowOf(sw).getResultIntent());
        // the oat drink's amount goes to the milk already in the cart
        AppTestRule.waitUntil("switched in the cart", () -> Map.of(MILK, 2.0, BEER, 2.0).equals(serverCart(order)));
        // Only the beer remains unavailable.
        assertEquals(1, order.checkoutState.getNotAvailableProducts().size());

        next(order);
        AppTestRule.waitUntil("warning", () -> warning(order) != null);
        // Agreeing to the warning removes the remaining unavailable product from the cart, leaving
        // only milk 2.0 before slot selection.
        warning(order).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppTestRule.waitUntil("slots", () -> order.checkoutState.getCurrentPage() == CheckoutPage.SLOT_SELECTION);
        assertEquals(Map.of(MILK, 2.0), serverCart(order));
    }

    @Test
    public void productWithoutAlternativesSaysSo() {
        OrderActivity order = CheckoutTest.checkout(MILK, "1", BEER, "2");
        CheckoutTest.pickUpAt(order, "Prisma Harjula, noutolokerikko");
        AppTestRule.waitUntil("not available", () -> order.checkoutState.getCurrentPage() == CheckoutPage.NOT_AVAILABLE_PRODUCTS);
        RecyclerView rv = order.findViewById(R.id.notAvailableItemsRv);
        AppTestRule.waitUntil("beer row", () -> row(rv, "Lager-olut") != null);
        row(rv, "Lager-olut").findViewById(R.id.switchButton).performClick();
        AtomicReference<Intent> started = new AtomicReference<>();
        // The same keep-the-first-result trick is used, but with getNextStartedActivity, since
        // only the intent is needed here.
        AppTestRule.waitUntil("switch screen", () -> started.updateAndGet(s -> s != null ? s : shadowOf(order).getNextStartedActivity()) != null);
        NotAvailableProductsSwitchActivity sw = Robolectric.buildActivity(NotAvailableProductsSwitchActivity.class, started.get()).setup().get();
        AppTestRule.waitUntil("no alternatives", () -> sw.findViewById(R.id.noAlternativesText).getVisibility() == View.VISIBLE);
        // Even with no alternatives shown, the switch list still contains the original product.
        assertTrue("the original is still listed", row(sw.findViewById(R.id.switchNotAvailableItemsRv), "Lager-olut") != null);
    }

    @Test
    public void heldReservationStartsAtItsPickupPointWithItsSlotChosenAndTheOrderUsesIt() {
        HomeActivity home = AppTestRule.signedIn();
        reservePickupAtRantakallio(home);
        SharedPrefsUtil prefs = new SharedPrefsUtil(home);
        // The reservation is kept in SharedPrefsUtil as JSON; it is parsed here for its token and
        // slot id, which later steps compare against.
        SlotReservation held = new Gson().fromJson(prefs.getReservation(), SlotReservation.class);
        CheckoutTest.addToCart(home, MILK, "1");
        OrderActivity order = Robolectric.buildActivity(OrderActivity.class, new Intent(home, OrderActivity.class)).setup().get();
        AppTestRule.waitUntil("contact form", () -> order.findViewById(R.id.contactNameEdit) != null);
        // With a pickup hold, checkout starts at the contact form rather than the address
        // selection, and the hold's token is already on checkoutState.
        assertEquals(CheckoutPage.CONTACT_INFO, order.checkoutState.getCurrentPage());
        assertEquals(held.getToken(), order.checkoutState.getReservation());
        CheckoutTest.fillContact(order);
        next(order);
        AppTestRule.waitUntil("slots", () -> order.checkoutState.getCurrentPage() == CheckoutPage.SLOT_SELECTION);
        AppTestRule.waitUntil("reserved slot chosen", () -> order.checkoutState.getPickupSlot() != null);
        // The slot page preselects the held slot, found by the slot id in the reservation.
        assertEquals(held.getSlotId(), order.checkoutState.getPickupSlot().getId());
        RecyclerView slots = order.findViewById(R.id.slotsRecyclerView);
        // The held slot's row is found by the localized "reserved" label.
        AppTestRule.waitUntil("reserved row", () -> row(slots, order.getString(R.string.reserved)) != null);

        next(order);
        AppTestRule.waitUntil("summary", () -> order.checkoutState.getCurrentPage() == CheckoutPage.ORDER_SUMMARY);
        assertEquals("Prisma Rantakallio, noutopiste", text(order, R.id.pickLocationNameTv));
        order.findViewById(R.id.cashOnDeliveryLlt).performClick();
        // The wait needs both online payment off and a price, because choosing cash on delivery
        // triggers a new price.
        AppTestRule.waitUntil("price on delivery", () -> !order.checkoutState.getPaymentOnline() && order.checkoutState.getPrice() != null);
        next(order);
        AppTestRule.waitUntil("thank you", () -> order.checkoutState.getCurrentPage() == CheckoutPage.THANK_YOU_PAGE);
        // Placing the order clears the stored reservation.
        assertNull(prefs.getReservation());
        // the order took the hold: the server knows the token no more
        assertEquals(404, await(new FoodieApiUtil(order).cancelSlotReservation(held.getToken())).getStatus());
    }

    @Test
    public void choosingAnotherStoreThanTheHeldReservationsDropsItAfterWarning() {
        HomeActivity home = AppTestRule.signedIn();
        // The hold here is a delivery from Rantakallio, so checkout opens on the delivery address
        // selection.
        reserveDelivery(home, "Kivikontie 5", "Prisma Rantakallio");
        SharedPrefsUtil prefs = new SharedPrefsUtil(home);
        SlotReservation held = new Gson().fromJson(prefs.getReservation(), SlotReservation.class);
        CheckoutTest.addToCart(home, MILK, "1");
        OrderActivity order = Robolectric.buildActivity(OrderActivity.class, new Intent(home, OrderActivity.class)).setup().get();
        AppTestRule.waitUntil("address form", () -> order.findViewById(R.id.addNewAddressBtn) != null);
        assertEquals(CheckoutPage.DELIVERY_ADDRESS_SELECTION, order.checkoutState.getCurrentPage());
        // A new address is entered, matching the street and postcode the hold was made for, so
        // both stores are offered.
        CheckoutTest.newAddressForm(order);
        ((EditText) order.findViewById(R.id.contactNameEdit)).setText("Testi Asiakas");
        ((EditText) order.findViewById(R.id.contactStreetEdit)).setText("Kivikontie 5");
        ((EditText) order.findViewById(R.id.contactZipCodeEdit)).setText("00120");
        ((EditText) order.findViewById(R.id.contactCityEdit)).setText("Helsinki");
        ((EditText) order.findViewById(R.id.contactPhoneEdit)).setText("0401234567");
        next(order);
        AppTestRule.waitUntil("stores", () -> order.checkoutState.getCurrentPage() == CheckoutPage.STORE_SELECTION);
        RecyclerView stores = order.findViewById(R.id.deliveryStoreList);
        AppTestRule.waitUntil("both stores", () -> row(stores, "S-market Kivikko") != null && row(stores, "Prisma Rantakallio") != null);
        // Choosing Kivikko, a store other than the held reservation's, must show the reservation
        // warning.
        row(stores, "S-market Kivikko").performClick();
        AppTestRule.waitUntil("warning", () -> reservationWarning(order) != null);
        assertNotNull("kept until the user agrees", prefs.getReservation());
        reservationWarning(order).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Only after the user agrees are the stored reservation and the token on checkoutState
        // cleared.
        AppTestRule.waitUntil("reservation dropped", () -> prefs.getReservation() == null);
        assertNull(order.checkoutState.getReservation());
        // The cancel call is repeated inside the wait until the server answers 404 for the token.
        AppTestRule.waitUntil("hold released on the server",
                () -> await(new FoodieApiUtil(order).cancelSlotReservation(held.getToken())).getStatus() == 404);
        next(order);
        AppTestRule.waitUntil("slots", () -> order.checkoutState.getCurrentPage() == CheckoutPage.SLOT_SELECTION);
        RecyclerView slots = order.findViewById(R.id.slotsRecyclerView);
        AppTestRule.waitUntil("slot rows", () -> CheckoutTest.slotRow(slots) != null);
        // After the hold is dropped, the slot page leaves the choice of slot to the user.
        assertNull("no slot chosen for the user", order.checkoutState.getPickupSlot());
    }

    @Test
    public void loyaltyCardGoesWithTheOrderAndThankYouLeadsToItsDetails() {
        OrderActivity order = CheckoutTest.toSummary(MILK, "1");
        // The summary waits for the bonus card flag, and the loyalty customer id is checked right
        // after.
        AppTestRule.waitUntil("loyal customer", () -> Boolean.TRUE.equals(order.checkoutState.getBonusCard()));
        assertEquals(order.getString(R.string.im_coop_member), text(order, R.id.loyalUserTv));
        assertEquals("6020123456789", order.checkoutState.getLoyaltyCustomerId());
        order.findViewById(R.id.cashOnDeliveryLlt).performClick();
        AppTestRule.waitUntil("price on delivery", () -> !order.checkoutState.getPaymentOnline() && order.checkoutState.getPrice() != null);
        next(order);
        AppTestRule.waitUntil("thank you", () -> order.checkoutState.getCurrentPage() == CheckoutPage.THANK_YOU_PAGE);
        // The vendor id in checkoutState is what getOrderDetails and the details intent use as the
        // order id.
        String id = order.checkoutState.getVendorId();
        Order placed = await(new FoodieApiUtil(order).getOrderDetails(id)).getMessage();
        assertTrue(placed.getBonusCard());
        assertEquals("6020123456789", placed.getLoyaltyCustomerId());

        while (shadowOf(order).getNextStartedActivity() != null) ;
        // The empty loop above drains the started-activity queue, so the next
        // getNextStartedActivity returns the intent from this click.
        order.findViewById(R.id.partWrapper).performClick();
        Intent details = shadowOf(order).getNextStartedActivity();
        assertEquals(OrderDetailsActivity.class.getName(), details.getComponent().getClassName());
        assertEquals(id, details.getStringExtra("orderId"));
    }

    // shared

    static Map<String, Double> serverCart(Activity a) {
        // Maps each server cart item's EAN to its amount. If the same EAN appears twice, the later
        // amount wins, and a TreeMap keeps failure messages sorted by EAN.
        Map<String, Double> cart = new TreeMap<>();
        for (ShoppingItem it : await(new FoodieApiUtil(a).getShoppingList()).getMessage().getShoppingList().getShoppingListItems()) {
            cart.put(it.getEntry().getEan(), it.getAmount());
        }
        return cart;
    }

    static AlertDialog reservationWarning(OrderActivity order) {
        // Scans every fragment for the reservation warning and returns its dialog as an
        // AlertDialog, or null while none is shown.
        for (Fragment f : order.getSupportFragmentManager().getFragments()) {
            if (f instanceof SlotReservationWarningDialogFragment) return (AlertDialog) ((SlotReservationWarningDialogFragment) f).getDialog();
        }
        return null;
    }

    static AlertDialog warning(OrderActivity order) {
        // The not-available warning is found by a tag equal to its class's simple name.
        Fragment f = order.getSupportFragmentManager().findFragmentByTag(NotAvailableProductsWarningDialogFragment.class.getSimpleName());
        return f == null ? null : (AlertDialog) ((NotAvailableProductsWarningDialogFragment) f).getDialog();
    }

    /** A slot reserved as a user does it: pickup at Prisma Rantakallio's point, its first slot. */
    static void reservePickupAtRantakallio(HomeActivity home) {
        // Pickup needs no street, so the street argument is left empty.
        reserve(home, "00100", R.id.layoutPickupOption, "Prisma Rantakallio, noutopiste");
    }

    /** A slot reserved as a user does it: home delivery to the given street in 00120 from the named store, its first slot. */
    static void reserveDelivery(HomeActivity home, String street, String store) {
        // Passing one street makes reserve go through the delivery address step.
        reserve(home, "00120", R.id.layoutDeliveryOption, store, street);
    }

    /**
     * Walks ReservationActivity's steps as a user would: postcode search, pickup or delivery
     * option, an address for delivery, then place, slot and confirmation. The street varargs are
     * empty for pickup; for delivery only street[0] is used.
     */
    private static void reserve(HomeActivity home, String zip, int option, String place, String... street) {
        ReservationActivity res = Robolectric.buildActivity(ReservationActivity.class, new Intent(home, ReservationActivity.class)).setup().get();
        // step(res) is null until the first fragment is attached, so both the fragment and its
        // search box are awaited.
        AppTestRule.waitUntil("search box", () -> step(res) != null && step(res).findViewById(R.id.searchBox) != null);
        ((EditText) step(res).findViewById(R.id.searchBox)).setText(zip);
        // The search counts as answered once both the pickup and the delivery counts are visible.
        AppTestRule.waitUntil("places in range", () -> step(res).findViewById(R.id.textViewNoOfPicupStores).getVisibility() == View.VISIBLE
                && step(res).findViewById(R.id.textViewDeliveryStores).getVisibility() == View.VISIBLE);
        step(res).findViewById(option).performClick();
        if (street.length > 0) {
            AppTestRule.waitUntil("address form", () -> step(res).findViewById(R.id.addressEt) != null);
            ((EditText) step(res).findViewById(R.id.addressEt)).setText(street[0]);
            ((EditText) step(res).findViewById(R.id.cityEt)).setText("Helsinki");
            step(res).findViewById(R.id.checkoutNext).performClick();
        }
        // After each Next click the container holds a new fragment, so views are looked up again
        // through step(res).
        AppTestRule.waitUntil("place list", () -> step(res).findViewById(R.id.placesRv) != null);
        RecyclerView places = step(res).findViewById(R.id.placesRv);
        AppTestRule.waitUntil("place rows", () -> row(places, place) != null);
        row(places, place).performClick();
        // The condition is already true, so this wait only gives pending main-thread work a chance
        // to run before Next is clicked.
        AppTestRule.waitUntil("the main looper", () -> true);
        step(res).findViewById(R.id.checkoutNext).performClick();
        AppTestRule.waitUntil("slot list", () -> step(res).findViewById(R.id.slotsRecyclerView) != null);
        RecyclerView slots = step(res).findViewById(R.id.slotsRecyclerView);
        // The wait needs more than one child because the second child is the one clicked; the doc
        // comments call it the first slot.
        AppTestRule.waitUntil("slot rows", () -> slots.getChildCount() > 1);
        slots.getChildAt(1).performClick();
        AppTestRule.waitUntil("the main looper", () -> true);
        step(res).findViewById(R.id.checkoutNext).performClick();
        SharedPrefsUtil prefs = new SharedPrefsUtil(home);
        // The reservation counts as made once it appears in SharedPrefsUtil, which is what the
        // tests then read.
        AppTestRule.waitUntil("reserved", () -> prefs.getReservation() != null);
    }

    static View step(ReservationActivity res) {
        // Returns the view of the fragment currently in R.id.container, or null when none is
        // attached.
        Fragment f = res.getSupportFragmentManager().findFragmentById(R.id.container);
        return f == null ? null : f.getView();
    }
}
