/*
 * Tests editing a placed order from OrderDetailsActivity against the server. Orders are placed
 * with OrderHistoryTest helpers and shown with open. Changes go through the screen's rows, dialog
 * fragments and the category, barcode and product screens, and results are checked on screen and
 * in the order read back with serverOrder. Child screens are not launched for real: their intents
 * are taken with started, built with Robolectric, and results are handed back by hand through
 * receiveResult or newIntent in the order back navigation delivers them. Two tests make a change
 * on the server while the screen is open to check refusals, and assertNoErrorWithin3s checks that
 * answers reaching closed dialogs log no error.
 */
package foodie.orders;

import static foodie.orders.OrderHistoryTest.CHEESE;
import static foodie.orders.OrderHistoryTest.MILK;
import static foodie.orders.OrderHistoryTest.RANTAKALLIO;
import static foodie.testing.AppTestRule.await;
import static foodie.testing.AppTestRule.item;
import static foodie.orders.OrderHistoryTest.started;
import static foodie.testing.AppTestRule.text;
import static foodie.orders.OrderHistoryTest.texts;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;

import com.arlib.floatingsearchview.FloatingSearchView;
import com.lordalio.Foodie.R;

import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import java.net.HttpURLConnection;
import java.net.URL;

import barcodereader.BarcodeCaptureActivity;
import foodie.apiresponses.cart.ShoppingItem;
import foodie.apiresponses.order.Order;
import foodie.category.CategoryActivity;
import foodie.home.HomeActivity;
import foodie.orderdetails.OrderDetailsActivity;
import foodie.orderediting.messages.EditMessagesDialogFragment;
import foodie.orderediting.payment.EditPaymentMethodDialogFragment;
import foodie.orderediting.slots.SlotEditDialogFragment;
import foodie.productdetails.ProductDetailActivity;
import foodie.products.ProductListActivity;
import foodie.testing.AppTestRule;
import foodie.util.FoodieApiUtil;
import stubserver.StubServer;

/** Changing a placed order from its details screen; the server recomputes it. */
@RunWith(RobolectricTestRunner.class)
public class OrderEditingTest {
    /**
     * JUnit wraps every test in this rule; AppTestRule also gives waitUntil, await, item and text.
     */
    @Rule
    public AppTestRule app = new AppTestRule();

    /**
     * The bread row's name as listed under breads; its 1.99 price is part of the repriced total in
     * the first test.
     */
    static final String RYE_BREAD = "Ruisleipä 6 kpl 360 g"; // 1.99

