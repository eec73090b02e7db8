/*
 * Robolectric tests that drive the product detail screen and favourites through the real
 * activities. Each test starts from the home activity and opens a category list or a detail screen
 * by EAN. It then clicks views and checks either the next started intent or the state the app
 * stores in its cart and SharedPrefsUtil. Content that loads asynchronously is never asserted at
 * once: every such check goes through AppTestRule.waitUntil with a description of what is awaited.
 * The private helpers wrap lookups the tests repeat: details, recommendations, variants, inCart
 * and favourites.
 */
package foodie.catalogue;

import static foodie.catalogue.CatalogueTest.category;
import static foodie.catalogue.CatalogueTest.find;
import static foodie.catalogue.CatalogueTest.home;
import static foodie.testing.AppTestRule.item;
import static foodie.catalogue.CatalogueTest.list;
import static foodie.catalogue.CatalogueTest.names;
import static foodie.catalogue.CatalogueTest.next;
import static foodie.catalogue.CatalogueTest.open;
import static foodie.catalogue.CatalogueTest.pick;
import static foodie.catalogue.CatalogueTest.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.lordalio.Foodie.R;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;
import java.util.Collections;

import foodie.InternalConfig;
import foodie.apiresponses.cart.ShoppingItem;
import foodie.cart.CartDataUtil;
import foodie.home.HomeActivity;
import foodie.login.LoginActivity;
import foodie.productdetails.ProductDetailActivity;
import foodie.productdetails.ProductDetailImageActivity;
import foodie.productdetails.variants.VariantsView;
import foodie.products.ProductListActivity;
import foodie.testing.AppTestRule;
import foodie.util.SharedPrefsUtil;

/** Product details and favourites. */
@RunWith(RobolectricTestRunner.class)
public class ProductTest {
    @Rule
    public AppTestRule app = new AppTestRule();

    /**
     * Returns the activity only after the progress loader is GONE. The tests take that as the sign
     * the product has loaded, so later reads of productName and the sections see loaded content.
     */
    private static ProductDetailActivity details(Intent i) {
        ProductDetailActivity d = open(ProductDetailActivity.class, i);
        AppTestRule.waitUntil("the product's details", () -> d.findViewById(R.id.progressloader).getVisibility() == View.GONE);
        return d;
    }

    /**
     * The section must already hold at least one child. Otherwise getChildAt(0) is null and the
     * findViewById call throws, which is why callers then wait on the adapter rather than on the
     * view.
     */
    private static RecyclerView recommendations(ProductDetailActivity d, int section) {
        return ((ViewGroup) d.findViewById(section)).getChildAt(0).findViewById(R.id.recommendRecView);
    }

    @Test
    public void detailsByEanWithAlternativesRecommendationsRecipesAndImages() {
        HomeActivity home = home();
        // Only the "ean" extra is passed here, unlike the product card path in the next test,
        // whose intent also carries the whole Entry.
        ProductDetailActivity d = details(new Intent(home, ProductDetailActivity.class).putExtra("ean", "6410000000193"));
        assertEquals("Kalatalo Lohifilee", ((TextView) d.findViewById(R.id.productName)).getText().toString());

        ViewGroup alternatives = d.findViewById(R.id.productAlternativesList);
        // Waiting for exactly one child means the assertion below can read the name from
        // getChildAt(0) without searching.
        AppTestRule.waitUntil("the alternatives", () -> alternatives.getChildCount() == 1);
        assertEquals("Tonnikala öljyssä 185 g", ((TextView) alternatives.getChildAt(0).findViewById(R.id.productName)).getText().toString());

        RecyclerView products = recommendations(d, R.id.expandableLayoutRecommendationsContent);
        // A non-null adapter is taken as the sign the recommendations have arrived; item counts
        // are only read after it.
        AppTestRule.waitUntil("the recommended products", () -> products.getAdapter() != null);
        // first the other products of the recipe that uses it, then those of the same main category
        assertEquals(Arrays.asList("Porkkana 1 kg", "Peruna 2 kg", "Keltasipuli 500 g", "Naudan jauheliha 400 g", "Broilerin fileesuikale 300 g"),
                names(products));

        RecyclerView recipes = recommendations(d, R.id.expandableLayoutRecipesContent);
        AppTestRule.waitUntil("the recommended recipes", () -> recipes.getAdapter() != null);
        assertEquals(1, recipes.getAdapter().getItemCount());
        // The row's full text is the failure message, so a mismatch shows what was actually drawn.
        assertTrue(text(item(recipes, 0)), text(item(recipes, 0)).contains("Lohikeitto"));

        // Clicking the image pager starts the image viewer. The started intent carries the image
        // list and the start position 0. Opening the viewer with that same intent must give one
        // pager page per image, here one.
        d.findViewById(R.id.pagerIv).performClick();
        Intent images = next(d);
        assertEquals(ProductDetailImageActivity.class.getName(), images.getComponent().getClassName());
        assertEquals(1, images.getStringArrayListExtra("images").size());
        assertEquals(0, images.getIntExtra("position", -1));
        assertEquals(1, ((ViewPager) open(ProductDetailImageActivity.class, images).findViewById(R.id.productImagesVp)).getAdapter().getCount());
    }

