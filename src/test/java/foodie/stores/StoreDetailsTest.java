/*
 * Drives a store page end to end. openHarjula goes from the launcher's store list to the Harjula
 * row, checks the intent that row starts, builds StoreActivity from that intent and returns it
 * once the page has bound a full week of hours. Each test then reads the page's views through the
 * text helpers and checks what is shown. It also checks what the page writes to SharedPrefsUtil:
 * favourites, the selected place, the user response and the cart. The favourites test also pauses
 * and restarts the list controller around the page, so the list must reload with the new
 * favourite.
 */
package foodie.stores;

import static foodie.stores.StoresListTest.row;
import static foodie.stores.StoresListTest.startHome;
import static foodie.stores.StoresListTest.storesListController;
import static foodie.stores.StoresListTest.tab;
import static foodie.stores.StoresListTest.waitForRows;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.JsonParser;
import com.lordalio.Foodie.R;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

import foodie.store.StoreActivity;
import foodie.testing.AppTestRule;
import foodie.util.SharedPrefsUtil;

/** A store's page, opened from its row in the store list; favourites and selecting the store there. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w400dp-h2000dp")
public class StoreDetailsTest {
    /**
     * The list row must pass this as the "guid" extra, and selecting the store must write it to
     * selected_store_guid in the stored user response.
     */
    static final String HARJULA = "9c4d1e2f6a7b4c8d8e9f0a1b2c3d4e22";

    @Rule
    public AppTestRule app = new AppTestRule();

    /** Taps the Harjula row of the list and opens the store page it starts, once the page shows the store. */
    static StoreActivity openHarjula(StoresListActivity list) {
        // Waiting for all five rows first makes sure the data has loaded before a row is looked
        // up; Rantakallio appears twice because the selected store also has its own section above
        // the full list.
        RecyclerView all = tab(list, 0);
        waitForRows(all, "Prisma Rantakallio", "Prisma Rantakallio", "Prisma Harjula", "S-market Kivikko", "S-market Järvenranta");
        // row returns the last match, so the click lands on the full-list entry rather than a
        // section copy.
        row(all, "Prisma Harjula").findViewById(R.id.layout).performClick();
        // Robolectric only records the started intent, so the store page is built by hand from it
        // below; a click that started nothing fails on getComponent.
        Intent next = shadowOf(list).getNextStartedActivity();
        assertEquals(StoreActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(HARJULA, next.getStringExtra("guid"));
        // setup() drives create, start and resume, so the page starts loading its data.
        StoreActivity store = Robolectric.buildActivity(StoreActivity.class, next).setup().get();
        LinearLayout days = store.findViewById(R.id.storeTimeLayout);
        // Seven child rows means the whole week is bound; the tests index the days 0 to 6 and rely
        // on that count.
        AppTestRule.waitUntil("the week's opening hours", () -> days.getChildCount() == 7);
        return store;
    }

    /**
     * Searches the whole content view for the id; a view that is missing or is not a TextView
     * makes the test fail with an exception rather than an assertion.
     */
    static String text(Activity activity, int id) {
        return text(activity.findViewById(android.R.id.content), id);
    }

    static String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }

    @Test
    public void storePageShowsTheWeekServicesPhoneImageAndMapLink() {
        StoreActivity store = openHarjula(storesListController(startHome()).get());
        assertEquals(View.VISIBLE, store.findViewById(R.id.parent_scrollview).getVisibility());
        assertEquals("Prisma Harjula", text(store, R.id.storeNameOverlay));

        // The Finnish calendar numbers weeks with Monday first and at least four days in week one,
        // so the expected header does not depend on the JVM's default locale.
        int week = Calendar.getInstance(new Locale("fi", "FI")).get(Calendar.WEEK_OF_YEAR);
        assertEquals(store.getString(R.string.store_weekly_opening_time, String.valueOf(week)), text(store, R.id.storeTimeHeaderTitle));
        LinearLayout days = store.findViewById(R.id.storeTimeLayout);
        for (int i = 0; i < 6; i++) assertEquals("08:00 - 22:00", text(days.getChildAt(i), R.id.time)); // Monday to Saturday
        // Row 6 is Sunday, the only day with different hours.
        assertEquals("10:00 - 21:00", text(days.getChildAt(6), R.id.time));
        // DAY_OF_WEEK does not depend on locale, so the default calendar is enough to know which
        // hours today's line must end with.
        boolean sunday = Calendar.getInstance().get(Calendar.DAY_OF_WEEK) == Calendar.SUNDAY;
        assertTrue(text(store, R.id.storeTimeTitle).endsWith(sunday ? "10:00 - 21:00" : "08:00 - 22:00"));

        // The same number appears in the header and as the first row of the contacts list.
        assertEquals("+358107654321", text(store, R.id.storeContactsHeader));
        assertEquals("+358107654321", text(((LinearLayout) store.findViewById(R.id.storeContactsLayout)).getChildAt(0), R.id.storeContactNumber));

        assertEquals(View.VISIBLE, store.findViewById(R.id.addOnServicesLayout).getVisibility());
        RecyclerView services = store.findViewById(R.id.addOnServicesRecyclerView);
        // Two service rows are expected, and their titles are compared in display order.
        AppTestRule.waitUntil("service rows", () -> services.getChildCount() == 2);
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < services.getChildCount(); i++) titles.add(text(services.getChildAt(i), R.id.serviceTitle));
        assertEquals(Arrays.asList("Apteekki", "Posti"), titles);

        ImageView image = store.findViewById(R.id.storeImage);
        // The image loader batches its results on a timer, so the clock has to move on meanwhile.
        AppTestRule.waitUntil("store image", () -> {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            return image.getDrawable() != null;
        });

        // Directions leave the app as an ACTION_VIEW geo: URI with the store's address as the
        // query and an explicit package, so only the maps app receives it.
        store.findViewById(R.id.drivingButtonLayout).performClick();
        Intent map = shadowOf(store).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, map.getAction());
        assertEquals("geo:0,0?q=Harjukatu 3, 33100, Tampere", map.getDataString());
        assertEquals("com.google.android.apps.maps", map.getPackage());
    }

    @Test
    public void favouriteIsToggledOnTheStorePageAndListedUnderFavourites() {
        // Kept as a controller so the list can be paused, stopped and later restarted, as it would
        // be while the store page is in front.
        ActivityController<StoresListActivity> listController = storesListController(startHome());
        StoresListActivity list = listController.get();
        StoreActivity store = openHarjula(list);
        listController.pause().stop();
        SharedPrefsUtil prefs = new SharedPrefsUtil(store);
        ImageView heart = store.findViewById(R.id.imageFavourite);

        // Each tap flips both the drawable and the stored favourite set; the third tap leaves
        // Harjula a favourite for the list check that follows.
        heart.performClick();
        assertEquals(R.drawable.favourite_on, shadowOf(heart.getDrawable()).getCreatedFromResId());
        assertTrue(prefs.getFavouritePlaces().contains("Prisma Harjula"));
        heart.performClick();
        assertEquals(R.drawable.favourite, shadowOf(heart.getDrawable()).getCreatedFromResId());
        assertFalse(prefs.getFavouritePlaces().contains("Prisma Harjula"));
        heart.performClick();

        // Finishing the page and resuming the list is a return to the list; the reloaded rows must
        // then include the favourite.
        store.finish();
        listController.restart().start().resume();
        RecyclerView all = tab(list, 0);
        // Six rows now: the selected Rantakallio, then the favourite Harjula, then the full
        // four-store list.
        waitForRows(all, "Prisma Rantakallio", "Prisma Harjula", "Prisma Rantakallio", "Prisma Harjula", "S-market Kivikko", "S-market Järvenranta");
        // Finds the first visible favourites header. If none is found, header stays -1 and child 0
        // is read instead; that is Rantakallio, so the assertion fails.
        int header = -1;
        for (int i = 0; i < all.getChildCount() && header < 0; i++) {
            View layout = all.getChildAt(i).findViewById(R.id.favouritesHeaderLayout);
            if (layout != null && layout.getVisibility() == View.VISIBLE) header = i;
        }
        assertEquals("Prisma Harjula", text(all.getChildAt(header + 1), R.id.name));
    }

    @Test
    public void selectingTheStoreOnItsPageSavesItInTheProfile() {
        StoreActivity store = openHarjula(storesListController(startHome()).get());
        SharedPrefsUtil prefs = new SharedPrefsUtil(store);
        // The cart must already be stored, so that a later change proves the select button
        // refreshed it.
        AppTestRule.waitUntil("cart stored", () -> prefs.getCartResponse() != null);
        String cartBefore = prefs.getCartResponse();

        store.findViewById(R.id.selectStoreButton).performClick();
        AppTestRule.waitUntil("Harjula selected", () -> prefs.getSelectedPlace().contains("Prisma Harjula"));
        // The stored user response is JSON nested as message.profile.selected_store_guid; Gson
        // throws if any level is missing.
        assertEquals(HARJULA, JsonParser.parseString(prefs.getUserResponse()).getAsJsonObject().getAsJsonObject("message")
                .getAsJsonObject("profile").get("selected_store_guid").getAsString());
        // The button's own label changes to the selected text.
        assertEquals(store.getString(R.string.store_selected), text(store, R.id.selectStoreButton));
        AppTestRule.waitUntil("cart refreshed", () -> !cartBefore.equals(prefs.getCartResponse()));
    }
}
