/*
 * Exercises the store list activity that the launcher's store bar opens. The static helpers start
 * HomeActivity, click the store bar and build StoresListActivity from the intent it started. Other
 * helpers find a tab's RecyclerView among the activity's fragments and read or wait for the store
 * names on screen. Tests type into the search box, supply a location and a geocoder address, or
 * pick a store and build a new list from the restart intent it leaves. They also check which
 * transition dialog fragment appears. StoreTransitionManager's static set of shown notices is
 * cleared before every test, and one test starts StubServer again with an edited copy of its data
 * file.
 */
package foodie.stores;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.lordalio.Foodie.R;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLocationManager;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import foodie.home.HomeActivity;
import foodie.testing.AppTestRule;
import foodie.transition.StoreTransitionManager;
import foodie.transition.dialog.StoreTransitionDialogFragment;
import foodie.transition.dialog.WordpressStoreTransitionDialogFragment;
import foodie.util.SharedPrefsUtil;
import stubserver.StubServer;

/** Browsing stores and picking one, and the store transition notice, from the store bar of the launcher. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w400dp-h2000dp")
public class StoresListTest {
    /**
     * Guids of the stores the pick tests select; pick matches only their first eight characters
     * against the stored selected place.
     */
    static final String KIVIKKO = "1a2b3c4d5e6f4a7b8c9d0e1f2a3b4c33", JARVENRANTA = "7e8f9a0b1c2d4e3f9a4b5c6d7e8f9a44";

    @Rule
    public AppTestRule app = new AppTestRule();
    /**
     * Holds the edited data copy in a fresh directory that JUnit deletes after the test.
     */
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Before
    public void freshProcess() throws Exception {
        // The "already shown" memory of transition notices lives as long as the app process; each test is a new one.
        Field shown = StoreTransitionManager.class.getDeclaredField("alreadyShownPopupStoreGuids");
        // The field is private and static, hence setAccessible and get(null) with no instance.
        shown.setAccessible(true);
        ((Set<?>) shown.get(null)).clear();
    }

    /** Starts the launcher and waits for its front page (guest session, places and the selected store stored). */
    static HomeActivity startHome() {
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        ViewGroup frontPage = home.findViewById(R.id.frontPageContent);
        // The wait ends when a second block is added to the front page container, not when the
        // first one is.
        AppTestRule.waitUntil("front page blocks", () -> frontPage.getChildCount() > 1);
        return home;
    }

    /** Taps the store bar of the launcher's toolbar and opens the store list it starts. */
    static StoresListActivity openStoresList(HomeActivity home) {
        return storesListController(home).get();
    }

    /**
     * Returns the controller after setup, so callers can also pause, stop and restart the list. If
     * the click started nothing, getNextStartedActivity gives null and the test fails on
     * getComponent.
     */
    static ActivityController<StoresListActivity> storesListController(HomeActivity home) {
        home.findViewById(R.id.toolbarStorebar).performClick();
        Intent next = shadowOf(home).getNextStartedActivity();
        assertEquals(StoresListActivity.class.getName(), next.getComponent().getClassName());
        return Robolectric.buildActivity(StoresListActivity.class, next).setup();
    }

    /** The list of a tab: 0 all stores, 1 home delivery. */
    static RecyclerView tab(FragmentActivity activity, int position) {
        // Tabs are told apart by fragment class, not pager position, and any position other than 0
        // means the delivery tab. Only fragments whose view exists count, so a tab that has not
        // been created yet raises the AssertionError.
        Class<?> type = position == 0 ? StoresTabFragment.class : PickUpAndDeliveryStoresTabFragment.class;
        for (Fragment f : activity.getSupportFragmentManager().getFragments()) {
            if (f.getClass() == type && f.getView() != null) return f.getView().findViewById(R.id.recyclerView);
        }
        throw new AssertionError("no tab " + position);
    }

    /** Store names of the rows shown, top to bottom. */
    static List<String> names(RecyclerView list) {
        // Only children currently laid out by the RecyclerView are seen; rows without a name view,
        // such as section headers, are skipped.
        List<String> out = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView name = list.getChildAt(i).findViewById(R.id.name);
            if (name != null) out.add(name.getText().toString());
        }
        return out;
    }

    /**
     * Compares the whole ordered list, duplicates included, so a store in both the selected
     * section and the full list must appear twice. The label's "have" part is built once, from the
     * names at the moment the wait begins.
     */
    static List<String> waitForRows(RecyclerView list, String... expected) {
        List<String> want = Arrays.asList(expected);
        AppTestRule.waitUntil("rows " + want + ", have " + names(list), () -> names(list).equals(want));
        return want;
    }

    /** The last row showing the store (the full list comes after the selected and favourite sections). */
    static View row(RecyclerView list, String name) {
        // Walks from the bottom, so for Rantakallio, shown as selected at the top and again in the
        // full list, the full-list row is returned.
        for (int i = list.getChildCount() - 1; i >= 0; i--) {
            TextView t = list.getChildAt(i).findViewById(R.id.name);
            if (t != null && t.getText().toString().equals(name)) return list.getChildAt(i);
        }
        throw new AssertionError("no row " + name + " in " + names(list));
    }

    /**
     * setText fires the box's text watchers just as typing would, which is what starts the
     * filtering.
     */
    static void type(StoresListActivity activity, String text) {
        ((EditText) activity.findViewById(R.id.searchBox)).setText(text);
    }

    /** Picks the store in the all-stores tab and waits until the screen restarts on it. */
    static void pick(StoresListActivity list, String name, String guid) {
        row(tab(list, 0), name).findViewById(R.id.selectStoreBtn).performClick();
        SharedPrefsUtil prefs = new SharedPrefsUtil(list);
        // Both must hold: the activity is finishing for its restart, and the stored selected place
        // contains the first eight characters of the guid.
        AppTestRule.waitUntil("store " + name + " selected", () -> list.isFinishing() && prefs.getSelectedPlace().contains(guid.substring(0, 8)));
    }

    @Test
    public void tabsListEveryStoreAndTheHomeDeliveryStores() {
        StoresListActivity list = openStoresList(startHome());
        RecyclerView all = tab(list, 0);
        waitForRows(all, "Prisma Rantakallio", "Prisma Rantakallio", "Prisma Harjula", "S-market Kivikko", "S-market Järvenranta");
        // Child 0 is the selected section's header, and the selected store's own button shows the
        // same selected text.
        assertEquals(list.getString(R.string.selected), ((TextView) all.getChildAt(0).findViewById(R.id.headerTitle)).getText().toString());
        assertEquals(list.getString(R.string.selected), ((TextView) row(all, "Prisma Rantakallio").findViewById(R.id.selectStoreBtn)).getText().toString());
        // Kivikko offers home delivery and Harjula does not, which matches the delivery tab's
        // contents checked below.
        TextView kivikkoDelivery = row(all, "S-market Kivikko").findViewById(R.id.deliveryAvailabilityText);
        assertEquals(list.getString(R.string.home_delivery), kivikkoDelivery.getText().toString());
        TextView harjulaDelivery = row(all, "Prisma Harjula").findViewById(R.id.deliveryAvailabilityText);
        assertEquals(list.getString(R.string.no_home_delivery), harjulaDelivery.getText().toString());

        // The tab strip's first child holds the tab views. Index 1 is the delivery tab, and
        // clicking it creates that fragment's view, which tab() needs.
        ViewGroup tabs = (ViewGroup) ((ViewGroup) list.findViewById(R.id.slider_tabs)).getChildAt(0);
        assertEquals(list.getString(R.string.home_delivery), ((TextView) tabs.getChildAt(1)).getText().toString());
        tabs.getChildAt(1).performClick();
        RecyclerView delivery = tab(list, 1);
        waitForRows(delivery, "Prisma Rantakallio", "S-market Kivikko");
        // Rows in the delivery tab carry a transition button.
        assertNotNull(delivery.getChildAt(0).findViewById(R.id.transitionButton));
    }

    @Test
    public void searchBoxFiltersByNameOrPostcode() {
        StoresListActivity list = openStoresList(startHome());
        RecyclerView all = tab(list, 0);
        waitForRows(all, "Prisma Rantakallio", "Prisma Rantakallio", "Prisma Harjula", "S-market Kivikko", "S-market Järvenranta");

        // Upper-case HARJ still finds Harjula, so matching ignores case.
        type(list, "HARJ");
        waitForRows(all, "Prisma Harjula");
        // 00120 matches no store name, only Kivikko's postcode.
        type(list, "00120");
        waitForRows(all, "S-market Kivikko");
        type(list, "xyz");
        // With no match, the empty view is shown and no store rows remain.
        AppTestRule.waitUntil("no stores found", () -> list.findViewById(R.id.emptyItems).getVisibility() == View.VISIBLE);
        assertEquals(Collections.emptyList(), names(all));
    }

    @Test
    public void searchKeyShorterThanThreeCharactersListsEveryStore() {
        StoresListActivity list = openStoresList(startHome());
        RecyclerView all = tab(list, 0);
        // After "xyz" empties the list, the two-character "xy" brings back all five rows rather
        // than filtering further.
        type(list, "xyz");
        AppTestRule.waitUntil("filtered", () -> names(all).isEmpty());
        type(list, "xy");
        waitForRows(all, "Prisma Rantakallio", "Prisma Rantakallio", "Prisma Harjula", "S-market Kivikko", "S-market Järvenranta");
    }

    @Test
    public void locateSortsByDistanceAndSearchesThePostcodeOfTheLastKnownLocation() throws Exception {
        HomeActivity home = startHome();
        // Granted before the list is created, so the list may read the location while it is being
        // set up.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION);
        home.findViewById(R.id.toolbarStorebar).performClick();
        // Built but not set up yet, so the location manager can be given its last known location
        // before onCreate runs.
        ActivityController<StoresListActivity> controller = Robolectric.buildActivity(StoresListActivity.class, shadowOf(home).getNextStartedActivity());
        // The device's last known network location, near Prisma Harjula in Tampere.
        Location here = new Location(LocationManager.NETWORK_PROVIDER);
        here.setLatitude(61.4990);
        here.setLongitude(23.7600);
        here.setAccuracy(30);
        here.setTime(System.currentTimeMillis());
        ShadowLocationManager locationManager = shadowOf((LocationManager) controller.get().getSystemService(Context.LOCATION_SERVICE));
        locationManager.setLocationEnabled(true);
        locationManager.setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
        locationManager.setLastKnownLocation(LocationManager.NETWORK_PROVIDER, here);

        // setup() now reads that location, and the full list below comes back sorted by distance
        // from it.
        StoresListActivity list = controller.setup().get();
        RecyclerView all = tab(list, 0);
        // Nearest first: the two Tampere stores, then Helsinki (Rantakallio lies a little north of Kivikko).
        waitForRows(all, "Prisma Rantakallio", "Prisma Harjula", "S-market Järvenranta", "Prisma Rantakallio", "S-market Kivikko");

        // The device's geocoder service knows the address of that spot.
        Address address = new Address(new Locale("fi", "FI"));
        address.setLatitude(here.getLatitude());
        address.setLongitude(here.getLongitude());
        address.setPostalCode("33100");
        // Reads the activity's private geoCoder field so its shadow can return this address when
        // the locate button asks for the current spot.
        Field geocoder = StoresListActivity.class.getDeclaredField("geoCoder");
        geocoder.setAccessible(true);
        shadowOf((Geocoder) geocoder.get(list)).setFromLocation(Collections.singletonList(address));
        list.findViewById(R.id.locateLayout).performClick();
        // The postcode is in the search box as soon as the click returns, and the filter then
        // leaves only Harjula.
        assertEquals("33100", ((EditText) list.findViewById(R.id.searchBox)).getText().toString());
        waitForRows(all, "Prisma Harjula");
    }

    @Test
    public void pickingAStoreSavesItInTheProfileRefreshesTheCartAndRestarts() {
        StoresListActivity list = openStoresList(startHome());
        RecyclerView all = tab(list, 0);
        waitForRows(all, "Prisma Rantakallio", "Prisma Rantakallio", "Prisma Harjula", "S-market Kivikko", "S-market Järvenranta");
        SharedPrefsUtil prefs = new SharedPrefsUtil(list);
        AppTestRule.waitUntil("cart stored", () -> prefs.getCartResponse() != null);
        // Taken before the pick, so a changed cart proves the pick refreshed it.
        String cartBefore = prefs.getCartResponse();

        pick(list, "S-market Kivikko", KIVIKKO);
        JsonObject profile = JsonParser.parseString(prefs.getUserResponse()).getAsJsonObject()
                .getAsJsonObject("message").getAsJsonObject("profile");
        // The stored profile now names Kivikko, the theme-updated flag is set and a toast confirms
        // the choice.
        assertEquals(KIVIKKO, profile.get("selected_store_guid").getAsString());
        assertTrue(prefs.isThemeUpdated());
        assertEquals(list.getString(R.string.store_selected), ShadowToast.getTextOfLatestToast());
        // The restart intent targets StoresListActivity again; the list built from it shows
        // Kivikko in the selected section above the full list.
        Intent restart = shadowOf(list).getNextStartedActivity();
        assertEquals(StoresListActivity.class.getName(), restart.getComponent().getClassName());
        AppTestRule.waitUntil("cart refreshed", () -> !cartBefore.equals(prefs.getCartResponse()));

        StoresListActivity again = Robolectric.buildActivity(StoresListActivity.class, restart).setup().get();
        waitForRows(tab(again, 0), "S-market Kivikko", "Prisma Rantakallio", "Prisma Harjula", "S-market Kivikko", "S-market Järvenranta");
    }

    @Test
    public void pickingTheSelectedStoreAgainChangesNothingAndEndsTheLoader() {
        StoresListActivity list = openStoresList(startHome());
        RecyclerView all = tab(list, 0);
        waitForRows(all, "Prisma Rantakallio", "Prisma Rantakallio", "Prisma Harjula", "S-market Kivikko", "S-market Järvenranta");
        // Saved before the click, so an unchanged profile afterwards proves nothing was stored.
        String profileBefore = new SharedPrefsUtil(list).getUserResponse();
        // The loader sits in the same parent view as the tab's list.
        View loader = ((View) all.getParent()).findViewById(R.id.progressloader);

        row(all, "Prisma Rantakallio").findViewById(R.id.selectStoreBtn).performClick();
        // The loader appears at once on click and is hidden again without the activity finishing,
        // because Rantakallio is already the selected store.
        assertEquals(View.VISIBLE, loader.getVisibility());
        AppTestRule.waitUntil("loader hidden", () -> loader.getVisibility() == View.GONE);
        assertFalse(list.isFinishing());
        assertEquals(profileBefore, new SharedPrefsUtil(list).getUserResponse());
    }

    @Test
    public void listOpensBeforeAnyStoreIsSelectedAndFillsOnceTheAppIsInitialised() {
        // No selected place is stored because no launcher was started in this test; the list is
        // built from a plain intent instead.
        assertNull(new SharedPrefsUtil(RuntimeEnvironment.getApplication()).getSelectedPlace());
        StoresListActivity list = Robolectric.buildActivity(StoresListActivity.class).setup().get();
        waitForRows(tab(list, 0), "Prisma Rantakallio", "Prisma Rantakallio", "Prisma Harjula", "S-market Kivikko", "S-market Järvenranta");
    }

    @Test
    public void transitionedStoreShowsItsWordpressNoticeOnce() {
        StoresListActivity list = openStoresList(startHome());
        RecyclerView all = tab(list, 0);
        waitForRows(all, "Prisma Rantakallio", "Prisma Rantakallio", "Prisma Harjula", "S-market Kivikko", "S-market Järvenranta");
        assertNull(dialog(list, WordpressStoreTransitionDialogFragment.class));
        // Only Järvenranta shows the transition link; Kivikko's is gone.
        View link = row(all, "S-market Järvenranta").findViewById(R.id.transition_link);
        assertEquals(View.VISIBLE, link.getVisibility());
        assertEquals(View.GONE, row(all, "S-market Kivikko").findViewById(R.id.transition_link).getVisibility());
        link.performClick();
        // The link starts a view of a market: URI for an app listing.
        assertEquals("market://details?id=fi.sok.skaupat", shadowOf(list).getNextStartedActivity().getDataString());

        pick(list, "S-market Järvenranta", JARVENRANTA);
        Intent restart = shadowOf(list).getNextStartedActivity();
        StoresListActivity restarted = Robolectric.buildActivity(StoresListActivity.class, restart).setup().get();
        // After the restart the notice dialog is added, and its web view is loaded with HTML
        // containing the expected sentence.
        AppTestRule.waitUntil("transition notice", () -> dialog(restarted, WordpressStoreTransitionDialogFragment.class) != null);
        WebView page = dialog(restarted, WordpressStoreTransitionDialogFragment.class).getView().findViewById(R.id.webView);
        assertTrue(shadowOf(page).getLastLoadDataWithBaseURL().data.contains("Ostoslistasi ja suosikkisi siirtyvät mukana."));

        // A second list built from the same intent shows no notice, because the static set cleared
        // in freshProcess now holds the guid.
        StoresListActivity later = Robolectric.buildActivity(StoresListActivity.class, restart).setup().get();
        waitForRows(tab(later, 0), "S-market Järvenranta", "Prisma Rantakallio", "Prisma Harjula", "S-market Kivikko", "S-market Järvenranta");
        assertNull(dialog(later, WordpressStoreTransitionDialogFragment.class));
    }

    @Test
    public void transitionWithoutAPageShowsThePlainNotice() throws Exception {
        // The same data with no WordPress page named for the moved store.
        Path data = Paths.get(StubServer.DATA_FILE);
        // Reads the data file as UTF-8 JSON and removes mobile_slug from every store's
        // transition_config; stores without that object are left alone.
        JsonObject root = JsonParser.parseString(new String(Files.readAllBytes(data), StandardCharsets.UTF_8)).getAsJsonObject();
        for (JsonElement store : root.getAsJsonArray("stores")) {
            JsonObject config = store.getAsJsonObject().getAsJsonObject("transition_config");
            if (config != null) config.remove("mobile_slug");
        }
        Path copy = tmp.getRoot().toPath().resolve("store.json");
        Files.write(copy, root.toString().getBytes(StandardCharsets.UTF_8));
        // The placeholder image is copied next to the edited file, since the server looks for it
        // beside its data file.
        Files.copy(data.resolveSibling("placeholder.png"), copy.resolveSibling("placeholder.png"));
        // Started on the same port with the copy, before the launcher makes its first request.
        StubServer.start(StubServer.PORT, copy);

        StoresListActivity list = openStoresList(startHome());
        waitForRows(tab(list, 0), "Prisma Rantakallio", "Prisma Rantakallio", "Prisma Harjula", "S-market Kivikko", "S-market Järvenranta");
        pick(list, "S-market Järvenranta", JARVENRANTA);
        StoresListActivity restarted = Robolectric.buildActivity(StoresListActivity.class, shadowOf(list).getNextStartedActivity()).setup().get();
        // With no slug, the plain StoreTransitionDialogFragment appears with its title and no
        // Wordpress variant is added.
        AppTestRule.waitUntil("transition notice", () -> dialog(restarted, StoreTransitionDialogFragment.class) != null);
        TextView title = dialog(restarted, StoreTransitionDialogFragment.class).getView().findViewById(R.id.transition_title);
        assertEquals("Verkkokauppa on siirtynyt", title.getText().toString());
        assertNull(dialog(restarted, WordpressStoreTransitionDialogFragment.class));
    }

    /**
     * Returns the first attached fragment of the given type, subclasses included, or null when
     * there is none.
     */
    static <T extends Fragment> T dialog(FragmentActivity activity, Class<T> type) {
        for (Fragment f : activity.getSupportFragmentManager().getFragments()) {
            if (type.isInstance(f)) return type.cast(f);
        }
        return null;
    }
}