    @Test
    public void detailsFromAProductCardChangeTheAmountInCart() {
        HomeActivity home = home();
        ProductListActivity cheese = category(home, "22", "Juustot", 2);
        RecyclerView rv = cheese.findViewById(R.id.recView);
        item(rv, find(rv, "Edam")).performClick();
        Intent i = next(cheese);
        // The card passes its Entry as a serializable "entry" extra. Checking its EAN proves the
        // Edam card was clicked before the details are opened from the same intent.
        assertEquals("6410000000100", ((foodie.apiresponses.entry.Entry) i.getSerializableExtra("entry")).getEan());
        ProductDetailActivity d = details(i);
        assertEquals("Meijeri Virta Edam-juusto 400 g", ((TextView) d.findViewById(R.id.productName)).getText().toString());

        TextView amount = d.findViewById(R.id.quantityInCart);
        // The counter is read only once the add-to-cart container is visible, so the "0" checked
        // next is the shown amount.
        AppTestRule.waitUntil("the amount selector", () -> d.findViewById(R.id.addToCartContainer).getVisibility() == View.VISIBLE);
        assertEquals("0", amount.getText().toString());
        d.findViewById(R.id.addToCart).performClick();
        AppTestRule.waitUntil("one in the cart", () -> amount.getText().toString().equals("1"));
        d.findViewById(R.id.addToCart).performClick();
        // The wait needs both the on-screen counter and the app's cart, through inCart, to agree.
        // The double compares exactly because the amounts here are whole numbers.
        AppTestRule.waitUntil("two in the cart", () -> amount.getText().toString().equals("2") && inCart(d, "6410000000100") == 2.0);
        d.findViewById(R.id.deductFromCart).performClick();
        AppTestRule.waitUntil("one left", () -> amount.getText().toString().equals("1") && inCart(d, "6410000000100") == 1.0);
    }

    /** The amount of a product in the cart the app keeps. */
    private static double inCart(ProductDetailActivity d, String ean) {
        // Takes the shopping list from CartDataUtil's getCartResponseAsync and returns the amount
        // of the first item whose entry has the given EAN. Items without an entry are skipped, and
        // a product not in the list gives 0. equals is called on ean, so an item with a null EAN
        // does not throw.
        for (ShoppingItem it : new CartDataUtil(d).getCartResponseAsync().getMessage().getShoppingList().getShoppingListItems()) {
            if (it.getEntry() != null && ean.equals(it.getEntry().getEan())) return it.getAmount();
        }
        return 0;
    }

    @Test
    public void variantsShowAndChoosingASizeShowsThatVariant() {
        HomeActivity home = home();
        ProductListActivity eggs = category(home, "23", "Munat", 3);
        RecyclerView rv = eggs.findViewById(R.id.recView);
        item(rv, find(rv, "Kananmunat 10 kpl")).performClick();
        ProductDetailActivity d = details(next(eggs));
        View variants = variants(d);
        // the white eggs in sizes M and L, and brown ones; these are the white M
        assertEquals(2, ((RecyclerView) variants.findViewById(R.id.colorRecyclerView)).getAdapter().getItemCount());
        assertEquals("valkoinen", ((TextView) variants.findViewById(R.id.variantsColor)).getText().toString());
        assertEquals("M", ((TextView) variants.findViewById(R.id.variantsSize)).getText().toString());
        RecyclerView sizes = variants.findViewById(R.id.sizeRecyclerView);
        // Each size cell's text includes a trailing " | " separator, so the expected values keep
        // it.
        assertEquals(Arrays.asList("M | ", "L | "), Arrays.asList(text(item(sizes, 0)), text(item(sizes, 1))));

        // Choosing a size finishes the current detail screen and starts a new one for the chosen
        // variant. next(d) picks up that intent, and the chosen size is also stored in
        // SharedPrefsUtil.
        item(sizes, 1).findViewById(R.id.variantCell).performClick();
        assertTrue(d.isFinishing());
        ProductDetailActivity large = details(next(d));
        assertEquals("Kanala Aho Kananmunat L 10 kpl", ((TextView) large.findViewById(R.id.productName)).getText().toString());
        assertEquals("L", ((TextView) variants(large).findViewById(R.id.variantsSize)).getText().toString());
        assertEquals("L", new SharedPrefsUtil(large).getSelectedVariantsSize());

        // the language switch draws the details again, still with one variant picker
        View picker = variants(large);
        large.findViewById(R.id.languageButton).performClick();
        // This is an identity comparison: the wait ends when a new view instance has replaced the
        // old picker as the container's last child.
        AppTestRule.waitUntil("the variants drawn again", () -> variants(large) != picker);
        ViewGroup box = large.findViewById(R.id.detailsViewContainer);
        int pickers = 0;
        // Counting VariantsView children checks that redrawing replaces the picker instead of
        // adding a second one.
        for (int i = 0; i < box.getChildCount(); i++) if (box.getChildAt(i) instanceof VariantsView) pickers++;
        assertEquals(1, pickers);
    }

