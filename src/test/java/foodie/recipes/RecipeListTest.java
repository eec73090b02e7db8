/*
 * Robolectric tests drive the recipe list screen against a stub server: each test starts Home,
 * waits until the guest cart and selected store are stored, taps the drawer entry and builds the
 * recipe list from the intent Home recorded. Assertions wait on the rows the RecyclerView has
 * attached, compared in order by their description text, so ranking, tag filters, paging and
 * favourites are all checked through what is on screen. The paging test restarts the stub server
 * on a temporary copy of its data that holds nine extra recipes. Helpers for starting, opening,
 * reading rows and reading stored favourites are package-visible; the filter lookup and drag
 * helpers are private.
 */
package foodie.recipes;

import static foodie.testing.AppTestRule.await;
import static foodie.testing.AppTestRule.serverAdd;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.lordalio.Foodie.R;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import foodie.apiresponses.category.Children;
import foodie.apiresponses.recipe.Recipe;
import foodie.home.HomeActivity;
import foodie.search.SearchMoreTest;
import foodie.search.SearchResultsActivity;
import foodie.testing.AppTestRule;
import foodie.util.FoodieApiUtil;
import foodie.util.SharedPrefsUtil;
import foodie.views.ChipView;
import foodie.views.RecipeFacetSection;
import stubserver.StubServer;

/** Browse recipes (suggestions, filters, paging) and favourite them. */
@RunWith(RobolectricTestRunner.class)
public class RecipeListTest {
    @Rule
    public AppTestRule app = new AppTestRule();
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * Names of the three recipes in the stub data; with nothing in the cart they are listed in the
     * order SOUP, SAUCE, SALAD.
     */
    static final String SOUP = "Lohikeitto", SAUCE = "Jauhelihakastike", SALAD = "Hedelmäsalaatti";
    /**
     * Code of the item put in the guest cart; the first test expects it to move the salad to the
     * top.
     */
    static final String BANANA = "6410000000018";

    @Test
    public void drawerItemOpensSuggestionsRankedByTheCart() {
        HomeActivity home = startApp();
        // The cart is changed on the server before the list opens, so the first ranking the screen
        // loads already reflects it.
        serverAdd(home, BANANA, "2");
        RecipeListActivity list = openFromDrawer(home);
        // the salad uses the banana in the cart, the others nothing the guest has
        waitForRows(list.findViewById(R.id.recycler_view), SALAD, SOUP, SAUCE);
        // With no favourites stored, the favourites section stays hidden.
        assertEquals(View.GONE, list.findViewById(R.id.favoritesSection).getVisibility());
        assertEquals(View.GONE, list.findViewById(R.id.progressLoader).getVisibility());
    }

    @Test
    public void chosenTagsFilterTheListAndClearingShowsAllAgain() {
        RecipeListActivity list = openFromDrawer(startApp());
        RecyclerView rv = list.findViewById(R.id.recycler_view);
        waitForRows(rv, SOUP, SAUCE, SALAD);

        list.findViewById(R.id.sortOptionsBtn).performClick();
        // Tag chips live in the bottom sheet's filter sections, found by section title and chip
        // title.
        chip(list, "Pääraaka-aine", "kala").performClick();
        waitForRows(rv, SOUP);
        // a second tag of the same group widens the choice
        chip(list, "Pääraaka-aine", "kasvis").performClick();
        waitForRows(rv, SOUP, SALAD);
        assertEquals("kala, kasvis", ((TextView) section(list, "Pääraaka-aine").findViewById(R.id.sectionTagsSelected)).getText().toString());

        // Removing the first tag leaves only the second, so only the salad remains.
        chip(list, "Pääraaka-aine", "kala").performClick();
        waitForRows(rv, SALAD);
        chip(list, "Pääraaka-aine", "kasvis").performClick();
        // With no tag left, the full unfiltered order comes back.
        waitForRows(rv, SOUP, SAUCE, SALAD);
    }

    @Test
    public void tagsOfTwoGroupsWithNoCommonRecipeShowTheEmptyText() {
        RecipeListActivity list = openFromDrawer(startApp());
        RecyclerView rv = list.findViewById(R.id.recycler_view);
        waitForRows(rv, SOUP, SAUCE, SALAD);

        list.findViewById(R.id.sortOptionsBtn).performClick();
        chip(list, "Pääraaka-aine", "kala").performClick();
        waitForRows(rv, SOUP);
        // A tag in a second group narrows instead of widening, and no recipe has both tags, so the
        // list hides and the empty text shows.
        chip(list, "Ruokalaji", "jälkiruoka").performClick();
        AppTestRule.waitUntil("empty text", () -> list.findViewById(R.id.emptyItems).getVisibility() == View.VISIBLE);
        assertEquals(View.GONE, rv.getVisibility());
    }

