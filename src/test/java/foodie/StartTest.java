/*
 * Checks a first launch on an empty install. Once the front page fills, the preferences must hold
 * a session key, a selected place and a place list naming the expected store. A cart must also
 * arrive, the first block must be a BlockView, and the store name must be shown. The activity is
 * then torn down and started again, and the stored session key must be reused unchanged.
 */
package foodie;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.view.ViewGroup;
import android.widget.TextView;

import com.lordalio.Foodie.R;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import foodie.home.HomeActivity;
import foodie.testing.AppTestRule;
import foodie.util.SharedPrefsUtil;
import foodie.views.BlockView;

@RunWith(RobolectricTestRunner.class)
public class StartTest {
    @Rule
    public AppTestRule app = new AppTestRule();

    @Test
    public void freshInstallEndsWithGuestSessionStoreAndFrontPage() {
        ActivityController<HomeActivity> controller = Robolectric.buildActivity(HomeActivity.class).setup();
        HomeActivity home = controller.get();
        ViewGroup frontPage = home.findViewById(R.id.frontPageContent);
        // Front-page blocks start from child index 1, so more than one child means at least one
        // block is in place.
        AppTestRule.waitUntil("front page blocks", () -> frontPage.getChildCount() > 1);

        SharedPrefsUtil prefs = new SharedPrefsUtil(home);
        assertNotNull(prefs.getSessionKey());
        assertNotNull(prefs.getSelectedPlace());
        assertTrue(prefs.getPlaces().contains("Prisma Rantakallio"));
        // The cart is polled rather than asserted, since it can still be loading after the front
        // page shows.
        AppTestRule.waitUntil("the cart", () -> prefs.getCartResponse() != null);
        assertTrue(frontPage.getChildAt(1) instanceof BlockView);
        TextView storeName = home.findViewById(R.id.storeName);
        assertTrue(storeName.getText().length() > 0);

        // A second start with the stored session keeps it: no new registration.
        String sessionKey = prefs.getSessionKey();
        // The first activity goes through pause, stop and destroy before the second start; only
        // the preferences it wrote carry over.
        controller.pause().stop().destroy();
        HomeActivity again = Robolectric.buildActivity(HomeActivity.class).setup().get();
        ViewGroup againFrontPage = again.findViewById(R.id.frontPageContent);
        AppTestRule.waitUntil("front page blocks on the second start", () -> againFrontPage.getChildCount() > 1);
        assertEquals(sessionKey, new SharedPrefsUtil(again).getSessionKey());
    }
}
