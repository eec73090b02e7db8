/*
 * Tests signing in through the external login page, merging a guest cart into the user's cart, and
 * token refresh, under Robolectric against the local stub server. The login page is never loaded.
 * Instead, redirect hands the page's final redirect URL, with a code, to the login WebView's
 * client as the page would. Each test then polls preferences and activity state until the app's
 * background requests are done. The static steps (startApp, openLoginFromDrawer or signInFromCart,
 * openLogin, redirect) are also used by other test classes. drawerItem with nextStarted is the
 * common way to learn which screen a tap started.
 */
package foodie.login;

import static foodie.testing.AppTestRule.amounts;
import static foodie.testing.AppTestRule.await;
import static foodie.testing.AppTestRule.runCartJobs;
import static foodie.testing.AppTestRule.serverAdd;
import static foodie.testing.AppTestRule.serverCart;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import com.lordalio.Foodie.R;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.time.Duration;
import java.util.concurrent.atomic.AtomicReference;

import foodie.InternalConfig;
import foodie.apiresponses.category.Children;
import foodie.apiresponses.user.UserResponse;
import foodie.cart.CartActivity;
import foodie.home.HomeActivity;
import foodie.master.AnalyticsApplication;
import foodie.profile.ProfileDataUtil;
import foodie.testing.AppTestRule;
import foodie.util.FoodieApiUtil;
import foodie.util.SharedPrefsUtil;
import foodie.util.SokApiUtil;
import foodie.util.UserUtil;
import stubserver.StubServer;

/** S-ID login and guest-cart merge, and keeping the session alive. */
@RunWith(RobolectricTestRunner.class)
public class LoginTest {
    @Rule
    public AppTestRule app = new AppTestRule();

    static final String MILK = "6410000000070";    // Kevytmaito 1 l
    static final String RYE = "6410000000131";     // Ruisleipä 6 kpl 360 g
    static final String ACCOUNT_STORE = "5b2e7c1a3f4d4e8a9b612c7d8e9f0a11"; // the S-ID account's store (store.json)

    @Test
    public void drawerLoginSignsInWithSidAndLoadsTheUsersData() throws IOException {
        HomeActivity home = startApp();
        SharedPrefsUtil prefs = new SharedPrefsUtil(home);
        // The guest key from app start must be replaced by the user's own key after login.
        String guestKey = prefs.getSessionKey();

        LoginActivity login = openLoginFromDrawer(home);
        redirect(login, AppTestRule.sidCode());
        // The cart response is written after login's requests, so it is awaited along with the
        // login screen finishing.
        AppTestRule.waitUntil("login done", () -> login.isFinishing() && prefs.getCartResponse() != null);

        assertNotNull(prefs.getAccessToken());
        assertNotNull(prefs.getRefreshToken());
        assertNotNull(prefs.getIdToken());
        assertNotEquals(guestKey, prefs.getSessionKey());
        assertEquals("Testi", new ProfileDataUtil(home).getUserResponse().getMessage().getProfile().getFirstName());
        assertFalse(new UserUtil(home).isAnonymous());
        // Login moves the selected store to the account's own store.
        assertEquals(ACCOUNT_STORE, prefs.getStoreGuid());
        // The theme-change flag is what makes Home restart once afterwards, as AccountLinksTest
        // checks on log out.
        assertTrue(prefs.getThemeUpdated());
        // A 200 from the shopping list shows a cart was created for the new user.
        assertEquals("new user's cart made", 200, await(new FoodieApiUtil(home).getShoppingList()).getStatus());
    }