    @Test
    public void productsChangedOnDetailsAndAddedFromCategoriesAreSavedAndRepriced() {
        HomeActivity home = OrderHistoryTest.signedIn();
        // A pickup order with one milk and one cheese, whose server id the details screen is
        // opened with.
        int id = OrderHistoryTest.pickupOrder(home, 0, MILK, "1", CHEESE, "1");
        ActivityController<OrderDetailsActivity> c = open(home, id);
        OrderDetailsActivity d = c.get();
        RecyclerView rows = d.findViewById(R.id.entryListRecyclerView);
        // Tapping + raises the amount on screen and shows the modify bar, which stays until
        // changes are applied or discarded.
        row(rows, "Kevytmaito").findViewById(R.id.addToCart).performClick();
        assertEquals(View.VISIBLE, d.findViewById(R.id.orderModifyDialog).getVisibility());
        // The substitute icon turns off replacement for the cheese, which the saved order reports
        // as false.
        row(rows, "Edam-juusto").findViewById(R.id.substituteIcon).performClick();
        row(rows, "Edam-juusto").findViewById(R.id.changeNote).performClick();
        AlertDialog note = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) note.findViewById(R.id.pickerNote)).setText("  kypsä ");
        // The note text is trimmed before it reaches the row and the server: "  kypsä " becomes
        // "kypsä".
        note.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        AppTestRule.waitUntil("note on the row", () -> "kypsä".equals(text(row(rows, "Edam-juusto"), R.id.noteField)));

        // "add products": the category screen edits the order through a product list, then its bar applies the changes
        d.findViewById(R.id.addProductsTv).performClick();
        // Add products starts the category screen; its intent is taken and the activity built by
        // hand from it.
        Intent ci = started(d, CategoryActivity.class);
        CategoryActivity cat = Robolectric.buildActivity(CategoryActivity.class, ci).setup().get();
        RecyclerView categories = cat.findViewById(R.id.categoryRv);
        // Categories arrive asynchronously, so both the adapter and the bread category row are
        // waited for.
        AppTestRule.waitUntil("categories", () -> categories.getAdapter() != null && row(categories, "Leivät") != null);
        row(categories, "Leivät").findViewById(R.id.categoryListItemRow).performClick();
        Intent li = started(cat, ProductListActivity.class);
        ProductListActivity list = Robolectric.buildActivity(ProductListActivity.class, li).setup().get();
        RecyclerView products = list.findViewById(R.id.recView);
        // The product list loads its rows asynchronously; the bread row is found by its full name.
        AppTestRule.waitUntil("breads", () -> products.getAdapter() != null && row(products, RYE_BREAD) != null);
        row(products, RYE_BREAD).findViewById(R.id.addToCart).performClick();
        // Back sets the list's result; the category screen then gets that result code and intent
        // as if the list had returned.
        list.onBackPressed();
        shadowOf(cat).receiveResult(li, shadowOf(list).getResultCode(), shadowOf(list).getResultIntent());
        // Applying starts the details screen again; newIntent hands that intent to the existing
        // details activity instead of building a new one.
        cat.findViewById(R.id.applyChanges).performClick();
        Intent back = started(cat, OrderDetailsActivity.class);
        c.newIntent(back);

        // Goods 2.10 + 3.99 + 1.99 = 8.08, plus 3.90 + 2.90 + 0.60 = 15.48.
        AppTestRule.waitUntil("saved", () -> d.getString(R.string.order_updated).equals(ShadowToast.getTextOfLatestToast())
                && "15,48€".equals(text(d, R.id.servicePrice))); // 2 x 1.05 + 3.99 + 1.99, 3.90 collection, 2.90 on delivery, 0.60 bags
        assertEquals(View.GONE, d.findViewById(R.id.orderModifyDialog).getVisibility());
        // Three distinct products now: milk, cheese and bread, so the plural string with quantity
        // 3 is expected.
        assertEquals(d.getResources().getQuantityString(R.plurals.product, 3, 3), text(d, R.id.productCount));
        Order saved = serverOrder(d, id);
        // The server keeps each change: milk at 2, cheese without replacement and with its trimmed
        // note, bread added once.
        assertEquals(2.0, entry(saved, "Kevytmaito").getAmount(), 0.001);
        assertFalse(entry(saved, "Edam-juusto").getAllowReplace());
        assertEquals("kypsä", entry(saved, "Edam-juusto").getNotesStringList().get(0));
        assertEquals(1.0, entry(saved, "Ruisleipä").getAmount(), 0.001);
    }

    /** Barcode scan in order editing: the scanned product opens in editing mode, and the order it changes comes back to be saved. */
    @Test
    public void scannedProductIsAddedToTheOrderBeingEdited() {
        HomeActivity home = OrderHistoryTest.signedIn();
        int id = OrderHistoryTest.pickupOrder(home, 0, MILK, "1");
        ActivityController<OrderDetailsActivity> c = open(home, id);
        OrderDetailsActivity d = c.get();
        d.findViewById(R.id.addProductsTv).performClick();
        Intent ci = started(d, CategoryActivity.class);
        CategoryActivity cat = Robolectric.buildActivity(CategoryActivity.class, ci).setup().get();
        FloatingSearchView bar = cat.findViewById(R.id.floatingSearchView);
        // The scan control is one of the search bar's touchable views, found by its content
        // description; every view so described is clicked.
        for (View v : bar.getTouchables()) if ("Scan".contentEquals(String.valueOf(v.getContentDescription()))) v.performClick();
        Intent si = started(cat, BarcodeCaptureActivity.class);
        BarcodeCaptureActivity scan = Robolectric.buildActivity(BarcodeCaptureActivity.class, si).setup().get();
        ((EditText) scan.findViewById(R.id.barcodeInput)).setText(CHEESE);
        scan.findViewById(R.id.barcodeSubmit).performClick();
        Intent pi = started(scan, ProductDetailActivity.class);
        ProductDetailActivity p = Robolectric.buildActivity(ProductDetailActivity.class, pi).setup().get();
        // The product opens in order-editing mode, shown by its add-to-cart container becoming
        // visible.
        AppTestRule.waitUntil("editing the order", () -> p.findViewById(R.id.addToCartContainer).getVisibility() == View.VISIBLE);
        p.findViewById(R.id.addToCart).performClick();
        // Results go back in reverse order of opening: product to scanner, which finishes itself,
        // then scanner to category.
        p.onBackPressed();
        shadowOf(scan).receiveResult(pi, shadowOf(p).getResultCode(), shadowOf(p).getResultIntent());
        assertTrue(scan.isFinishing());
        shadowOf(cat).receiveResult(si, shadowOf(scan).getResultCode(), shadowOf(scan).getResultIntent());
        cat.findViewById(R.id.applyChanges).performClick();
        // newIntent reaches the existing details activity, which saves the edited order.
        c.newIntent(started(cat, OrderDetailsActivity.class));

        AppTestRule.waitUntil("saved", () -> d.getString(R.string.order_updated).equals(ShadowToast.getTextOfLatestToast()));
        // Cheese is added once and the milk stays at one.
        assertEquals(1.0, entry(serverOrder(d, id), "Edam-juusto").getAmount(), 0.001);
        assertEquals(1.0, entry(serverOrder(d, id), "Kevytmaito").getAmount(), 0.001);
    }

    @Test
    public void lastProductDownToZeroAsksToCancelTheOrder() {
        HomeActivity home = OrderHistoryTest.signedIn();
        int id = OrderHistoryTest.pickupOrder(home, 0, MILK, "1");
        OrderDetailsActivity d = open(home, id).get();
        // Deducting the only product would leave the order empty, so a cancel confirmation appears
        // instead of a lower amount.
        row(d.findViewById(R.id.entryListRecyclerView), "Kevytmaito").findViewById(R.id.deductFromCart).performClick();
        AlertDialog ask = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(ask.isShowing());
        assertEquals(d.getString(R.string.order_history_cancel_confirm_text), ((android.widget.TextView) ask.findViewById(android.R.id.message)).getText().toString());
        // Declining leaves the order as it was: status 1 and its single entry.
        ask.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        assertEquals(1, serverOrder(d, id).getStatus());
        assertEquals(1, serverOrder(d, id).getEntries().size());
    }

    @Test
    public void changesToOrderClosedMeanwhileAreRefused() throws Exception {
        HomeActivity home = OrderHistoryTest.signedIn();
        int id = OrderHistoryTest.pickupOrder(home, 0, MILK, "1");
        OrderDetailsActivity d = open(home, id).get();
        row(d.findViewById(R.id.entryListRecyclerView), "Kevytmaito").findViewById(R.id.addToCart).performClick();
        // the order is cancelled elsewhere (another device) before the changes are applied
        JSONObject cancel = new JSONObject().put("order_id", id).put("crc", serverOrder(d, id).getCrc());
        assertEquals(200, await(new FoodieApiUtil(d).cancelOrder(cancel)).getStatus());
        // Applying after the cancel is refused: the toast shows, the server amount stays 1, and
        // the screen drops the pending +1 and hides the bar.
        d.findViewById(R.id.applyChanges).performClick();
        AppTestRule.waitUntil("refused", () -> d.getString(R.string.order_editing_changes_not_allowed_error).equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(1.0, entry(serverOrder(d, id), "Kevytmaito").getAmount(), 0.001);
        AppTestRule.waitUntil("changes dropped", () -> amount(d, "Kevytmaito").startsWith("1 ")
                && d.findViewById(R.id.orderModifyDialog).getVisibility() == View.GONE);
    }

    @Test
    public void discardedChangesAreUndone() {
        HomeActivity home = OrderHistoryTest.signedIn();
        int id = OrderHistoryTest.pickupOrder(home, 0, MILK, "1", CHEESE, "1");
        OrderDetailsActivity d = open(home, id).get();
        row(d.findViewById(R.id.entryListRecyclerView), "Kevytmaito").findViewById(R.id.addToCart).performClick();
        assertTrue(amount(d, "Kevytmaito").startsWith("2 "));
        // Discarding asks for confirmation; the positive button confirms and the amount on screen
        // goes back to the saved one.
        d.findViewById(R.id.cancelChanges).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        AppTestRule.waitUntil("undone", () -> amount(d, "Kevytmaito").startsWith("1 "));
        assertEquals(View.GONE, d.findViewById(R.id.orderModifyDialog).getVisibility());
        // Nothing reached the server, so the saved amount is still 1.
        assertEquals(1.0, entry(serverOrder(d, id), "Kevytmaito").getAmount(), 0.001);
    }

    /** An order paid online that grows beyond the amount reserved (total + 15 %) is paid again online. */
    @Test
    public void paidOnlineOrderThatCostsMoreIsPaidAgain() throws Exception {
        HomeActivity home = OrderHistoryTest.signedIn();
        // The order is already paid online through the checkout's finalize step, so the details
        // screen shows card payment.
        int id = paidOnlinePickupOrder(home, MILK, "1");
        ActivityController<OrderDetailsActivity> c = open(home, id);
        OrderDetailsActivity d = c.get();
        assertEquals(d.getString(R.string.card_payment_title), text(d, R.id.textPaymentMethod));
        assertEquals("5,55€", text(d, R.id.textOrderPrice));      // 1.05 + 3.90 collection + 0.60 bags
        // 5.55 x 1.15 = 6.3825, shown as 6,38€ in total and 0,83€ as the margin.
        assertEquals("0,83€", text(d, R.id.textAdditionalPrice)); // 15 % safety margin
        assertEquals("6,38€", text(d, R.id.textTotalPrice));      // reserved from the card
        RecyclerView rows = d.findViewById(R.id.entryListRecyclerView);
        // Two taps raise the milk from 1 to 3, making the order cost more than the reserved 6.38.
        row(rows, "Kevytmaito").findViewById(R.id.addToCart).performClick();
        row(rows, "Kevytmaito").findViewById(R.id.addToCart).performClick();
        d.findViewById(R.id.applyChanges).performClick();

        // Applying a dearer order opens the payment dialog with a visible web view instead of
        // saving at once.
        EditPaymentMethodDialogFragment pay = dialog(d, EditPaymentMethodDialogFragment.class);
        WebView web = pay.requireView().findViewById(R.id.paymentWebView);
        assertEquals(View.VISIBLE, web.getVisibility());
        payOnPage(web);
        // 3 x 1.05 + 3.90 + 0.60 = 7.65; no pay-on-delivery fee, since payment is online.
        AppTestRule.waitUntil("paid and reloaded", () -> pay.getDialog() == null && "7,65€".equals(text(d, R.id.servicePrice)));
        // 7.65 x 1.15 = 8.7975, rounded to 8,80€ reserved.
        assertEquals("8,80€", text(d, R.id.textTotalPrice)); // 7.65 + 15 %
        assertEquals(View.GONE, d.findViewById(R.id.orderModifyDialog).getVisibility());
        assertEquals(1, serverOrder(d, id).getPaymentStatus());
    }

    @Test
    public void slotChangeMovesOrderToChosenSlot() {
        HomeActivity home = OrderHistoryTest.signedIn();
        int id = OrderHistoryTest.pickupOrder(home, 0, MILK, "1");
        OrderDetailsActivity d = open(home, id).get();
        // The order starts in the 10:00 to 12:00 slot; the date text ends with that range.
        assertTrue(text(d, R.id.dateText).endsWith("| 10:00 - 12:00"));
        d.findViewById(R.id.changeSlotBtn).performClick();
        SlotEditDialogFragment f = dialog(d, SlotEditDialogFragment.class);
        RecyclerView slots = f.requireView().findViewById(R.id.slotsRecyclerView);
        // More than three adapter items must exist before position 2 is read.
        AppTestRule.waitUntil("slots", () -> slots.getAdapter() != null && slots.getAdapter().getItemCount() > 3);
        View second = item(slots, 2); // the first day's header, then its slots
        assertTrue(texts(second), texts(second).contains("14:00"));
        second.performClick();
        // The tap stores the chosen slot in the fragment; save before that would close the dialog
        // unchanged.
        AppTestRule.waitUntil("slot chosen", () -> f.getSelectedSlot() != null);
        f.requireView().findViewById(R.id.slotSelectionSave).performClick();
        AppTestRule.waitUntil("moved", () -> text(d, R.id.dateText).endsWith("| 14:00 - 16:00"));
        assertEquals(d.getString(R.string.delivery_slot_changed), ShadowToast.getTextOfLatestToast());
        assertEquals("14:00", serverOrder(d, id).getDeliverySlot().getDeliveryStartTime());
        // A successful save closes the dialog, so getDialog returns null.
        assertNull(f.getDialog());

        // closed while the next save runs: its answer no longer reaches the closed dialog
        d.findViewById(R.id.changeSlotBtn).performClick();
        SlotEditDialogFragment closed = dialog(d, SlotEditDialogFragment.class);
        RecyclerView closedSlots = closed.requireView().findViewById(R.id.slotsRecyclerView);
        AppTestRule.waitUntil("slots", () -> closedSlots.getAdapter() != null && closedSlots.getAdapter().getItemCount() > 3);
        item(closedSlots, 1).performClick();
        AppTestRule.waitUntil("slot chosen", () -> closed.getSelectedSlot() != null);
        closed.requireView().findViewById(R.id.slotSelectionSave).performClick();
        // The dismiss is committed at once by executePendingTransactions, so the save's answer
        // arrives after the dialog has closed.
        closed.dismiss();
        d.getSupportFragmentManager().executePendingTransactions();
        assertNoErrorWithin3s();
    }

    @Test
    public void slotDialogRestoredAfterRotationStillSavesTheChosenSlot() {
        HomeActivity home = OrderHistoryTest.signedIn();
        int id = OrderHistoryTest.pickupOrder(home, 0, MILK, "1");
        ActivityController<OrderDetailsActivity> ctl = open(home, id);
        ctl.get().findViewById(R.id.changeSlotBtn).performClick();
        dialog(ctl.get(), SlotEditDialogFragment.class);
        // recreate destroys and rebuilds the activity; the dialog found afterwards is the restored
        // fragment, not the instance from before.
        ctl.recreate();
        SlotEditDialogFragment f = dialog(ctl.get(), SlotEditDialogFragment.class);
        RecyclerView slots = f.requireView().findViewById(R.id.slotsRecyclerView);
        AppTestRule.waitUntil("slots", () -> slots.getAdapter() != null && slots.getAdapter().getItemCount() > 3);
        item(slots, 2).performClick();
        AppTestRule.waitUntil("slot chosen", () -> f.getSelectedSlot() != null);
        f.requireView().findViewById(R.id.slotSelectionSave).performClick();
        // The restored dialog still saves: it closes and the server's slot starts at 14:00.
        AppTestRule.waitUntil("saved", () -> f.getDialog() == null);
        assertEquals("14:00", serverOrder(ctl.get(), id).getDeliverySlot().getDeliveryStartTime());
    }

    @Test
    public void slotDialogSavedWithoutChoiceClosesUnchanged() {
        HomeActivity home = OrderHistoryTest.signedIn();
        int id = OrderHistoryTest.pickupOrder(home, 0, MILK, "1");
        OrderDetailsActivity d = open(home, id).get();
        d.findViewById(R.id.changeSlotBtn).performClick();
        SlotEditDialogFragment f = dialog(d, SlotEditDialogFragment.class);
        RecyclerView slots = f.requireView().findViewById(R.id.slotsRecyclerView);
        AppTestRule.waitUntil("slots", () -> slots.getAdapter() != null);
        // Save with no slot chosen closes the dialog and leaves the server's slot at 10:00.
        f.requireView().findViewById(R.id.slotSelectionSave).performClick();
        AppTestRule.waitUntil("closed", () -> f.getDialog() == null);
        assertEquals("10:00", serverOrder(d, id).getDeliverySlot().getDeliveryStartTime());
    }

    @Test
    public void paymentChangedToOnlineIsNotTakenUntilPaid() throws Exception {
        HomeActivity home = OrderHistoryTest.signedIn();
        int id = OrderHistoryTest.pickupOrder(home, 0, MILK, "1");
        OrderDetailsActivity d = open(home, id).get();
        assertEquals(d.getString(R.string.payment_pay_on_delivery), text(d, R.id.textPaymentMethod));
        // Online payment is chosen from the dialog and its payment page opened; the server has not
        // marked this order paid yet.
        WebView web = chooseOnline(d);
        payOnPage(web);
        AppTestRule.waitUntil("not paid", () -> d.getString(R.string.payment_failure).equals(ShadowToast.getTextOfLatestToast()));
        // The failed payment leaves the payment status at 0.
        assertEquals(0, serverOrder(d, id).getPaymentStatus());

        // Marked paid on the server, the order opened fresh already reports card payment.
        StubServer.markPaid(id);
        OrderDetailsActivity again = open(home, id).get();
        assertEquals(d.getString(R.string.card_payment_title), text(again, R.id.textPaymentMethod));
        payOnPage(chooseOnline(again));
        // 5.55 x 1.15 = 6.3825, shown as 6,38€ once the payment is through.
        AppTestRule.waitUntil("paid", () -> "6,38€".equals(text(again, R.id.textTotalPrice))); // 1.05 + 3.90 + 0.60, + 15 % reserved
        Order paid = serverOrder(d, id);
        assertEquals(1, paid.getPaymentStatus());
        // The total returns to 1.05 + 3.90 + 0.60 = 5.55, without the 2.90 charged for payment on
        // delivery.
        assertEquals(5.55, paid.getTotalPrice(), 0.001); // no pay-on-delivery fee any more
    }

    @Test
    public void messagesToPickerAndDriverAreSaved() {
        HomeActivity home = OrderHistoryTest.signedIn();
        // Only a delivery order gets a second message block, for the driver, next to the picker's.
        int id = OrderHistoryTest.deliveryOrder(home, RANTAKALLIO, "00100", 0, false, MILK, "1");
        OrderDetailsActivity d = open(home, id).get();
        ViewGroup messages = d.findViewById(R.id.messagesLayout);
        assertEquals(d.getString(R.string.note_to_picker_hint), ((android.widget.TextView) messages.getChildAt(0).findViewById(R.id.textInfoFirst)).getHint().toString());
        // Block 0 holds the picker's message and block 1 the driver's; leading and trailing spaces
        // are trimmed before display and save.
        writeMessage(d, 0, "  Soita ovikelloa ");
        // The layout keeps exactly two blocks; a saved message replaces the block's text and adds
        // no new block.
        AppTestRule.waitUntil("picker note shown", () -> messages.getChildCount() == 2 && "Soita ovikelloa".equals(text(messages.getChildAt(0), R.id.textInfoFirst)));
        writeMessage(d, 1, "Koodi 1234");
        AppTestRule.waitUntil("driver note shown", () -> messages.getChildCount() == 2 && "Koodi 1234".equals(text(messages.getChildAt(1), R.id.textInfoFirst)));
        Order o = serverOrder(d, id);
        assertEquals("Soita ovikelloa", o.getCollectorMessage());
        assertEquals("Koodi 1234", o.getDriverMessage());
    }

    @Test
    public void messageToOrderChangedMeanwhileIsRefused() {
        HomeActivity home = OrderHistoryTest.signedIn();
        int id = OrderHistoryTest.pickupOrder(home, 0, MILK, "1");
        OrderDetailsActivity d = open(home, id).get();
        ViewGroup messages = d.findViewById(R.id.messagesLayout);
        messages.getChildAt(0).findViewById(R.id.changeInfoBtn).performClick();
        EditMessagesDialogFragment f = dialog(d, EditMessagesDialogFragment.class);
        // the order changes elsewhere (another device) while the dialog is open
        assertTrue(await(new FoodieApiUtil(d).orderUpdateCollectorMessage(serverOrder(d, id), "Ovelle")).getMessage().getUpdated());
        ((EditText) f.requireView().findViewById(R.id.editMessageEt)).setText("Soita");
        f.requireView().findViewById(R.id.saveBtn).performClick();
        // The refusal shows a toast and closes the dialog, and the server keeps the message set
        // elsewhere.
        AppTestRule.waitUntil("refused", () -> "The order has changed".equals(ShadowToast.getTextOfLatestToast()) && f.getDialog() == null);
        assertEquals("Ovelle", serverOrder(d, id).getCollectorMessage());

        // closed while the save runs: the refusal no longer reaches the closed dialog
        messages.getChildAt(0).findViewById(R.id.changeInfoBtn).performClick();
        EditMessagesDialogFragment closed = dialog(d, EditMessagesDialogFragment.class);
        // Save then an immediate dismiss, committed at once, so the answer arrives after the
        // dialog is gone.
        closed.requireView().findViewById(R.id.saveBtn).performClick();
        closed.dismiss();
        d.getSupportFragmentManager().executePendingTransactions();
        assertNoErrorWithin3s();
    }

    // shared

    /** No request answers into a closed screen: the app's RxJava handler logs what a callback throws. */
    static void assertNoErrorWithin3s() {
        // Counts logs under the handler's tag before waiting, so only errors logged during the
        // next three seconds make the counts differ.
        int errors = ShadowLog.getLogsForTag("defaultErrorHandler").size();
        long end = System.currentTimeMillis() + 3000;
        // The condition depends on the clock alone, so the wait ends once three seconds of wall
        // time have passed.
        AppTestRule.waitUntil("the answer's time", () -> System.currentTimeMillis() > end);
        assertEquals(errors, ShadowLog.getLogsForTag("defaultErrorHandler").size());
    }

    static ActivityController<OrderDetailsActivity> open(Context c, int id) {
        // The id is passed as a String extra named orderId, though the callers hold it as an int.
        Intent i = new Intent(c, OrderDetailsActivity.class).putExtra("orderId", String.valueOf(id));
        ActivityController<OrderDetailsActivity> ctl = Robolectric.buildActivity(OrderDetailsActivity.class, i).setup();
        OrderDetailsActivity d = ctl.get();
        // The screen counts as shown once its id text matches, the loader is gone and the list has
        // an adapter, so callers may use rows at once.
        AppTestRule.waitUntil("order shown", () -> text(d, R.id.orderId).equals(String.valueOf(id))
                && d.findViewById(R.id.orderDetailsLoader).getVisibility() == View.GONE
                && ((RecyclerView) d.findViewById(R.id.entryListRecyclerView)).getAdapter() != null);
        // The controller is returned so tests can recreate the activity or deliver new intents to
        // it.
        return ctl;
    }

    /** A click & collect order paid online when placed: the test lets the billing stand-in take it, then the app finalizes. */
    static int paidOnlinePickupOrder(Context c, String... items) {
        int id = OrderHistoryTest.place(c, RANTAKALLIO, 1, 501, "00100", 0, true, items);
        // The order is marked paid on the server before finalizing, so the finalize step finds it
        // paid.
        StubServer.markPaid(id);
        // what the checkout's payment view does after the page's redirect
        await(new FoodieApiUtil(c).finalizeOrder(Uri.parse(OrderHistoryTest.checkoutUrl).getQueryParameter("session")));
        // The payment status is 1 once the finalize step has gone through.
        assertEquals(1, serverOrder(c, id).getPaymentStatus());
        return id;
    }

    static WebView chooseOnline(OrderDetailsActivity d) {
        d.findViewById(R.id.changePaymentTypeBtn).performClick();
        EditPaymentMethodDialogFragment f = dialog(d, EditPaymentMethodDialogFragment.class);
        View v = f.requireView();
        // Both the method list and the online card must be visible before tapping, as the options
        // arrive asynchronously.
        AppTestRule.waitUntil("payment options", () -> v.findViewById(R.id.paymentMethodsView).getVisibility() == View.VISIBLE
                && v.findViewById(R.id.onlinePaymentCv).getVisibility() == View.VISIBLE);
        v.findViewById(R.id.onlinePaymentCv).performClick();
        v.findViewById(R.id.saveBtn).performClick();
        WebView web = v.findViewById(R.id.paymentWebView);
        // The web view must be visible and have loaded a URL, since payOnPage reads the session
        // from that URL.
        AppTestRule.waitUntil("payment page", () -> web.getVisibility() == View.VISIBLE && shadowOf(web).getLastLoadedUrl() != null);
        return web;
    }

    /** Taps "pay" on the billing stand-in's page; its redirect goes to the payment view's web client. */
    static void payOnPage(WebView web) throws Exception {
        // The session comes from the last URL loaded into this web view, not from checkout state
        // as in CheckoutTest.
        String session = Uri.parse(shadowOf(web).getLastLoadedUrl()).getQueryParameter("session");
        HttpURLConnection c = (HttpURLConnection) new URL("http://127.0.0.1:8931/pay/complete?session=" + session).openConnection();
        // Redirects are not followed, so the header read is the redirect's own Location.
        c.setInstanceFollowRedirects(false);
        String location = c.getHeaderField("Location");
        c.disconnect();
        // The redirect target goes straight to the dialog's WebViewClient, as a navigation from
        // the page would.
        Shadows.shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, location);
    }

    static void writeMessage(OrderDetailsActivity d, int block, String message) {
        ViewGroup messages = d.findViewById(R.id.messagesLayout);
        // block picks the message row: 0 for the picker, 1 for the driver on a delivery order.
        messages.getChildAt(block).findViewById(R.id.changeInfoBtn).performClick();
        EditMessagesDialogFragment f = dialog(d, EditMessagesDialogFragment.class);
        ((EditText) f.requireView().findViewById(R.id.editMessageEt)).setText(message);
        f.requireView().findViewById(R.id.saveBtn).performClick();
        // The dialog closes only after the server has answered the save.
        AppTestRule.waitUntil("dialog closed", () -> f.getDialog() == null);
    }

    /** The newest shown dialog fragment of this class, once its view is made. */
    static <T extends DialogFragment> T dialog(FragmentActivity a, Class<T> cls) {
        Fragment[] found = new Fragment[1];
        AppTestRule.waitUntil(cls.getSimpleName(), () -> {
            // Every poll scans all fragments and keeps the last match, so with several the last
            // one in the manager's list wins.
            for (Fragment f : a.getSupportFragmentManager().getFragments())
                if (cls.isInstance(f) && f.getView() != null && ((DialogFragment) f).getDialog() != null) found[0] = f;
            return found[0] != null;
        });
        return cls.cast(found[0]);
    }

    static Order serverOrder(Context c, int id) {
        // await blocks on the details call; getMessage holds the order as the server has it now.
        return await(new FoodieApiUtil(c).getOrderDetails(String.valueOf(id))).getMessage();
    }

    static ShoppingItem entry(Order o, String name) {
        // Returns the first entry whose display name contains the text, else throws AssertionError
        // naming the product.
        for (ShoppingItem i : o.getEntries()) if (i.getEntry().getDisplayName().contains(name)) return i;
        throw new AssertionError("no product " + name);
    }

    /** The amount a product row of the details screen shows. */
    static String amount(OrderDetailsActivity d, String product) {
        // Reads the quantity text from the product's row, for example a value starting with "2 "
        // after one tap on +.
        return text(row(d.findViewById(R.id.entryListRecyclerView), product), R.id.controllerQuantity);
    }

    static View row(RecyclerView rv, String text) {
        // Goes over adapter positions rather than laid-out children, fetching each row through
        // item; the adapter must be set or getAdapter returns null.
        for (int i = 0; i < rv.getAdapter().getItemCount(); i++) {
            View v = item(rv, i);
            if (texts(v).contains(text)) return v;
        }
        return null;
    }
}
