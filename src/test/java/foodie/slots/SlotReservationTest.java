/*
 * Robolectric tests of reserving a pickup or delivery slot from the home drawer, and of what
 * follows from it. They cover the reservation JSON kept in shared preferences, the expiry alarm,
 * the drawer row's text, and extending or cancelling the reservation from its dialog or from the
 * expiry notification's actions. Every test runs with the default time zone set to Helsinki and
 * restored afterwards. The shared steps at the bottom must be called in order: signedIn, then
 * openReservation, then search and the choice of pickup or delivery, then
 * reserveFirstPlaceAndSlot, which returns only once the reservation screen has started
 * HomeActivity. StubServer.ageReservations moves held reservations forward in time on the server
 * side, which is how the longest-hold limit is reached.
 */
package foodie.slots;

import static foodie.testing.AppTestRule.drawerItem;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.SystemClock;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;
import androidx.startup.InitializationProvider;

import com.google.gson.Gson;
import com.lordalio.Foodie.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowToast;

import java.text.SimpleDateFormat;
import java.time.LocalDate;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.Locale;
import java.util.TimeZone;

import foodie.apiresponses.category.Children;
import foodie.home.HomeActivity;
import foodie.login.LoginActivity;
import foodie.profile.ProfileDataUtil;
import foodie.slots.reservation.DeliveryType;
import foodie.slots.reservation.ReservationActivity;
import foodie.slots.reservation.actions.ActionsReservationDialogFragment;
import foodie.slots.reservation.address.AddressFormReservationFragment;
import foodie.slots.reservation.places.SelectedPlace;
import foodie.slots.reservation.slots.SlotReservation;
import foodie.slots.reservation.slots.expiration.SlotReservationExpirationBroadcastReceiver;
import foodie.testing.AppTestRule;
import foodie.util.SharedPrefsUtil;
import foodie.util.UserUtil;
import stubserver.StubServer;

/** Reserving a delivery or pickup slot ahead, and extending or cancelling it from its dialog or the expiry notification. */
@RunWith(RobolectricTestRunner.class)
public class SlotReservationTest {
    /**
     * A fresh rule for each test; its static waitUntil polls a labelled condition while the app
     * works asynchronously, and drawerItem taps a drawer entry by its title.
     */
    @Rule
    public AppTestRule app = new AppTestRule();

    private static final ZoneId HELSINKI = ZoneId.of("Europe/Helsinki");
    /**
     * The JVM's default zone before the test, kept so that restoreZone can put it back.
     */
    private TimeZone zone;

    /** The users are in Finland: the device shows times in Helsinki time. */
    @Before
    public void helsinki() {
        // The previous default is saved before it is replaced; without restoreZone other tests in
        // the same JVM would run in Helsinki time.
        zone = TimeZone.getDefault();
        TimeZone.setDefault(TimeZone.getTimeZone(HELSINKI));
    }

    @After
    public void restoreZone() {
        TimeZone.setDefault(zone);
    }

    @Test
    public void reservingPickupSlotStoresItArmsAlarmAndShowsItInDrawer() throws Exception {
        HomeActivity home = signedIn();
        ReservationActivity res = openReservation(home);
        View choose = step(res);
        search(choose, "00100");
        TextView pickupCount = choose.findViewById(R.id.textViewNoOfPicupStores);
        // The count is formatted into the resource as the string "1", which matches one pickup
        // store near that postal code.
        assertEquals(home.getString(R.string.reservation_pickup_locations_count, "1"), pickupCount.getText().toString());
        choose.findViewById(R.id.layoutPickupOption).performClick();
        reserveFirstPlaceAndSlot(res);

        // Reads the reservation back from the JSON the app stored, rather than from the screens.
        SlotReservation r = reservation(home);
        assertEquals(DeliveryType.PICKUP, r.getDeliveryType());
        assertEquals("Prisma Rantakallio, noutopiste", r.getName());
        assertEquals(Integer.valueOf(501), r.getPickupLocationId());
        assertEquals(tomorrow(), r.getDeliveryDate());
        assertEquals(3.9, r.getPrice(), 0.001);
        assertEquals(home.getString(R.string.reservation_slot_reserved), ShadowToast.getTextOfLatestToast());
        // The last used places are stored as a JSON array of SelectedPlace; after one reservation
        // it holds exactly the place just reserved.
        SelectedPlace[] lastUsed = new Gson().fromJson(new SharedPrefsUtil(home).getLastReservedSlotPlaces(), SelectedPlace[].class);
        assertEquals(1, lastUsed.length);
        assertEquals(Integer.valueOf(501), lastUsed[0].getPlace().getPickupLocationId());

        // The expiry alarm uses elapsed realtime with wakeup and is due 50 minutes on, 50 * 60 *
        // 1000 = 3,000,000 ms, within one second; its PendingIntent must be immutable.
        ShadowAlarmManager.ScheduledAlarm alarm = alarms(home).peekNextScheduledAlarm();
        assertEquals(AlarmManager.ELAPSED_REALTIME_WAKEUP, alarm.getType());
        assertEquals(SystemClock.elapsedRealtime() + 50 * 60 * 1000, alarm.getTriggerAtMs(), 1000);
        assertTrue(shadowOf(alarm.operation).isImmutable());

        // The expected drawer text comes from the same resource, with tomorrow as dd-MM-yyyy, the
        // slot's hours, the price formatted with "%.2f" in the default locale on both sides, and
        // the expiry as HH:mm.
        String expected = home.getString(R.string.reservation_active_description, dayMonthYear(), "10:00 - 12:00",
                String.format("%.2f", 3.9), hourMinute(r.getExpirationTime()));
        assertEquals(expected, drawerRow(home, R.string.reservation));

        // a phone set to another zone still shows the slot in the store's time
        TimeZone.setDefault(TimeZone.getTimeZone("UTC"));
        assertEquals(expected, drawerRow(home, R.string.reservation));
    }