    /** The variant picker the details screen adds once the product's variants have come. */
    private static View variants(ProductDetailActivity d) {
        // Returns the container's last child once it has any child; the tests treat that child as
        // the variant picker.
        ViewGroup box = d.findViewById(R.id.detailsViewContainer);
        AppTestRule.waitUntil("the variants", () -> box.getChildCount() > 0);
        return box.getChildAt(box.getChildCount() - 1);
    }

    @Test
    public void languageSwitchFetchesTheSwedishDetailsAndBack() {
        HomeActivity home = home();
        ProductDetailActivity d = details(new Intent(home, ProductDetailActivity.class).putExtra("ean", "6410000000100"));
        TextView name = d.findViewById(R.id.productName), sv = d.findViewById(R.id.langSe);
        assertEquals("Meijeri Virta Edam-juusto 400 g", name.getText().toString());
        d.findViewById(R.id.languageButton).performClick();
        // The first click switches to Swedish, and the wait compares the exact fetched Swedish
        // name.
        AppTestRule.waitUntil("the Swedish name", () -> name.getText().toString().equals("Meijeri Virta Edamost 400 g"));
        // The Swedish label shows foodie_green while Swedish is active and light_gray after
        // switching back.
        assertEquals(d.getResources().getColor(R.color.foodie_green), sv.getCurrentTextColor());
        d.findViewById(R.id.languageButton).performClick();
        AppTestRule.waitUntil("the Finnish name", () -> name.getText().toString().equals("Meijeri Virta Edam-juusto 400 g"));
        assertEquals(d.getResources().getColor(R.color.light_gray), sv.getCurrentTextColor());
    }

    @Test
    public void unknownEanShowsAnError() {
        HomeActivity home = home();
        // The details helper is not used here because this test waits for the error toast, not for
        // the loader to disappear.
        open(ProductDetailActivity.class, new Intent(home, ProductDetailActivity.class).putExtra("ean", "6419999999999"));
        // ShadowToast gives the latest toast's text, and the wait passes once it equals the
        // error_perform_action string.
        AppTestRule.waitUntil("the error", () -> home.getString(R.string.error_perform_action).equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void favouritesFromCardAndDetailsThenListedAndRemoved() throws Exception {
        // Sign-in comes first because guests are sent to the login screen for favourites, as the
        // last test shows.
        CatalogueTest.signIn();
        HomeActivity home = home();
        ProductListActivity cheese = category(home, "22", "Juustot", 2);
        RecyclerView rv = cheese.findViewById(R.id.recView);
        item(rv, find(rv, "Edam")).findViewById(R.id.list_favorite_button).performClick();
        // Favourites are kept as a JSON string, so a substring check on the EAN is enough to see
        // the product was added.
        AppTestRule.waitUntil("Edam a favourite", () -> favourites(home).contains("6410000000100"));

        item(rv, find(rv, "Kermajuusto")).performClick();
        ProductDetailActivity d = details(next(cheese));
        d.findViewById(R.id.favoriteButtonArea).performClick();
        AppTestRule.waitUntil("Kermajuusto a favourite", () -> favourites(home).contains("6410000000117"));

        // The favourites menu entry starts a product list whose intent has category_id
        // "favorites".
        pick(home, home.getString(R.string.favorites));
        Intent i = next(home);
        assertEquals("favorites", i.getStringExtra("category_id"));
        ProductListActivity favourites = list(i, 2);
        assertEquals(Arrays.asList("Edam-juusto 400 g", "Kermajuusto 500 g"), names(favourites));

        RecyclerView fav = favourites.findViewById(R.id.recView);
        item(fav, find(fav, "Edam")).findViewById(R.id.list_favorite_button).performClick();
        AppTestRule.waitUntil("Edam no longer a favourite", () -> !favourites(home).contains("6410000000100"));
        pick(home, home.getString(R.string.favorites));
        // Opening the list again after the removal shows it is rebuilt from the updated
        // favourites, with one product left.
        assertEquals(Collections.singletonList("Kermajuusto 500 g"), names(list(next(home), 1)));

        // the product suggestions now start with the favourite, then the other product of its category
        pick(home, home.getString(R.string.recipes_suggestion));
        // Only the first two products of the suggestion list are compared, because the favourite
        // must lead and the other product of its category must come next.
        assertEquals(Arrays.asList("Kermajuusto 500 g", "Edam-juusto 400 g"), names(list(next(home), 20)).subList(0, 2));
    }

    /**
     * Returns "" when nothing is stored, so the contains checks inside the waits never call a
     * method on null.
     */
    private static String favourites(HomeActivity home) {
        String json = new SharedPrefsUtil(home).getFavouriteProducts();
        return json == null ? "" : json;
    }

    @Test
    public void guestsAreSentToSignInForFavourites() {
        HomeActivity home = home();
        // A guest picking favourites must be sent to LoginActivity with the external auth URL as
        // "target_url".
        pick(home, home.getString(R.string.favorites));
        Intent i = next(home);
        assertEquals(LoginActivity.class.getName(), i.getComponent().getClassName());
        assertEquals(InternalConfig.Companion.getExternalAuthUrl(), i.getStringExtra("target_url"));
    }
}
