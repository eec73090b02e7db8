/*
 * Drives the recipe detail screen under Robolectric. Each test starts Home through
 * RecipeListTest's shared helpers, then reaches the detail screen either by tapping the soup's row
 * or through an in-app recipe link, and waits with AppTestRule.waitUntil until the screen is
 * filled before asserting. The rows helper reads list rows back as "a|b" strings, so an
 * ingredient's amount and name, or a step's number and text, compare as one list entry. Cart
 * changes are queued as cart jobs that runCartJobs executes, and the stored cart is then read back
 * as an ean-to-amount map. Favourites are checked in two places: the app's stored list and the
 * server's recipe details.
 */
package foodie.recipes;

import static foodie.testing.AppTestRule.amounts;
import static foodie.testing.AppTestRule.runCartJobs;
import static foodie.recipes.RecipeListTest.SOUP;
import static foodie.recipes.RecipeListTest.openFromDrawer;
import static foodie.recipes.RecipeListTest.row;
import static foodie.recipes.RecipeListTest.startApp;
import static foodie.recipes.RecipeListTest.storedFavourites;
import static foodie.recipes.RecipeListTest.waitForRows;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.evernote.android.job.JobManager;
import com.lordalio.Foodie.R;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import foodie.api.CartJob;
import foodie.apiresponses.cart.ShoppingItem;
import foodie.cart.CartDataUtil;
import foodie.home.HomeActivity;
import foodie.testing.AppTestRule;
import foodie.util.ActionUtil;
import foodie.util.FoodieApiUtil;

/** View a recipe, add it or one of its ingredients to the cart, and favourite it. */
@RunWith(RobolectricTestRunner.class)
public class RecipeDetailTest {
    /**
     * Each test gets a fresh AppTestRule, and every wait and cart check below goes through its
     * static helpers (waitUntil, await, amounts, runCartJobs).
     */
    @Rule
    public AppTestRule app = new AppTestRule();

    /**
     * These are the EANs of the soup's products, used as keys of the map that cart() returns; the
     * water has no product, so it has no EAN here.
     */
    static final String SALMON = "6410000000193", POTATO = "6410000000247", ONION = "6410000000254", CARROT = "6410000000063";

    /**
     * Runs before every test so that cart jobs still queued under CartJob's tag from an earlier
     * test cannot run during this one and change the cart it reads.
     */
    @Before
    public void dropJobsOfEarlierTests() {
        JobManager.instance().cancelAllForTag(CartJob.Companion.getTAG());
    }

    @Test
    public void listRowOpensTheRecipeWithIngredientsStepsAndProducts() {
        // openSoup returns only after four product rows are shown and the loader is hidden, so
        // every text below is already bound.
        RecipeDetailActivity detail = openSoup(startApp());

        assertEquals(SOUP, text(detail, R.id.recipe_name));
        assertEquals("4 servings", text(detail, R.id.recipe_servings));
        assertEquals("40 minuttia", text(detail, R.id.recipe_difficulty));
        // Each entry joins the amount view and the name view of one row with '|'. An ingredient
        // without a unit shows only its count, as in "6|perunaa".
        assertEquals(Arrays.asList("400 g|lohifileetä", "6|perunaa", "1|sipuli", "2|porkkanaa", "1 l|vettä"),
                rows(detail, R.id.ingredients_list, R.id.ingredient_amount, R.id.ingredient_name));
        assertEquals(Arrays.asList("1|Kuori ja paloittele perunat, porkkanat ja sipuli.", "2|Keitä kasviksia vedessä 15 minuuttia.",
                "3|Lisää lohikuutiot ja hauduta 5 minuuttia."), rows(detail, R.id.instructions_list, R.id.instruction_step, R.id.instruction_text));
        // the water is no product: four rows to add
        assertEquals(Arrays.asList("Lohifilee", "Peruna 2 kg", "Keltasipuli 500 g", "Porkkana 1 kg"),
                rows(detail, R.id.recipe_add_to_cart_list, R.id.add_to_cart_ingredient_subname));
        assertEquals(View.GONE, detail.findViewById(R.id.progressloader).getVisibility());
    }

    @Test
    public void recipeWithoutNutrientsHidesThatSection() {
        RecipeDetailActivity detail = openSoup(startApp());
        // The soup has no nutrient data, so only the nutrients toggle is gone and the ingredients
        // and instructions toggles stay reachable.
        assertEquals(View.GONE, detail.findViewById(R.id.button_recipe_nutritions).getVisibility());
        assertEquals(View.VISIBLE, detail.findViewById(R.id.button_recipe_ingredients).getVisibility());
        assertEquals(View.VISIBLE, detail.findViewById(R.id.button_recipe_instructions).getVisibility());
    }

