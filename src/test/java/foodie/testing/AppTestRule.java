package foodie.testing;

import org.junit.rules.ExternalResource;
import org.robolectric.shadows.ShadowLooper;

import java.util.function.BooleanSupplier;

import stubserver.StubServer;

/** Starts the replacement servers with fresh state for each test, and waits for the app's background work. */
public class AppTestRule extends ExternalResource {
    @Override
    protected void before() throws Throwable {
        StubServer.start();
    }

    @Override
    protected void after() {
        StubServer.stop();
    }

    /** Runs the main looper until the condition holds; RxJava's io threads do the network calls meanwhile. */
    public static void waitUntil(String what, BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 20_000;
        while (true) {
            ShadowLooper.idleMainLooper();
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
