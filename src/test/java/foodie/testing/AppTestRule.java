package foodie.testing;

import org.junit.rules.ExternalResource;
import org.robolectric.shadows.ShadowLooper;

import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.function.BooleanSupplier;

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
}