    @Test
    public void recipeLinkOpensThatRecipe() {
        HomeActivity home = startApp();
        // initAction takes the path part of a recipe link; the started() check below requires that
        // it start RecipeDetailActivity, and the captured intent then builds that screen as the
        // app would.
        new ActionUtil(home).initAction("/recipe/rcp-jauhelihakastike");
        Intent intent = started(home, RecipeDetailActivity.class);
        RecipeDetailActivity detail = Robolectric.buildActivity(RecipeDetailActivity.class, intent).setup().get();
        // This waits on the product row count alone; unlike openSoup, it does not also wait for
        // the loader to hide.
        AppTestRule.waitUntil("products", () -> ((ViewGroup) detail.findViewById(R.id.recipe_add_to_cart_list)).getChildCount() == 4);
        assertEquals("Jauhelihakastike", text(detail, R.id.recipe_name));
        assertEquals(Arrays.asList("400 g|jauhelihaa", "1|sipuli", "500 g|tomaatteja", "1|porkkana"),
                rows(detail, R.id.ingredients_list, R.id.ingredient_amount, R.id.ingredient_name));
    }

    @Test
    public void oneIngredientThenTheWholeRecipeGoToTheCart() {
        HomeActivity home = startApp();
        RecipeDetailActivity detail = openSoup(home);

        // Only this row's add button is tapped, so only the carrot is added. The toast appears at
        // once, before any cart job has run.
        productRow(detail, "Porkkana 1 kg").findViewById(R.id.recipe_add_ingredient_to_cart).performClick();
        assertEquals("Porkkana 1 kg added to the shopping list", ShadowToast.getTextOfLatestToast());
        // The stored cart changes only after runCartJobs has run the queued job, which is why the
        // cart is polled afterwards instead of being read once.
        runCartJobs(detail, 1);
        AppTestRule.waitUntil("carrot in the cart", () -> cart(detail).equals(amounts(CARROT, 1.0)));

        detail.findViewById(R.id.add_recipe_to_cart).performClick();
        // Adding the whole recipe keeps the loader visible until the cart job has run. The test
        // waits for the loader to hide and then expects a toast naming the recipe, not a product.
        assertEquals(View.VISIBLE, detail.findViewById(R.id.progressloader).getVisibility());
        runCartJobs(detail, 1);
        AppTestRule.waitUntil("recipe added", () -> detail.findViewById(R.id.progressloader).getVisibility() == View.GONE);
        // Map.equals ignores order, so only the EANs and the amounts must match. For example, the
        // carrot's 2.0 is the 1.0 added earlier plus 1.0 from the recipe.
        assertEquals("Lohikeitto added to the shopping list", ShadowToast.getTextOfLatestToast());
        // the recipe's amounts, summed with the carrot already there
        assertEquals(amounts(CARROT, 2.0, SALMON, 0.4, POTATO, 1.0, ONION, 1.0), cart(detail));
    }

    @Test
    public void heartOnTheRecipeAddsAndRemovesTheFavourite() {
        RecipeDetailActivity detail = openSoup(startApp());
        // The click goes to the tap area, not to the icon inside it; heartIcon reads the icon's
        // drawable to tell which state is shown.
        View heart = detail.findViewById(R.id.favorite_recipe_button_area);

        heart.performClick();
        AppTestRule.waitUntil("favourite", () -> heartIcon(detail) == R.drawable.ic_fave_selected);
        // The stored favourites are recipe objects, which storedFavourites reduces to their guids;
        // the soup's guid is the only one expected.
        assertEquals(Arrays.asList("rcp-lohikeitto"), storedFavourites(detail));
        // serverFavourite asks the server for the soup's details, so this checks that the
        // favourite reached the server and not just local storage.
        assertTrue(serverFavourite(detail));

        // A second tap on the same area undoes the favourite both locally and on the server,
        // leaving an empty stored list.
        heart.performClick();
        AppTestRule.waitUntil("not favourite", () -> heartIcon(detail) == R.drawable.icn_fave_outline);
        assertEquals(new ArrayList<String>(), storedFavourites(detail));
        assertFalse(serverFavourite(detail));
    }