    @Test
    public void reservingDeliverySlotChecksAddressAndListsDeliveringStores() throws Exception {
        HomeActivity home = signedIn();
        ReservationActivity res = openReservation(home);
        View choose = step(res);
        search(choose, "00120");
        choose.findViewById(R.id.layoutDeliveryOption).performClick();
        // Choosing delivery replaces the step fragment with the address form, so the test waits
        // for that fragment before touching its views.
        AppTestRule.waitUntil("address form", () -> fragment(res) instanceof AddressFormReservationFragment);
        View form = step(res);
        // The postal code searched on the previous step is carried over into the form.
        assertEquals("00120", ((TextView) form.findViewById(R.id.zipCodeEt)).getText().toString());
        ((EditText) form.findViewById(R.id.addressEt)).setText("Mannerheimintie 1");
        ((EditText) form.findViewById(R.id.cityEt)).setText("Helsinki");
        form.findViewById(R.id.checkoutNext).performClick();
        AppTestRule.waitUntil("delivering stores", () -> step(res).findViewById(R.id.placesRv) != null);
        RecyclerView places = step(res).findViewById(R.id.placesRv);
        // Exactly two delivering stores are expected for this postal code before one is picked.
        AppTestRule.waitUntil("store rows", () -> places.getChildCount() == 2);
        assertEquals(home.getString(R.string.reservation_delivery_title), ((TextView) step(res).findViewById(R.id.title)).getText().toString());
        // For delivery the slot list's title is "Free delivery times", as returned by
        // reserveFirstPlaceAndSlot.
        assertEquals("Free delivery times", reserveFirstPlaceAndSlot(res));

        SlotReservation r = reservation(home);
        assertEquals(DeliveryType.DELIVERY, r.getDeliveryType());
        // A delivery reservation stores 0 as its pickup location id.
        assertEquals(Integer.valueOf(0), r.getPickupLocationId());
        assertEquals(tomorrow(), r.getDeliveryDate());
        // Both stores deliver to 00120; the selected store is listed first.
        assertEquals("Prisma Rantakallio", r.getName());
        // The delivery fee of the store's area and the service charge.
        assertEquals(7.9 + 3.9, r.getPrice(), 0.001);
    }

    @Test
    public void addressFormWithBlankStreetStaysWithoutAsking() throws Exception {
        HomeActivity home = signedIn();
        ReservationActivity res = openReservation(home);
        search(step(res), "00100");
        step(res).findViewById(R.id.layoutDeliveryOption).performClick();
        AppTestRule.waitUntil("address form", () -> fragment(res) instanceof AddressFormReservationFragment);
        // Only the postal code is filled; street and city are left blank when Next is clicked.
        step(res).findViewById(R.id.checkoutNext).performClick();
        // The condition is already true; the call is there for the wait itself, so the checks
        // below see the screen after the click was handled.
        AppTestRule.waitUntil("the main looper", () -> true);
        assertTrue(fragment(res) instanceof AddressFormReservationFragment);
        // The loader staying GONE shows that no request was started for the blank address.
        assertEquals(View.GONE, step(res).findViewById(R.id.progressLoader).getVisibility());
    }

