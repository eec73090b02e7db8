package foodie.testing;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.os.Looper;
import android.widget.ListView;
import android.widget.TextView;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import com.evernote.android.job.Job;
import com.evernote.android.job.JobManager;
import com.evernote.android.job.JobProxy;
import com.evernote.android.job.JobRequest;
import com.evernote.android.job.util.JobCat;
import com.evernote.android.job.util.support.PersistableBundleCompat;
import com.lordalio.Foodie.R;

import org.junit.rules.ExternalResource;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowLooper;

import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BooleanSupplier;

import foodie.api.CartJob;
import foodie.apiresponses.cart.ShoppingItem;
import foodie.apiresponses.category.Children;
import foodie.cart.CartDataUtil;
import foodie.home.HomeActivity;
import foodie.util.FoodieApiUtil;
import foodie.util.SharedPrefsUtil;
import io.reactivex.Observable;
import io.reactivex.schedulers.Schedulers;
import stubserver.StubServer;

/** Starts the replacement servers with fresh state for each test, and waits for the app's background work. */
public class AppTestRule extends ExternalResource {
    private static volatile Throwable crash;

    @Override
    protected void before() throws Throwable {
        // An error the app hands to an uncaught-exception handler (a crash on a device) fails the test.
        crash = null;
        Thread.UncaughtExceptionHandler failTest = (thread, e) -> {
            if (crash == null) crash = e;
            throw new AssertionError("the app crashed", e);
        };
        Thread.currentThread().setUncaughtExceptionHandler(failTest);
        Thread.setDefaultUncaughtExceptionHandler(failTest);
        StubServer.start();
    }

