/*
 * Robolectric tests that drive the home screen's floating search bar and check which activity each
 * action starts and with what extras: suggestion rows on focus and while typing, submitting from
 * the keyboard, the results screen's tabs, and the barcode scanner path through to product
 * details. The static helpers do the shared work. They build a home activity and wait for its
 * start-up, lay out a RecyclerView at a fixed size so its rows get view holders, flatten the
 * visible texts of a view tree into one string, and find and click a suggestion row by its text.
 * Started activities come off Robolectric's queue one at a time through next(), so each tap is
 * checked before the following one.
 */
package foodie.search;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.ListView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.arlib.floatingsearchview.FloatingSearchView;
import com.lordalio.Foodie.R;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

import barcodereader.BarcodeCaptureActivity;
import foodie.apiresponses.entry.Entry;
import foodie.home.HomeActivity;
import foodie.apiresponses.recipe.Recipe;
import foodie.productdetails.ProductDetailActivity;
import foodie.recipes.RecipeDetailActivity;
import foodie.stores.StoresListActivity;
import foodie.testing.AppTestRule;
import foodie.util.SharedPrefsUtil;

/** Search as you type, search results, barcode scan. */
@RunWith(RobolectricTestRunner.class)
public class SearchTest {
    /**
     * A fresh rule for each test; its static waitUntil, given a label and a condition, is used
     * wherever the app fills views or loads data asynchronously.
     */
    @Rule
    public AppTestRule app = new AppTestRule();

    /**
     * Returns only when the asynchronous start-up has both stored a selected place in shared
     * preferences and given the drawer list an adapter, so every test starts from the same loaded
     * home screen.
     */
    static HomeActivity home() {
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        AppTestRule.waitUntil("the start-up", () -> new SharedPrefsUtil(home).getSelectedPlace() != null
                && ((ListView) home.findViewById(R.id.left_drawer)).getAdapter() != null);
        return home;
    }

    /**
     * The suggestion list is taken by position as the bar's second child; the cast fails if the
     * bar's child order is different.
     */
    static RecyclerView suggestions(FloatingSearchView bar) {
        return (RecyclerView) bar.getChildAt(1);
    }

    /**
     * Measures with exact specs of 480 wide and 4000 high, then lays out at the measured size;
     * without this pass findViewHolderForAdapterPosition finds no holders, and the tall height
     * leaves room for long lists to bind.
     */
    static void layout(View v) {
        v.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
        v.layout(0, 0, v.getMeasuredWidth(), v.getMeasuredHeight());
    }

