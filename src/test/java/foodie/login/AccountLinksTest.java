/*
 * Checks the account web page, log out, drawer entries and app link routing under Robolectric.
 * Screens are mostly not run: each tap is checked through the intent it starts, taken with
 * LoginTest.nextStarted, and a few of those intents are then built into activities to check what
 * they show. Links on the account page are read from its bundled HTML asset and handed to the
 * page's WebViewClient as if tapped. Log out is confirmed in local preferences and against the
 * server, and a new guest session is then expected to replace the user's.
 */
package foodie.login;

import static foodie.login.LoginTest.drawerItem;
import static foodie.login.LoginTest.nextStarted;
import static foodie.login.LoginTest.signIn;
import static foodie.login.LoginTest.startApp;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.TextView;

import com.lordalio.Foodie.R;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import foodie.InternalConfig;
import foodie.about.AboutActivity;
import foodie.apiresponses.recipe.Recipe;
import foodie.home.HomeActivity;
import foodie.orderhistory.OrderHistoryActivity;
import foodie.products.ProductListActivity;
import foodie.profile.ProfileActivity;
import foodie.recipes.RecipeDetailActivity;
import foodie.recipes.RecipeListActivity;
import foodie.snavi.SnaviWebViewActivity;
import foodie.store.StoreActivity;
import foodie.stores.StoresListActivity;
import foodie.support.JavaScriptInterface;
import foodie.testing.AppTestRule;
import foodie.util.ActionUtil;
import foodie.util.SharedPrefsUtil;
import foodie.util.UserUtil;

/** The S-ID account menu and log out, and web content and app links. */
@RunWith(RobolectricTestRunner.class)
public class AccountLinksTest {
    /**
     * JUnit wraps every test in this rule; waitUntil from it polls the asynchronous steps below.
     */
    @Rule
    public AppTestRule app = new AppTestRule();

    @Test
    public void accountMenuLinksOpenTheAppsScreensAndLogOutEndsTheSession() throws IOException {
        HomeActivity home = signIn();
        SharedPrefsUtil prefs = new SharedPrefsUtil(home);
        // drawerItem returns the intent the drawer entry starts, which is then built into the real
        // activity.
        Intent open = drawerItem(home, R.string.snavi);
        assertEquals(SnaviActivity.class.getName(), open.getComponent().getClassName());
        SnaviActivity account = Robolectric.buildActivity(SnaviActivity.class, open).setup().get();
        WebView web = account.findViewById(R.id.s_navi_web);
        // The account screen shows a bundled asset, the same s.html that tapLink reads its links
        // from.
        assertEquals("file:///android_asset/s.html", shadowOf(web).getLastLoadedUrl());
        // The page's JavaScript interface registered as "Android" must produce a non-null token
        // for the signed-in user.
        assertNotNull(((JavaScriptInterface) shadowOf(web).getJavascriptInterface("Android")).generateAuthenticationToken());

        assertEquals(OrderHistoryActivity.class.getName(), tapLink(account, web, "Orders").getComponent().getClassName());
        // The delivery addresses link opens the profile and passes the link path with its fragment
        // as scrollToView.
        Intent delivery = tapLink(account, web, "Delivery addresses");
        assertEquals(ProfileActivity.class.getName(), delivery.getComponent().getClassName());
        assertEquals("/profile/me#delivery", delivery.getStringExtra("scrollToView"));
        assertEquals(StoresListActivity.class.getName(), tapLink(account, web, "Stores").getComponent().getClassName());

        // The key is kept before log out so the server can be asked afterwards whether it still
        // accepts it.
        String userKey = prefs.getSessionKey();
        Intent out = tapLink(account, web, "Log out");
        assertEquals(HomeActivity.class.getName(), out.getComponent().getClassName());
        // Home starts on a new task with the old back stack cleared, so no signed-in screen stays
        // reachable with Back.
        assertEquals(Intent.FLAG_ACTIVITY_CLEAR_TASK | Intent.FLAG_ACTIVITY_NEW_TASK, out.getFlags());
        assertNull(prefs.getAccessToken());
        assertNull(prefs.getRefreshToken());
        assertNull(prefs.getSessionKey());
        // The profile call with the old key gets status 440 inside the JSON body, and that text is
        // what is searched for.
        assertTrue("server ended the session", page("api/user/profile?skey=" + userKey).contains("\"status\":440"));

        // The first Home built from the log-out intent finishes itself; the Home it restarts is
        // taken from nextStarted and built in turn.
        HomeActivity first = Robolectric.buildActivity(HomeActivity.class, out).setup().get();
        assertTrue("the theme change the login left restarts Home once", first.isFinishing());
        HomeActivity guest = Robolectric.buildActivity(HomeActivity.class, nextStarted(first)).setup().get();
        // Guest setup runs in the background: a new session key, a stored cart and a stored user
        // response must all be present before anonymity is checked.
        AppTestRule.waitUntil("guest session", () -> prefs.getSessionKey() != null && prefs.getCartResponse() != null
                && new SharedPrefsUtil(guest).getUserResponse() != null);
        assertNotEquals(userKey, prefs.getSessionKey());
        assertTrue(new UserUtil(guest).isAnonymous());
    }