    /** Opens the soup from the recipe list as a tap on its row does, and waits until the screen is filled. */
    private static RecipeDetailActivity openSoup(HomeActivity home) {
        // The test waits for all three recipes, in the list's default order, before tapping, so
        // the soup row exists and the click lands on a bound view.
        RecipeListActivity list = openFromDrawer(home);
        androidx.recyclerview.widget.RecyclerView rv = list.findViewById(R.id.recycler_view);
        waitForRows(rv, SOUP, "Jauhelihakastike", "Hedelmäsalaatti");
        row(rv, SOUP).performClick();
        // Robolectric records the intent the row tap starts but does not launch it, so the detail
        // screen is built here from that captured intent.
        Intent intent = started(list, RecipeDetailActivity.class);
        RecipeDetailActivity detail = Robolectric.buildActivity(RecipeDetailActivity.class, intent).setup().get();
        // Waiting on both the four product rows and the hidden loader means every test starts from
        // a fully drawn screen.
        AppTestRule.waitUntil("recipe filled", () -> ((ViewGroup) detail.findViewById(R.id.recipe_add_to_cart_list)).getChildCount() == 4
                && detail.findViewById(R.id.progressloader).getVisibility() == View.GONE);
        return detail;
    }

    /** Waits until the activity has started a screen of the given class, and returns its intent. */
    private static Intent started(android.app.Activity from, Class<?> screen) {
        // getNextStartedActivity removes each intent it returns, so every intent seen is kept
        // here. Polling stops at the first match, so the last one kept is the matching intent, and
        // any intents of other screens started earlier are skipped.
        List<Intent> seen = new ArrayList<>();
        AppTestRule.waitUntil(screen.getSimpleName() + " started", () -> {
            Intent next = shadowOf(from).getNextStartedActivity();
            if (next != null) seen.add(next);
            return next != null && next.getComponent() != null && next.getComponent().getClassName().equals(screen.getName());
        });
        return seen.get(seen.size() - 1);
    }

    /**
     * trim() removes surrounding whitespace from the shown text, so the assertions compare bare
     * values.
     */
    private static String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString().trim();
    }

    /**
     * An Activity is not a View, so lookups on the screen itself need this separate overload.
     */
    private static String text(RecipeDetailActivity detail, int id) {
        return ((TextView) detail.findViewById(id)).getText().toString().trim();
    }

    /** The rows of a list as "a|b" of the given text views. */
    private static List<String> rows(RecipeDetailActivity detail, int listId, int... textIds) {
        List<String> out = new ArrayList<>();
        ViewGroup list = detail.findViewById(listId);
        for (int i = 0; i < list.getChildCount(); i++) {
            List<String> parts = new ArrayList<>();
            for (int id : textIds) parts.add(text(list.getChildAt(i), id));
            // With a single id the entry is just that view's text, as for the product list; with
            // two ids it becomes "a|b".
            out.add(String.join("|", parts));
        }
        return out;
    }

    /**
     * The trimmed subname must equal the name exactly. If no row matches, the test fails with an
     * error naming the row it asked for.
     */
    private static View productRow(RecipeDetailActivity detail, String name) {
        ViewGroup list = detail.findViewById(R.id.recipe_add_to_cart_list);
        for (int i = 0; i < list.getChildCount(); i++) {
            if (name.equals(text(list.getChildAt(i), R.id.add_to_cart_ingredient_subname))) return list.getChildAt(i);
        }
        throw new AssertionError("no product row " + name);
    }

    /**
     * Robolectric's shadow of the drawable records the resource id it was created from, which is
     * how the selected heart and the outline heart are told apart.
     */
    private static int heartIcon(RecipeDetailActivity detail) {
        return shadowOf(((ImageView) detail.findViewById(R.id.favorite_recipe_button)).getDrawable()).getCreatedFromResId();
    }

    /**
     * await blocks until the API call answers. Only the soup's guid is requested, so the first
     * recipe of the reply is taken as the soup.
     */
    private static boolean serverFavourite(Context c) {
        return AppTestRule.await(new FoodieApiUtil(c).getRecipeDetails("rcp-lohikeitto")).getMessage().getRecipeList().get(0).getFavourite();
    }

    /** The app's stored cart as ean -> amount, in list order. */
    private static Map<String, Double> cart(Context c) {
        Map<String, Double> m = new LinkedHashMap<>();
        // If the same EAN appears twice in the stored list, the map keeps only the last amount for
        // it.
        for (ShoppingItem it : new CartDataUtil(c).getCartResponseAsync().getMessage().getShoppingList().getShoppingListItems()) {
            m.put(it.getEntry().getEan(), it.getAmount());
        }
        return m;
    }
}