    @Test
    public void guestIsSentToLoginInsteadOfReserving() {
        // No sign-in here: the home activity stays with a guest user.
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        ViewGroup frontPage = home.findViewById(R.id.frontPageContent);
        AppTestRule.waitUntil("front page blocks", () -> frontPage.getChildCount() > 1);
        drawerItem(home, R.string.reservation);
        // A guest tapping the reservation entry is sent to LoginActivity instead of the
        // reservation screen.
        assertEquals(LoginActivity.class.getName(), shadowOf(home).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void dialogExtendsThenCancelsReservation() throws Exception {
        HomeActivity home = signedIn();
        reservePickup(home);
        SlotReservation before = reservation(home);

        dialog(home).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // An extension shows up as a new token in the stored reservation, so the test waits for
        // the token to change.
        AppTestRule.waitUntil("extended", () -> !before.getToken().equals(reservation(home).getToken()));
        assertEquals(home.getString(R.string.reservation_time_extended), ShadowToast.getTextOfLatestToast());
        assertTrue(reservation(home).getExpirationTime().compareTo(before.getExpirationTime()) >= 0);
        // Extending replaces the alarm rather than adding a second one.
        assertEquals(1, alarms(home).getScheduledAlarms().size());

        dialog(home).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        AppTestRule.waitUntil("cancelled", () -> reservation(home) == null);
        assertEquals(home.getString(R.string.reservation_time_cancelled), ShadowToast.getTextOfLatestToast());
        // Cancelling clears the stored reservation and removes the alarm, and the drawer row goes
        // back to its plain title.
        assertTrue(alarms(home).getScheduledAlarms().isEmpty());
        assertEquals(home.getString(R.string.reservation), drawerRow(home, R.string.reservation));
    }

    @Test
    public void serverRefusesExtensionPastLongestHold() throws Exception {
        HomeActivity home = signedIn();
        reservePickup(home);
        // Held 60 min at a time, 180 min at most: extending at 50 and 100 min works, at 130 min it is refused.
        for (int minutes : new int[]{50, 50}) {
            StubServer.ageReservations(minutes);
            String token = reservation(home).getToken();
            dialog(home).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            // Each extension is awaited through its new token before the next aging step.
            AppTestRule.waitUntil("extended", () -> !token.equals(reservation(home).getToken()));
        }
        // Thirty more minutes brings the total to the 130 of the comment above, past the point
        // where extending is allowed.
        StubServer.ageReservations(30);
        SlotReservation kept = reservation(home);
        dialog(home).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        String error = home.getString(R.string.error_perform_action);
        // The refusal is seen only as the generic error toast, so the test waits for that toast's
        // text.
        AppTestRule.waitUntil("refusal", () -> error.equals(ShadowToast.getTextOfLatestToast()));
        // After a refusal the stored token and expiry are left exactly as they were.
        assertEquals(kept.getToken(), reservation(home).getToken());
        assertEquals(kept.getExpirationTime(), reservation(home).getExpirationTime());
    }

    @Test
    public void expiryNotificationExtendsAndCancelsThroughWorkers() throws Exception {
        HomeActivity home = signedIn();
        // WorkManager is started before reserving, because the notification's actions hand their
        // work to workers.
        startWorkManager(home);
        reservePickup(home);
        NotificationManager notifications = home.getSystemService(NotificationManager.class);

        Notification n = fireAlarm(home);
        assertEquals(home.getString(R.string.reservation_expiration_notification_title), n.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertEquals(home.getString(R.string.reservation_expiration_notification_content_text, hourMinute(reservation(home).getExpirationTime())),
                n.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        // Tapping the notification opens HomeActivity with 1 under INTENT_ACTION_KEY; it is
        // started from the application, so the application's shadow queue is read.
        n.contentIntent.send();
        Intent open = shadowOf(home.getApplication()).getNextStartedActivity();
        assertEquals(HomeActivity.class.getName(), open.getComponent().getClassName());
        assertEquals(1, open.getIntExtra(HomeActivity.INTENT_ACTION_KEY, 0));

        String token = reservation(home).getToken();
        assertEquals(home.getString(R.string.reservation_extend), n.actions[0].title.toString());
        // The first action extends the reservation; the notification is gone after the worker has
        // run.
        n.actions[0].actionIntent.send();
        // the worker stores the new token, then sets the next alarm
        AppTestRule.waitUntil("extended by the worker", () -> !token.equals(reservation(home).getToken())
                && alarms(home).getScheduledAlarms().size() == 1);
        assertTrue(shadowOf(notifications).getAllNotifications().isEmpty());

        // The second alarm is the one the worker set after extending, so firing it posts a fresh
        // notification.
        n = fireAlarm(home);
        assertEquals(home.getString(R.string.reservation_cancel), n.actions[1].title.toString());
        // The second action cancels the reservation, clearing both the stored reservation and the
        // alarm.
        n.actions[1].actionIntent.send();
        AppTestRule.waitUntil("cancelled by the worker", () -> reservation(home) == null && alarms(home).getScheduledAlarms().isEmpty());
        assertTrue(shadowOf(notifications).getAllNotifications().isEmpty());
    }

    // shared steps

    private static HomeActivity signedIn() throws Exception {
        // The front page must have its blocks before the login is completed, so the sign-in starts
        // from a loaded home screen.
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        ViewGroup frontPage = home.findViewById(R.id.frontPageContent);
        AppTestRule.waitUntil("front page blocks", () -> frontPage.getChildCount() > 1);
        // Completes the login with AppTestRule.sidCode, then waits until an access token, a user
        // profile and a non-anonymous user are all stored.
        home.onLoginSuccess(AppTestRule.sidCode());
        SharedPrefsUtil prefs = new SharedPrefsUtil(home);
        ProfileDataUtil profile = new ProfileDataUtil(home);
        AppTestRule.waitUntil("sign-in", () -> prefs.getAccessToken() != null && profile.getUserResponse() != null
                && !new UserUtil(home).isAnonymous());
        return home;
    }

    /** The text of a drawer row as the drawer draws it. */
    private static String drawerRow(HomeActivity home, int title) {
        ListView drawer = home.findViewById(R.id.left_drawer);
        // Rows are matched by comparing the title text with each drawer item's Children name.
        for (int i = 0; i < drawer.getAdapter().getCount(); i++) {
            if (home.getString(title).contentEquals(((Children) drawer.getAdapter().getItem(i)).getName())) {
                // The row is built afresh with no view to reuse, so the returned text is what the
                // adapter draws from the current state.
                View row = drawer.getAdapter().getView(i, null, drawer);
                return ((TextView) row.findViewById(R.id.drawer_title)).getText().toString();
            }
        }
        // Fails the test when no drawer item has that title.
        throw new AssertionError("no drawer item " + home.getString(title));
    }

    private static ReservationActivity openReservation(HomeActivity home) {
        drawerItem(home, R.string.reservation);
        // The drawer tap starts ReservationActivity; that activity is built from the same intent
        // so it receives its extras.
        Intent next = shadowOf(home).getNextStartedActivity();
        assertEquals(ReservationActivity.class.getName(), next.getComponent().getClassName());
        return Robolectric.buildActivity(ReservationActivity.class, next).setup().get();
    }

    private static Fragment fragment(ReservationActivity res) {
        // The current step of the reservation flow is whichever fragment is in the container at
        // the time of the call.
        return res.getSupportFragmentManager().findFragmentById(R.id.container);
    }

    /**
     * The view is looked up on every call because each step replaces the fragment; a view kept
     * from an earlier step would go stale.
     */
    private static View step(ReservationActivity res) {
        return fragment(res).getView();
    }

    private static void search(View choose, String zip) {
        ((EditText) choose.findViewById(R.id.searchBox)).setText(zip);
        // The search is done when both the pickup and the delivery counts are visible.
        AppTestRule.waitUntil("places in range", () -> choose.findViewById(R.id.textViewNoOfPicupStores).getVisibility() == View.VISIBLE
                && choose.findViewById(R.id.textViewDeliveryStores).getVisibility() == View.VISIBLE);
    }

    /** Picks the first place of the list and the first slot of the first day, reserves it, waits for the way home and returns the slot list's title. */
    private static String reserveFirstPlaceAndSlot(ReservationActivity res) {
        AppTestRule.waitUntil("place list", () -> step(res).findViewById(R.id.placesRv) != null);
        RecyclerView places = step(res).findViewById(R.id.placesRv);
        // Rows are counted as laid-out children, so the wait lasts until the list has drawn at
        // least one row.
        AppTestRule.waitUntil("place rows", () -> places.getChildCount() > 0);
        places.getChildAt(0).performClick();
        AppTestRule.waitUntil("the main looper", () -> true);
        step(res).findViewById(R.id.checkoutNext).performClick();
        AppTestRule.waitUntil("slot list", () -> step(res).findViewById(R.id.slotsRecyclerView) != null);
        RecyclerView slots = step(res).findViewById(R.id.slotsRecyclerView);
        // More than one child is awaited so that child 1, the row clicked as the first slot,
        // exists.
        AppTestRule.waitUntil("slot rows", () -> slots.getChildCount() > 1);
        String title = ((TextView) step(res).findViewById(R.id.slotSelectionTitle)).getText().toString();
        slots.getChildAt(1).performClick();
        AppTestRule.waitUntil("the main looper", () -> true);
        step(res).findViewById(R.id.checkoutNext).performClick();
        // Drains the queue of started activities until HomeActivity turns up, throwing away every
        // other intent and skipping any without a component.
        AppTestRule.waitUntil("back home", () -> {
            for (Intent i; (i = shadowOf(res).getNextStartedActivity()) != null; ) {
                if (HomeActivity.class.getName().equals(i.getComponent() == null ? null : i.getComponent().getClassName())) return true;
            }
            return false;
        });
        return title;
    }

    /**
     * The pickup path of the first test, with the same postal code, run to the end without its
     * checks.
     */
    private static void reservePickup(HomeActivity home) {
        ReservationActivity res = openReservation(home);
        search(step(res), "00100");
        step(res).findViewById(R.id.layoutPickupOption).performClick();
        reserveFirstPlaceAndSlot(res);
    }

    private static AlertDialog dialog(HomeActivity home) {
        // The drawer tap opens the dialog while a reservation exists; the wait lasts until that
        // dialog fragment has created its dialog.
        drawerItem(home, R.string.reservation);
        AppTestRule.waitUntil("reservation dialog", () -> home.getSupportFragmentManager().getFragments().stream()
                .anyMatch(f -> f instanceof ActionsReservationDialogFragment && ((ActionsReservationDialogFragment) f).getDialog() != null));
        ActionsReservationDialogFragment f = (ActionsReservationDialogFragment) home.getSupportFragmentManager().getFragments().stream()
                .filter(x -> x instanceof ActionsReservationDialogFragment).reduce((a, b) -> b).get();
        // Toasts are reset so the checks after a button click see only the toast that click
        // caused.
        ShadowToast.reset();
        return (AlertDialog) f.getDialog();
    }

    /** What the system does at process start: the manifest's startup provider runs WorkManager's initializer. */
    private static void startWorkManager(Context context) {
        // On a device the app's main process is named after the package; WorkManager runs work at once only there.
        context.getApplicationInfo().processName = context.getPackageName();
        // The authority is the package name plus ".androidx-startup", matching what the startup
        // provider is registered under.
        Robolectric.setupContentProvider(InitializationProvider.class, context.getPackageName() + ".androidx-startup");
    }

    private static ShadowAlarmManager alarms(Context c) {
        return shadowOf(c.getSystemService(AlarmManager.class));
    }

    /** The alarm goes off: its broadcast reaches the receiver, which posts the expiry notification. */
    private static Notification fireAlarm(HomeActivity home) {
        ShadowAlarmManager alarms = alarms(home);
        // Exactly one alarm must be scheduled, and its PendingIntent must target the expiry
        // receiver before it is fired.
        assertEquals(1, alarms.getScheduledAlarms().size());
        Intent target = shadowOf(alarms.peekNextScheduledAlarm().operation).getSavedIntent();
        assertEquals(SlotReservationExpirationBroadcastReceiver.class.getName(), target.getComponent().getClassName());
        alarms.fireAlarm(alarms.peekNextScheduledAlarm());
        NotificationManager nm = home.getSystemService(NotificationManager.class);
        // The receiver posts asynchronously, so the test waits until exactly one notification
        // exists and returns it.
        AppTestRule.waitUntil("expiry notification", () -> shadowOf(nm).getAllNotifications().size() == 1);
        return shadowOf(nm).getAllNotifications().get(0);
    }

    private static SlotReservation reservation(Context c) {
        // Reads the stored JSON afresh on every call, so the waiting conditions see updates; it
        // returns null when nothing is stored.
        String json = new SharedPrefsUtil(c).getReservation();
        return json == null ? null : new Gson().fromJson(json, SlotReservation.class);
    }

    private static String tomorrow() {
        // Tomorrow's date in Helsinki in ISO form, as the reservation stores its delivery date.
        return LocalDate.now(HELSINKI).plusDays(1).toString();
    }

    private static String dayMonthYear() {
        // The same day written as dd-MM-yyyy, as the drawer row shows it.
        return LocalDate.now(HELSINKI).plusDays(1).format(DateTimeFormatter.ofPattern("dd-MM-yyyy"));
    }

    private static String hourMinute(String expiry) throws Exception {
        // Parses the expiry with its numeric offset (Z takes forms such as +0000), then formats it
        // as HH:mm in the JVM default zone. That zone is Helsinki only while helsinki() is in
        // force, so an expiry written with offset +0000 comes out with Helsinki's offset added.
        return new SimpleDateFormat("HH:mm", Locale.ROOT).format(new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ", Locale.ROOT).parse(expiry));
    }
}