    @Test
    public void draggingToTheEndLoadsTheNextPage() throws Exception {
        // twelve recipes: the server pages recipes ten at a time
        Path dir = tmp.newFolder().toPath();
        // Loads the stub server's data file as JSON so recipes can be added to a copy without
        // touching the original.
        JsonObject data = JsonParser.parseString(new String(Files.readAllBytes(Paths.get(StubServer.DATA_FILE)), StandardCharsets.UTF_8)).getAsJsonObject();
        JsonArray recipes = data.getAsJsonArray("recipes");
        // Three recipes plus nine copies gives twelve: a first page of 10 and a second page of 2.
        for (int i = 1; i <= 9; i++) {
            // Each copy is a deep copy of the first recipe with its own guid and name, Keitto 1 to
            // Keitto 9.
            JsonObject rc = recipes.get(0).getAsJsonObject().deepCopy();
            rc.addProperty("guid", "rcp-extra-" + i);
            rc.addProperty("name", "Keitto " + i);
            recipes.add(rc);
        }
        Files.write(dir.resolve("store.json"), new Gson().toJson(data).getBytes(StandardCharsets.UTF_8));
        // The image is copied beside the new data file, matching how it sits beside the original
        // data file.
        Files.copy(Paths.get(StubServer.DATA_FILE).resolveSibling("placeholder.png"), dir.resolve("placeholder.png"));
        StubServer.start(StubServer.PORT, dir.resolve("store.json"));

        RecipeListActivity list = openFromDrawer(startApp());
        RecyclerView rv = list.findViewById(R.id.recycler_view);
        // Rows must be attached before dragging, since the drag uses the list's width and height.
        AppTestRule.waitUntil("first page", () -> rv.getAdapter() != null && rv.getAdapter().getItemCount() == 10 && rv.getChildCount() > 0);

        drag(rv);
        AppTestRule.waitUntil("second page", () -> rv.getAdapter().getItemCount() == 12);
        // Index 11 is the last of twelve; only attached rows are read, so the list is scrolled
        // before looking for Keitto 9.
        rv.scrollToPosition(11);
        AppTestRule.waitUntil("last row", () -> rowNames(rv).contains("Keitto 9"));
        assertEquals(View.GONE, list.findViewById(R.id.progressLoader).getVisibility());

        // the search results' recipes tab asks for the next page too: "a" finds all twelve
        SearchResultsActivity results = SearchMoreTest.results(list, "a");
        // Index 2 selects the recipes tab's list; the same index picks its fragment below.
        RecyclerView found = SearchMoreTest.list(results, 2, R.id.recycler_view);
        AppTestRule.waitUntil("the recipes tab", () -> found.getAdapter() != null && found.getAdapter().getItemCount() == 10 && found.getChildCount() > 0);
        drag(found);
        AppTestRule.waitUntil("its second page", () -> found.getAdapter().getItemCount() > 10);
        assertEquals(12, found.getAdapter().getItemCount());
        // a drag at the end of all twelve asks for a page past them, which comes back empty: the twelve stay
        View loader = results.getSupportFragmentManager().getFragments().get(2).requireView().findViewById(R.id.progressLoader);
        // The loader is forced visible by hand, so seeing it go back to GONE proves the request
        // for the page past the end was answered.
        loader.setVisibility(View.VISIBLE);
        AppTestRule.layout(found);
        drag(found);
        AppTestRule.waitUntil("the empty page answered", () -> loader.getVisibility() == View.GONE);
        // An empty page neither hides the list nor clears the twelve rows already loaded.
        assertEquals(View.VISIBLE, found.getVisibility());
        assertEquals(12, found.getAdapter().getItemCount());
    }

    @Test
    public void heartsStoreFavouritesThatShowAboveAndLeadTheSuggestions() {
        HomeActivity home = startApp();
        RecipeListActivity list = openFromDrawer(home);
        RecyclerView rv = list.findViewById(R.id.recycler_view);
        waitForRows(rv, SOUP, SAUCE, SALAD);

        row(rv, SALAD).findViewById(R.id.list_favorite_button).performClick();
        row(rv, SAUCE).findViewById(R.id.list_favorite_button).performClick();
        RecyclerView favourites = list.findViewById(R.id.favouriteRecyclerView);
        // newest favourite first
        waitForRows(favourites, SAUCE, SALAD);
        assertEquals(View.VISIBLE, list.findViewById(R.id.favoritesSection).getVisibility());
        // The heart's drawable is checked by the resource it was created from.
        assertEquals(R.drawable.ic_fave_selected, shadowOf(((ImageView) row(rv, SALAD).findViewById(R.id.list_favorite_button)).getDrawable()).getCreatedFromResId());
        // The stored list keeps tap order, oldest first, while the favourites row shows newest
        // first.
        assertEquals(Arrays.asList("rcp-hedelmasalaatti", "rcp-jauhelihakastike"), storedFavourites(list));

        // a second tap takes the heart back
        row(rv, SAUCE).findViewById(R.id.list_favorite_button).performClick();
        waitForRows(favourites, SALAD);
        assertEquals(Arrays.asList("rcp-hedelmasalaatti"), storedFavourites(list));

        // the server keeps the favourite too: it now leads the server's suggestions
        AppTestRule.waitUntil("server favourites", () -> Server.suggestionNames(list).equals(Arrays.asList(SALAD, SOUP, SAUCE)));
    }

    // shared with RecipeDetailTest