    @Test
    public void unknownCodeFailsTheLoginAndKeepsTheGuestSession() {
        HomeActivity home = startApp();
        SharedPrefsUtil prefs = new SharedPrefsUtil(home);
        String guestKey = prefs.getSessionKey();

        LoginActivity login = openLoginFromDrawer(home);
        // a redirect without a code (sign-in cancelled on the page) is shown in the page's view
        WebView web = login.findViewById(R.id.webView);
        // A redirect carrying an error and no code is not taken as a login: the client loads it in
        // the view and the screen stays open.
        String cancelled = InternalConfig.Companion.getEXTERNAL_AUTH_REDIRECT_URI() + "?error=access_denied";
        assertTrue(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, cancelled));
        assertEquals(cancelled, shadowOf(web).getLastLoadedUrl());
        assertFalse(login.isFinishing());

        // A code the stub server does not know fails the login: the screen closes with a toast and
        // the guest session stays as it was.
        redirect(login, "not-a-code");
        AppTestRule.waitUntil("login closed", login::isFinishing);

        assertEquals(home.getString(R.string.login_fail), ShadowToast.getTextOfLatestToast());
        assertNull(prefs.getAccessToken());
        assertEquals(guestKey, prefs.getSessionKey());
    }

    @Test
    public void cartSignInMergesGuestCartIntoEmptyUserCart() throws IOException {
        HomeActivity home = startApp();
        serverAdd(home, MILK, "2");
        serverAdd(home, RYE, "1");
        LoginActivity login = signInFromCart(home);
        redirect(login, AppTestRule.sidCode());
        AppTestRule.waitUntil("login done", login::isFinishing);

        // The merge runs as cart jobs; after two are run the server cart must hold the guest's
        // amounts unchanged, since the user's cart was empty.
        runCartJobs(home, 2);
        assertEquals(amounts(MILK, 2.0, RYE, 1.0), serverCart(home));
    }

    @Test
    public void bothCartsHoldingItemsAsksAndYesAddsTheGuestItems() throws IOException {
        HomeActivity home = startApp();
        // The user's own cart already holds one milk, so both carts have items and the app must
        // ask before merging.
        userCartOnOtherDevice(home, MILK, "1");
        serverAdd(home, MILK, "2");
        serverAdd(home, RYE, "1");
        LoginActivity login = signInFromCart(home);
        redirect(login, AppTestRule.sidCode());
        AppTestRule.waitUntil("merge question", () -> {
            // The dialog shows after delayed main-thread work, so each poll advances the main
            // looper by 100 ms.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            return ShadowDialog.getLatestDialog() instanceof AlertDialog && ShadowDialog.getLatestDialog().isShowing();
        });
        AlertDialog ask = (AlertDialog) ShadowDialog.getLatestDialog();
        // The message gives the guest cart's row count, 2 (milk and rye), not its 3 units.
        assertEquals(home.getString(R.string.shopping_list_anonymous_session_list_alert_on_login, "2"),
                ((TextView) ask.findViewById(android.R.id.message)).getText().toString());
        assertFalse(login.isFinishing());

        // Yes adds the guest items to the user's: 1 + 2 milk gives 3, and rye 1; the login screen
        // closes only after the answer.
        ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertTrue(login.isFinishing());
        runCartJobs(home, 2);
        assertEquals(amounts(MILK, 3.0, RYE, 1.0), serverCart(home));
    }

    @Test
    public void expiredSessionStatusRefreshesTokensAndTheNewSessionKeyIsUsed() throws IOException {
        HomeActivity home = signIn();
        SharedPrefsUtil prefs = new SharedPrefsUtil(home);
        String oldKey = prefs.getSessionKey(), oldAccess = prefs.getAccessToken(), oldRefresh = prefs.getRefreshToken();

        // Every existing session on the stub server now answers with status 440.
        StubServer.expireSessions();
        // The call that meets 440 hands it back to its caller; the app's token refresh runs in the
        // background and is seen through the session key changing.
        assertEquals(440, await(new FoodieApiUtil(home).getUserProfile()).getStatus());
        AppTestRule.waitUntil("new session", () -> !oldKey.equals(prefs.getSessionKey()));

        assertNotEquals(oldAccess, prefs.getAccessToken());
        assertNotEquals(oldRefresh, prefs.getRefreshToken());
        // A request after the refresh must succeed with the new key and return the same user.
        UserResponse again = await(new FoodieApiUtil(home).getUserProfile());
        assertEquals(200, again.getStatus());
        assertEquals("Testi", again.getMessage().getProfile().getFirstName());
    }

    @Test
    public void timerRefreshesTokensBeforeTheyExpire() throws IOException {
        HomeActivity home = signIn();
        SharedPrefsUtil prefs = new SharedPrefsUtil(home);
        StubServer.setTokenLifetime(302); // the app refreshes 300 s before expiry: 2 s after each refresh
        // The application object receives the foreground and background calls that start and stop
        // the refresh timer.
        AnalyticsApplication application = (AnalyticsApplication) RuntimeEnvironment.getApplication();

        String signedIn = prefs.getRefreshToken(), signedInKey = prefs.getSessionKey();
        // Entering the foreground refreshes at once, so both the refresh token and the session key
        // must change.
        application.didEnterForeground();
        AppTestRule.waitUntil("refresh on start", () -> !signedIn.equals(prefs.getRefreshToken())
                && !signedInKey.equals(prefs.getSessionKey()));
        String started = prefs.getRefreshToken(), startedKey = prefs.getSessionKey();
        // A second change with no call from the test shows the timer fired on its own.
        AppTestRule.waitUntil("refresh by the timer", () -> !started.equals(prefs.getRefreshToken())
                && !startedKey.equals(prefs.getSessionKey()));
        application.appBackgrounded(); // ON_STOP: no timer left running after this test

        assertEquals(200, await(new FoodieApiUtil(home).getUserProfile()).getStatus());
    }

    // shared steps

    static HomeActivity startApp() {
        // Home is built and resumed; the wait covers the guest session's cart, the selected store
        // and the drawer being filled up to its login row.
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        SharedPrefsUtil prefs = new SharedPrefsUtil(home);
        AppTestRule.waitUntil("guest session and drawer", () -> prefs.getCartResponse() != null && prefs.getSelectedPlace() != null
                && drawerPosition(home, home.getString(R.string.login)) >= 0);
        return home;
    }

    /** Starts the app and logs in from the drawer through the S-ID page; returns Home. */
    static HomeActivity signIn() throws IOException {
        HomeActivity home = startApp();
        LoginActivity login = openLoginFromDrawer(home);
        redirect(login, AppTestRule.sidCode());
        SharedPrefsUtil prefs = new SharedPrefsUtil(home);
        // Login is done only when the screen has closed, a token is stored and the user's cart has
        // been read.
        AppTestRule.waitUntil("signed in", () -> login.isFinishing() && prefs.getAccessToken() != null && prefs.getCartResponse() != null);
        return home;
    }

    /**
     * Index of the drawer row whose Children item has exactly this name, or -1 when the drawer or
     * its adapter is missing or no row matches.
     */
    static int drawerPosition(Activity a, String title) {
        ListView list = a.findViewById(R.id.left_drawer);
        ListAdapter adapter = list == null ? null : list.getAdapter();
        for (int i = 0; adapter != null && i < adapter.getCount(); i++) {
            Object item = adapter.getItem(i);
            if (item instanceof Children && title.contentEquals(((Children) item).getName())) return i;
        }
        return -1;
    }

    /** Taps the drawer row with this title and returns the screen it starts. */
    static Intent drawerItem(Activity a, int titleId) {
        int i = drawerPosition(a, a.getString(titleId));
        assertTrue("drawer item " + a.getString(titleId), i >= 0);
        ListView list = a.findViewById(R.id.left_drawer);
        // performItemClick needs the row's view, so one is made from the adapter as the ListView
        // itself would.
        list.performItemClick(list.getAdapter().getView(i, null, list), i, list.getItemIdAtPosition(i));
        // Idling the main looper lets the click's posted work start the next screen before it is
        // read.
        ShadowLooper.idleMainLooper();
        return nextStarted(a);
    }

    /** The next screen the activity started, past the permission requests screens make on their own. */
    static Intent nextStarted(Activity a) {
        // Permission requests also arrive as started activities and are skipped, so the caller
        // sees the screen it expects; returns null when nothing else was started.
        Intent i;
        do {
            i = shadowOf(a).getNextStartedActivity();
        } while (i != null && "android.content.pm.action.REQUEST_PERMISSIONS".equals(i.getAction()));
        return i;
    }

    static LoginActivity openLoginFromDrawer(HomeActivity home) {
        return openLogin(drawerItem(home, R.string.login));
    }

    /** Opens the login screen the intent names; its WebView is given the S-ID page. */
    static LoginActivity openLogin(Intent intent) {
        // The intent must name the login screen, its target URL must be the login provider's
        // authorize endpoint, and the built screen must have loaded exactly that URL.
        assertEquals(LoginActivity.class.getName(), intent.getComponent().getClassName());
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class, intent).setup().get();
        String page = intent.getStringExtra(LoginActivity.TARGET_URL_KEY);
        assertTrue(page, page.startsWith(InternalConfig.Companion.getEXTERNAL_AUTH_BASE_URL() + "authorize?"));
        assertEquals(page, shadowOf((WebView) login.findViewById(R.id.webView)).getLastLoadedUrl());
        return login;
    }

    /** The S-ID page's redirect after sign-in, as the login WebView meets it. */
    static void redirect(LoginActivity login, String code) {
        WebView web = login.findViewById(R.id.webView);
        // The client must claim the redirect; after that call the app's login requests run in the
        // background, which callers wait for.
        assertTrue(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web,
                InternalConfig.Companion.getEXTERNAL_AUTH_REDIRECT_URI() + "?code=" + code));
    }

    /** The guest opens the cart and taps its sign-in header. */
    private static LoginActivity signInFromCart(HomeActivity home) {
        // Built directly rather than from Home; the two rows awaited match the two products each
        // caller adds before signing in.
        CartActivity cart = Robolectric.buildActivity(CartActivity.class).setup().get();
        AppTestRule.waitUntil("cart rows", () -> cart.findViewById(R.id.shoppingListRview) != null
                && ((RecyclerView) cart.findViewById(R.id.shoppingListRview)).getChildCount() == 2);
        View header = cart.findViewById(R.id.signInHeader);
        assertEquals(View.VISIBLE, header.getVisibility());
        header.performClick();
        AtomicReference<Intent> started = new AtomicReference<>();
        // The login screen starts after the tap's work runs, so the started intent is polled and
        // kept once found.
        AppTestRule.waitUntil("login opened", () -> {
            if (started.get() == null) started.set(nextStarted(cart));
            return started.get() != null;
        });
        return openLogin(started.get());
    }

    /** The S-ID user's cart as another device of theirs left it (signed in there with its own code). */
    private static void userCartOnOtherDevice(Context c, String ean, String amount) throws IOException {
        // Gets a token for a fresh code and logs in on the server directly, giving the same user a
        // separate session key from the app's.
        String access = await(new SokApiUtil().requestAccessToken(AppTestRule.sidCode())).getAccessToken();
        String skey = await(new FoodieApiUtil(c).logUser(access)).getMessage().getAuth().getSession_key();
        get("api/shopping_list/create?skey=" + skey);
        get("api/shopping_list/add_item?skey=" + skey + "&ean=" + ean + "&amount=" + amount);
    }

    /**
     * Each call must answer with status 200 in its body, or the test fails here.
     */
    private static void get(String path) throws IOException {
        try (InputStream in = new URL("http://127.0.0.1:8931/" + path).openStream()) {
            assertTrue(new String(in.readAllBytes()).contains("\"status\":200"));
        }
    }
}
