package stubserver;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Replaces the backends the app calls (shop API, retailer API, S-ID sign-in, Contentful CDA, WordPress) with one
 * local HTTP server on 127.0.0.1, serving the data of one data file and keeping per-run state in memory.
 * Prefixes: /api/ shop, /retail/ retailer, /sid/ sign-in, /cms/ Contentful, /wp/ WordPress, /img/ images,
 * /pay/ online payment and card wallet pages, /web/ the shop's web pages.
 * In-process use: StubServer.start() ... StubServer.stop(); by hand: java stubserver.StubServer [port] [dataFile].
 */
public final class StubServer {
    public static final int PORT = 8931;
    public static final String DATA_FILE = "stubs/data/store.json";

    private static StubServer running;

    final Data data;
    final String base;
    volatile State state;
    private final HttpServer http;
    private final ExecutorService pool = Executors.newCachedThreadPool();

    private StubServer(int port, Path dataFile) throws IOException {
        data = new Data(dataFile);
        state = new State();
        base = "http://127.0.0.1:" + port + "/";
        // new profiles copy the data's; their food preference icons are served by /img/
        data.root.getAsJsonObject("profile").getAsJsonObject("preferences").entrySet().forEach(e ->
                e.getValue().getAsJsonObject().addProperty("image_url", base + "img/preferences/" + e.getKey() + ".png"));
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 50);
        for (Api api : new Api[]{new ShopApi(this), new RetailApi(this), new SidApi(this), new CmsApi(this), new WpApi(this), new WebApi(this), new ShopOrders.Pay(this),
                new ImgApi(this, dataFile.resolveSibling("placeholder.png"))}) {
            http.createContext(api.prefix, api);
        }
        http.setExecutor(pool);
        http.start();
    }

    /** Starts the server on the default port with the default data file (path relative to the working directory). */
    public static synchronized void start() throws IOException {
        start(PORT, Paths.get(DATA_FILE));
    }

    /** Starts the server with fresh state; a server already running is stopped first. */
    public static synchronized void start(int port, Path dataFile) throws IOException {
        stop();
        running = new StubServer(port, dataFile);
    }

    public static synchronized void stop() {
        if (running != null) {
            running.http.stop(0);
            running.pool.shutdownNow();
            running = null;
        }
    }

    /** Drops all sessions, users, carts and sign-ins, keeping the server running. */
    public static synchronized void reset() {
        if (running != null) {
            synchronized (running) {
                running.state = new State();
            }
        }
    }

    /** Billing stand-in switch for tests: from now on the online payments of this order succeed. */
    public static synchronized void markPaid(int orderId) {
        if (running != null) running.state.paid.add(orderId);
    }

    /** Test switch: from now on S-ID access tokens last this many seconds (the token answer's expires_in). */
    public static synchronized void setTokenLifetime(int seconds) {
        if (running != null) running.state.sidSeconds = seconds;
    }

    /** Test switch: the shop forgets every session key, as when sessions time out; users and carts stay. */
    public static synchronized void expireSessions() {
        if (running != null) {
            synchronized (running) {
                running.state.sessions.clear();
            }
        }
    }

    /** Test switch: time passes for the slot reservations; each was taken, and expires, this many minutes earlier. */
    public static synchronized void ageReservations(int minutes) {
        if (running != null) {
            synchronized (running) {
                for (State.User u : running.state.users.values()) {
                    if (u.reservation == null) continue;
                    for (String k : new String[]{"created", "expires"}) u.reservation.addProperty(k, u.reservation.get(k).getAsLong() - minutes * 60_000L);
                }
            }
        }
    }

    public static void main(String[] args) throws IOException {
        start(args.length > 0 ? Integer.parseInt(args[0]) : PORT, Paths.get(args.length > 1 ? args[1] : DATA_FILE));
        System.out.println("stub server on http://127.0.0.1:" + (args.length > 0 ? args[0] : PORT) + "/");
    }
}