    @Test
    public void frontPageTeaserOpensTheRecipeAndDrawerOpensCustomerServiceAndAbout() {
        HomeActivity home = startApp();
        ViewGroup frontPage = home.findViewById(R.id.frontPageContent);
        // The teaser's button is found by its visible label anywhere under the front-page content.
        AppTestRule.waitUntil("teaser", () -> button(frontPage, "Reseptiin") != null);
        button(frontPage, "Reseptiin").performClick();
        Intent[] recipe = new Intent[1];
        // The recipe is fetched before the detail screen starts, so the intent is polled for; the
        // one-element array lets the lambda keep the intent it found.
        AppTestRule.waitUntil("recipe loaded", () -> (recipe[0] = nextStarted(home)) != null);
        assertEquals(RecipeDetailActivity.class.getName(), recipe[0].getComponent().getClassName());
        assertEquals("Lohikeitto", ((Recipe) recipe[0].getSerializableExtra("recipe")).getName());

        Intent service = drawerItem(home, R.string.rating_customer_service);
        // Customer service leaves the app through an ACTION_VIEW intent carrying the configured
        // URI.
        assertEquals(Intent.ACTION_VIEW, service.getAction());
        assertEquals(Uri.parse(InternalConfig.Companion.getCUSTOMER_SERVICE_URI()), service.getData());

        Intent about = drawerItem(home, R.string.about_section);
        assertEquals(AboutActivity.class.getName(), about.getComponent().getClassName());
        AboutActivity shown = Robolectric.buildActivity(AboutActivity.class, about).setup().get();
        // The about screen's first content child is a TextView holding the app name and version.
        assertEquals("Foodie 5.9.3", ((TextView) ((ViewGroup) shown.findViewById(android.R.id.content)).getChildAt(0)).getText().toString());
    }