    static HomeActivity startApp() {
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        SharedPrefsUtil prefs = new SharedPrefsUtil(home);
        // The list screen is opened only after Home has stored both the guest cart and a selected
        // place.
        AppTestRule.waitUntil("guest cart and store", () -> prefs.getCartResponse() != null && prefs.getSelectedPlace() != null);
        return home;
    }

    /** Taps "Recipes" in the drawer of Home and opens the screen it starts. */
    static RecipeListActivity openFromDrawer(HomeActivity home) {
        ListView drawer = home.findViewById(R.id.left_drawer);
        // Stays -1 if no drawer entry matches; when several match, the last one wins.
        int position = -1;
        for (int i = 0; i < drawer.getAdapter().getCount(); i++) {
            if (home.getString(R.string.recipes).equals(((Children) drawer.getAdapter().getItem(i)).getName())) position = i;
        }
        // Clicking only records the started intent under Robolectric, so the activity is built
        // from it by hand below.
        drawer.performItemClick(drawer.getAdapter().getView(position, null, drawer), position, position);
        Intent intent = shadowOf(home).getNextStartedActivity();
        assertEquals(RecipeListActivity.class.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(RecipeListActivity.class, intent).setup().get();
    }

    /**
     * Reads only the rows currently attached to the RecyclerView, in their child order, not every
     * adapter item.
     */
    static List<String> rowNames(RecyclerView rv) {
        List<String> names = new ArrayList<>();
        for (int i = 0; i < rv.getChildCount(); i++) {
            names.add(((TextView) rv.getChildAt(i).findViewById(R.id.product_desc)).getText().toString());
        }
        return names;
    }

    static void waitForRows(RecyclerView rv, String... names) {
        // Passes only when the list is visible and its attached rows equal the names exactly, in
        // order and count.
        AppTestRule.waitUntil("rows " + Arrays.toString(names), () -> rv.getVisibility() == View.VISIBLE && rowNames(rv).equals(Arrays.asList(names)));
    }

    static View row(RecyclerView rv, String name) {
        for (int i = 0; i < rv.getChildCount(); i++) {
            // Returns the first attached row whose description equals the name.
            if (name.contentEquals(((TextView) rv.getChildAt(i).findViewById(R.id.product_desc)).getText())) return rv.getChildAt(i);
        }
        throw new AssertionError("no row " + name);
    }

    static List<String> storedFavourites(Context c) {
        List<String> guids = new ArrayList<>();
        // The favourites are stored as a JSON array of recipes and read back as their guids in
        // stored order.
        Recipe[] stored = new Gson().fromJson(new SharedPrefsUtil(c).getFavouriteRecipes(), Recipe[].class);
        for (Recipe r : stored) guids.add(r.getGuid());
        return guids;
    }

    private static RecipeFacetSection section(RecipeListActivity list, String title) {
        // The search starts at the bottom sheet, so only filter sections inside it are matched.
        RecipeFacetSection found = find(list.findViewById(R.id.bottomSheet), RecipeFacetSection.class, v ->
                title.contentEquals(((TextView) v.findViewById(R.id.sectionTitle)).getText()));
        assertNotNull("filter section " + title, found);
        return found;
    }

    private static ChipView chip(RecipeListActivity list, String sectionTitle, String tag) {
        ChipView found = find(section(list, sectionTitle), ChipView.class, v -> tag.equals(v.getTitle()));
        assertNotNull("chip " + tag, found);
        return found;
    }

    /**
     * Depth-first search that tests the view before its children and returns the first match, or
     * null when no view in the tree matches.
     */
    private static <T extends View> T find(View v, Class<T> type, java.util.function.Predicate<T> test) {
        if (type.isInstance(v) && test.test(type.cast(v))) return type.cast(v);
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                T found = find(((ViewGroup) v).getChildAt(i), type, test);
                if (found != null) return found;
            }
        }
        return null;
    }

    /** A finger drag from the bottom of the list to its top, as far as the list goes. */
    private static void drag(RecyclerView rv) {
        long t = SystemClock.uptimeMillis();
        // Starts 10 px above the bottom edge at the horizontal centre.
        float x = rv.getWidth() / 2f, y = rv.getHeight() - 10;
        rv.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        // Forty moves of 100 px each, 10 ms apart: after the last move, at 400 ms, the finger is
        // 4000 px above where it started.
        for (int i = 1; i <= 40; i++) {
            rv.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 10, MotionEvent.ACTION_MOVE, x, y - i * 100, 0));
        }
        // Lifting at 500 ms at the final position ends the gesture, so the list sees a complete
        // upward drag.
        rv.dispatchTouchEvent(MotionEvent.obtain(t, t + 500, MotionEvent.ACTION_UP, x, y - 4000, 0));
    }

    /** Calls of the app's API client, run off the main thread while the main looper keeps going. */
    static final class Server {
        static List<String> suggestionNames(Context c) {
            List<String> names = new ArrayList<>();
            // Asks the server for page 0 of suggestions and returns their names in the order the
            // server sends them.
            for (Recipe r : await(new FoodieApiUtil(c).getSuggestedRecipeList(0)).getMessage().getRecipeList()) names.add(r.getName());
            return names;
        }
    }
}