    @Override
    protected void after() {
        StubServer.stop();
        // The next test's application calls MediaManager.init again in the same class loader.
        try {
            java.lang.reflect.Field f = com.cloudinary.android.MediaManager.class.getDeclaredField("_instance");
            f.setAccessible(true);
            f.set(null, null);
            // A new process starts with no queued cart changes: CartUtil keeps them process-wide, and android-job
            // keeps its scheduled jobs in one JobManager for the whole class loader.
            for (String queue : new String[]{"cartActionsQueue", "hashMapAddItem", "hashMapUpdateItem", "hashMapRemoveItem"}) {
                f = foodie.cart.CartUtil.class.getDeclaredField(queue);
                f.setAccessible(true);
                Object q = f.get(null);
                if (q instanceof java.util.Map) ((java.util.Map<?, ?>) q).clear();
                else ((java.util.Collection<?>) q).clear();
            }
            com.evernote.android.job.JobManager.instance().cancelAllForTag(foodie.api.CartJob.Companion.getTAG());
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
        if (crash != null) throw new AssertionError("the app crashed", crash);
    }

    /** The test account of the S-ID sign-in stand-in (stubs/data/store.json). */
    public static final String SID_EMAIL = "testi.asiakas@example.com";
    public static final String SID_PASSWORD = "Salasana1";

    /**
     * Signs in on the S-ID login page as a user would and returns the one-time code its redirect hands back; the
     * app takes it from there (NavigationInterface.View.onLoginSuccess / LoginActivity).
     */
    public static String sidCode() throws IOException {
        HttpURLConnection c = (HttpURLConnection) new URL("http://127.0.0.1:8931/sid/authorize").openConnection();
        c.setInstanceFollowRedirects(false);
        c.setRequestMethod("POST");
        c.setDoOutput(true);
        c.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
        try (OutputStream out = c.getOutputStream()) {
            out.write(("username=" + SID_EMAIL + "&password=" + SID_PASSWORD).getBytes(StandardCharsets.UTF_8));
        }
        String location = c.getHeaderField("Location");
        c.disconnect();
        if (location == null || !location.contains("code=")) throw new AssertionError("no code from the login page");
        return location.replaceAll(".*[?&]code=([^&]*).*", "$1");
    }

    /** Runs the main looper until the condition holds; RxJava's io threads do the network calls meanwhile. */
    public static void waitUntil(String what, BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 20_000;
        while (true) {
            ShadowLooper.idleMainLooper();
            if (crash != null) throw new AssertionError("the app crashed", crash);
            if (condition.getAsBoolean()) return;
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out waiting for " + what);
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    // shared steps of the tests

    /** Runs a call of the app's API client off the main thread while the main looper keeps going. */
    public static <T> T await(Observable<T> call) {
        AtomicReference<T> result = new AtomicReference<>();
        call.subscribeOn(Schedulers.io()).subscribe(result::set);
        waitUntil("server answer", () -> result.get() != null);
        return result.get();
    }

    /** Puts a product on the server's cart the way another device of the user would. */
    public static void serverAdd(Context c, String ean, String amount) {
        PersistableBundleCompat b = new PersistableBundleCompat();
        b.putString("crc", new CartDataUtil(c).getCartResponseAsync().getMessage().getShoppingList().getCrc());
        b.putString("ean", ean);
        b.putString("amount", amount);
        assertEquals(200, await(new FoodieApiUtil(c).addShoppingListItem(b)).getStatus());
    }

    /** The server's cart as ean -> amount, in list order. */
    public static Map<String, Double> serverCart(Context c) {
        Map<String, Double> m = new LinkedHashMap<>();
        for (ShoppingItem it : await(new FoodieApiUtil(c).getShoppingList()).getMessage().getShoppingList().getShoppingListItems()) {
            m.put(it.getEntry().getEan(), it.getAmount());
        }
        return m;
    }

    /** Pairs (ean, amount) as a map, in the order given. */
    public static Map<String, Double> amounts(Object... pairs) {
        Map<String, Double> m = new LinkedHashMap<>();
        for (int i = 0; i < pairs.length; i += 2) m.put((String) pairs[i], (Double) pairs[i + 1]);
        return m;
    }

    /**
     * Lets the 1 s cart debounce pass, then runs the cart jobs android-job has scheduled, the way its start-now
     * service does on a device (JobProxy.Common: pending request, then execute); every job must succeed.
     */
    public static void runCartJobs(Context context, int expected) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        waitUntil(expected + " cart jobs", () ->
                JobManager.instance().getAllJobRequestsForTag(CartJob.Companion.getTAG()).size() >= expected);
        int n = 0;
        for (JobRequest request : JobManager.instance().getAllJobRequestsForTag(CartJob.Companion.getTAG())) {
            JobProxy.Common common = new JobProxy.Common(context, new JobCat("AppTestRule"), request.getJobId());
            JobRequest pending = common.getPendingRequest(true, true);
            if (pending == null) continue;
            assertEquals(Job.Result.SUCCESS, common.executeJobRequest(pending, null));
            n++;
        }
        assertEquals("cart jobs run", expected, n);
        ShadowLooper.idleMainLooper();
    }

    /** Starts the launcher, waits for the guest cart and store, and signs in through the app. */
    public static HomeActivity signedIn() {
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        SharedPrefsUtil prefs = new SharedPrefsUtil(home);
        waitUntil("guest cart", () -> prefs.getCartResponse() != null && prefs.getSelectedPlace() != null);
        signIn(home);
        return home;
    }

    /** Signs in through the app; the login ends by closing Home once the user's cart, store and profile are in. */
    public static void signIn(HomeActivity home) {
        try {
            home.onLoginSuccess(sidCode());
        } catch (IOException e) {
            throw new AssertionError(e);
        }
        SharedPrefsUtil prefs = new SharedPrefsUtil(home);
        waitUntil("signed in", () -> prefs.getAccessToken() != null && home.isFinishing()
                && prefs.getCartResponse() != null);
    }

    /** Taps the drawer row with this title. */
    public static void drawerItem(Activity a, int title) {
        ListView drawer = a.findViewById(R.id.left_drawer);
        for (int i = 0; i < drawer.getAdapter().getCount(); i++) {
            if (a.getString(title).contentEquals(((Children) drawer.getAdapter().getItem(i)).getName())) {
                drawer.performItemClick(drawer.getAdapter().getView(i, null, drawer), i, i);
                return;
            }
        }
        throw new AssertionError("no drawer item " + a.getString(title));
    }

    /** The text of the view with this id in the parent. */
    public static String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }

    /** The text of the view with this id on the screen. */
    public static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    /** Measures and lays the view out on at least a phone-sized area. */
    public static void layout(View v) {
        v.measure(View.MeasureSpec.makeMeasureSpec(Math.max(v.getWidth(), 480), View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(Math.max(v.getHeight(), 800), View.MeasureSpec.EXACTLY));
        v.layout(v.getLeft(), v.getTop(), v.getLeft() + v.getMeasuredWidth(), v.getTop() + v.getMeasuredHeight());
    }

    /** The row the list shows at this position (laid out on the screen, or bound by the list's adapter). */
    @SuppressWarnings({"rawtypes", "unchecked"})
    public static View item(RecyclerView rv, int pos) {
        layout(rv);
        RecyclerView.ViewHolder h = rv.findViewHolderForAdapterPosition(pos);
        if (h != null) return h.itemView;
        RecyclerView.Adapter a = rv.getAdapter();
        h = a.createViewHolder(rv, a.getItemViewType(pos));
        a.bindViewHolder(h, pos);
        return h.itemView;
    }
}