    @Test
    public void appLinksOpenTheirScreensAndOtherUrlsAWebPage() {
        HomeActivity home = startApp();
        ActionUtil links = new ActionUtil(home);
        String skey = new SharedPrefsUtil(home).getSessionKey();

        // Entry links start the product list with the part after "/entry/" as custom_entry_path.
        links.initAction("/entry/maidot");
        Intent entry = nextStarted(home);
        assertEquals(ProductListActivity.class.getName(), entry.getComponent().getClassName());
        assertEquals("maidot", entry.getStringExtra("custom_entry_path"));

        // Store links load the store before starting its screen, so the intent is polled for;
        // dashes are stripped from the guid extra, so either form passes.
        links.initAction("/store/9c4d1e2f6a7b4c8d8e9f0a1b2c3d4e22");
        Intent[] store = new Intent[1];
        AppTestRule.waitUntil("store loaded", () -> (store[0] = nextStarted(home)) != null);
        assertEquals(StoreActivity.class.getName(), store[0].getComponent().getClassName());
        assertEquals("9c4d1e2f6a7b4c8d8e9f0a1b2c3d4e22", store[0].getStringExtra("guid").replace("-", ""));

        // This link is routed to the recipe list.
        links.initAction("/recipes/favorites");
        assertEquals("the favourite recipes' link opens the recipe list", RecipeListActivity.class.getName(),
                nextStarted(home).getComponent().getClassName());

        // Profile links keep the whole path with its fragment as scrollToView.
        links.initAction("/profile/me#family");
        assertEquals("/profile/me#family", nextStarted(home).getStringExtra("scrollToView"));

        // The session here is a guest's, so the slot link starts login instead of the reservation
        // screen.
        links.initAction("/slot_reservation");
        assertEquals("a guest is asked to log in", LoginActivity.class.getName(),
                nextStarted(home).getComponent().getClassName());

        // A link under the order-edit base that matches no screen is handed to an outside viewer
        // with ACTION_VIEW.
        String blog = InternalConfig.Companion.getORDER_EDIT_BASE() + "/blog/kevaan-reseptit";
        links.initAction(blog);
        Intent blogView = nextStarted(home);
        assertEquals(Intent.ACTION_VIEW, blogView.getAction());
        assertEquals(Uri.parse(blog), blogView.getData());

        // Other https links open in the app's own web view with the session key appended as an
        // skey parameter.
        links.initAction("https://relay.example/oma-relay/tilaukset");
        assertEquals("https://relay.example/oma-relay/tilaukset?skey=" + skey,
                nextStarted(home).getStringExtra(SnaviWebViewActivity.URL_KEY));

        // The terms URL is passed on unchanged, without skey, and the web view activity loads
        // exactly that URL.
        String terms = InternalConfig.Companion.getToSUrl();
        links.initAction(terms);
        Intent web = nextStarted(home);
        assertEquals(terms, web.getStringExtra(SnaviWebViewActivity.URL_KEY));
        SnaviWebViewActivity page = Robolectric.buildActivity(SnaviWebViewActivity.class, web).setup().get();
        WebView view = (WebView) ((ViewGroup) page.findViewById(android.R.id.content)).getChildAt(0);
        assertEquals(terms, shadowOf(view).getLastLoadedUrl());

        // An empty link and a bare "/entry" both start nothing; nextStarted then returns null.
        links.initAction("");
        assertNull("an empty link opens nothing", nextStarted(home));
        links.initAction("/entry");
        assertNull("an entry link without its path opens nothing", nextStarted(home));
    }

    // shared steps

    /** Taps the link with this text on the account page (the asset the WebView shows) and returns the screen it starts. */
    private static Intent tapLink(Activity a, WebView web, String text) throws IOException {
        // Reads the asset with the platform's default charset; the stream is closed by
        // try-with-resources.
        String html;
        try (InputStream in = a.getAssets().open("s.html")) {
            html = new String(in.readAllBytes());
        }
        // Matches an anchor whose whole text equals the label, quoted so labels with regex
        // characters match literally; the first match's href is used.
        Matcher m = Pattern.compile("<a [^>]*href=\"([^\"]*)\"[^>]*>" + Pattern.quote(text) + "</a>").matcher(html);
        assertTrue("link " + text, m.find());
        // The client must claim the URL by returning true, meaning the app handled it instead of
        // letting the web view load it.
        assertTrue(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, m.group(1)));
        Intent[] started = new Intent[1];
        // The screen may start after asynchronous work, so the started intent is polled for and
        // kept in the array.
        AppTestRule.waitUntil(text + " opened", () -> (started[0] = nextStarted(a)) != null);
        return started[0];
    }

    private static Button button(View v, String text) {
        // Matches a Button with exactly this text whose own visibility is VISIBLE; the visibility
        // of its parents is not checked.
        if (v instanceof Button && v.getVisibility() == View.VISIBLE && text.contentEquals(((Button) v).getText())) return (Button) v;
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                // Depth-first: the first matching button in child order is returned, else null.
                Button b = button(((ViewGroup) v).getChildAt(i), text);
                if (b != null) return b;
            }
        }
        return null;
    }

    private static String page(String path) throws IOException {
        // Sends a GET to the path on a local HTTP server and returns the body as text, so a test
        // can read the server's answer directly.
        try (InputStream in = new URL("http://127.0.0.1:8931/" + path).openStream()) {
            return new String(in.readAllBytes());
        }
    }
}