    /**
     * Depth-first walk: a visible TextView with non-empty text adds that text plus a space, and a
     * ViewGroup adds its children in order, so a row holding "A" and "B" yields "A B ". Only the
     * view's own visibility is checked, not its parents'.
     */
    static String text(View v) {
        StringBuilder out = new StringBuilder();
        if (v instanceof TextView && v.getVisibility() == View.VISIBLE && ((TextView) v).getText().length() > 0) {
            out.append(((TextView) v).getText()).append(' ');
        }
        if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) out.append(text(((ViewGroup) v).getChildAt(i)));
        return out.toString();
    }

    /** The texts of the suggestion rows, as the list shows them. */
    static List<String> rows(FloatingSearchView bar) {
        // The list is laid out first so that the holders for the adapter's positions exist.
        RecyclerView rv = suggestions(bar);
        layout(rv);
        List<String> out = new ArrayList<>();
        for (int i = 0; i < rv.getAdapter().getItemCount(); i++) {
            RecyclerView.ViewHolder h = rv.findViewHolderForAdapterPosition(i);
            // A position without a bound holder becomes an empty string, which keeps the list's
            // indexes equal to adapter positions for tap().
            out.add(h == null ? "" : text(h.itemView).trim());
        }
        return out;
    }

    /**
     * Picks the first row whose text contains the given text, so a partial name matches a longer
     * row, and fails with the whole row list when none does.
     */
    static void tap(FloatingSearchView bar, String row) {
        int at = -1;
        List<String> rows = rows(bar);
        for (int i = 0; i < rows.size() && at < 0; i++) if (rows.get(i).contains(row)) at = i;
        assertTrue("no suggestion " + row + " in " + rows, at >= 0);
        // The holder is looked up again by position; rows() has just laid the list out, so it
        // exists for the found index.
        suggestions(bar).findViewHolderForAdapterPosition(at).itemView.performClick();
    }

    /**
     * Takes the next started activity off the shadow's queue and fails if nothing was started
     * since the last call.
     */
    static Intent next(Activity a) {
        Intent i = shadowOf(a).getNextStartedActivity();
        assertNotNull("nothing was started", i);
        return i;
    }

    /**
     * The input is focused before the text is set, so the text change reaches a focused bar; an
     * empty query is used to just focus it.
     */
    static FloatingSearchView type(Activity a, String query) {
        FloatingSearchView bar = a.findViewById(R.id.floatingSearchView);
        bar.mSearchInput.requestFocus();
        bar.mSearchInput.setText(query);
        return bar;
    }

    @Test
    public void focusShowsQuickLinksAndPopularPhrases() {
        HomeActivity home = home();
        FloatingSearchView bar = type(home, "");
        // The quick links appear asynchronously after focus, so the count is polled before rows()
        // reads them.
        AppTestRule.waitUntil("the quick links", () -> suggestions(bar).getAdapter().getItemCount() > 0);
        List<String> rows = rows(bar);
        // The stores link is expected as the second row, at index 1.
        assertEquals(home.getString(R.string.stores), rows.get(1));
        assertTrue(rows.toString(), rows.contains("maito"));
        assertEquals(5 + 1 + 10, rows.size());

        tap(bar, home.getString(R.string.stores));
        // Tapping the stores link starts StoresListActivity.
        assertEquals(StoresListActivity.class.getName(), next(home).getComponent().getClassName());
        // Focus is requested again after the first tap, before the second suggestion is looked up.
        bar.mSearchInput.requestFocus();
        // A popular phrase opens the results screen with the phrase as the "phrase" extra.
        tap(bar, "leipä");
        Intent results = next(home);
        assertEquals(SearchResultsActivity.class.getName(), results.getComponent().getClassName());
        assertEquals("leipä", results.getStringExtra("phrase"));
    }

    @Test
    public void typingShowsProductsAndRecipesAndOpensThem() {
        HomeActivity home = home();
        FloatingSearchView bar = type(home, "lohi");
        // Product rows arrive after the query is sent, so this waits on the joined row texts
        // rather than a count.
        AppTestRule.waitUntil("the products", () -> rows(bar).toString().contains("Lohifilee"));
        assertTrue(rows(bar).toString(), rows(bar).contains("Lohikeitto"));
        tap(bar, "Lohifilee");
        Intent details = next(home);
        assertEquals(ProductDetailActivity.class.getName(), details.getComponent().getClassName());
        // A product row passes its Entry as the serializable "entry" extra.
        assertEquals("6410000000193", ((Entry) details.getSerializableExtra("entry")).getEan());
        // The recipe row is tapped from the same list without typing again.
        tap(bar, "Lohikeitto");
        Intent recipe = next(home);
        assertEquals(RecipeDetailActivity.class.getName(), recipe.getComponent().getClassName());
        assertEquals("rcp-lohikeitto", ((Recipe) recipe.getSerializableExtra("recipe")).getGuid());
    }

    @Test
    public void queryUnderThreeCharactersClearsTheSuggestions() {
        HomeActivity home = home();
        FloatingSearchView bar = type(home, "ju");
        // With two characters the list is emptied and then hidden as GONE.
        AppTestRule.waitUntil("the list cleared", () -> suggestions(bar).getAdapter().getItemCount() == 0);
        assertEquals(View.GONE, suggestions(bar).getVisibility());
    }

    @Test
    public void submitOpensResults() {
        HomeActivity home = home();
        FloatingSearchView bar = type(home, "maito");
        // The keyboard's search action on the input submits the typed text as the "phrase" extra.
        bar.mSearchInput.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        Intent results = next(home);
        assertEquals(SearchResultsActivity.class.getName(), results.getComponent().getClassName());
        assertEquals("maito", results.getStringExtra("phrase"));
    }

    /**
     * Takes the fragment at the given position in the fragment manager as the tab's page;
     * requireView throws if that page has no view yet. It waits until the list given by id has
     * rows, then lays it out and returns its flattened text.
     */
    static String tab(SearchResultsActivity results, int index, int list, String what) {
        View page = results.getSupportFragmentManager().getFragments().get(index).requireView();
        RecyclerView rv = page.findViewById(list);
        AppTestRule.waitUntil(what, () -> rv.getAdapter() != null && rv.getAdapter().getItemCount() > 0);
        layout(rv);
        return text(rv);
    }

    @Test
    public void resultsShowProductsAndRecipesOfThePhrase() {
        HomeActivity home = home();
        // SearchMoreTest.results opens the results screen for a phrase; its search bar carries the
        // phrase as its query.
        SearchResultsActivity results = SearchMoreTest.results(home, "juusto");
        assertEquals("juusto", ((FloatingSearchView) results.findViewById(R.id.floatingSearchView)).getQuery());
        String products = tab(results, 0, R.id.recView, "the products");
        assertTrue(products, products.contains("Edam-juusto 400 g") && products.contains("Kermajuusto 500 g"));
        // A product that does not match the phrase must be absent from the products tab.
        assertTrue(products, !products.contains("Kevytmaito"));
        SearchResultsActivity fish = SearchMoreTest.results(home, "lohi");
        // Recipes are on the third page, in a list with a different id than the products page.
        String recipes = tab(fish, 2, R.id.recycler_view, "the recipes");
        assertTrue(recipes, recipes.contains("Lohikeitto"));
    }

    @Test
    public void scannedEanOpensTheProduct() {
        HomeActivity home = home();
        FloatingSearchView bar = home.findViewById(R.id.floatingSearchView);
        View scanner = null;
        // The scanner button is found among the bar's touchables by its content description; if
        // several match, the last one wins.
        for (View v : bar.getTouchables()) if ("Scan".contentEquals(String.valueOf(v.getContentDescription()))) scanner = v;
        assertNotNull(scanner);
        scanner.performClick();
        Intent scan = next(home);
        assertEquals(BarcodeCaptureActivity.class.getName(), scan.getComponent().getClassName());

        BarcodeCaptureActivity capture = Robolectric.buildActivity(BarcodeCaptureActivity.class, scan).setup().get();
        // The capture activity is started on its own, so queued starts from its set-up are cleared
        // before the submit clicks are checked.
        shadowOf(capture).clearNextStartedActivities();
        capture.findViewById(R.id.barcodeSubmit).performClick();
        // Submitting with an empty input starts nothing.
        assertNull(shadowOf(capture).getNextStartedActivity());
        ((TextView) capture.findViewById(R.id.barcodeInput)).setText(" 6410000000193 ");
        capture.findViewById(R.id.barcodeSubmit).performClick();
        Intent product = next(capture);
        assertEquals("6410000000193", product.getStringExtra("ean"));
        // After sending the product on, the capture screen finishes itself.
        assertTrue(capture.isFinishing());
        ProductDetailActivity d = Robolectric.buildActivity(ProductDetailActivity.class, product).setup().get();
        // The product name is filled asynchronously, so this waits for non-empty text before
        // comparing the full name.
        AppTestRule.waitUntil("the product", () -> ((TextView) d.findViewById(R.id.productName)).getText().length() > 0);
        assertEquals("Kalatalo Lohifilee", ((TextView) d.findViewById(R.id.productName)).getText().toString());
    }
}
