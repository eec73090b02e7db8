package stubserver;

import com.google.gson.JsonObject;

import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

/** Everything the server learns while it runs: users, sessions, carts, sign-ins. A new start gets a new State. */
final class State {
    final Map<String, User> users = new HashMap<>();        // by lower-case user name
    final Map<String, User> sessions = new HashMap<>();     // session key -> user
    final Map<String, Grant> sidCodes = new HashMap<>();    // one-time S-ID authorization codes
    final Map<String, Grant> sidAccess = new HashMap<>(), sidRefresh = new HashMap<>();
    int sidSeconds = SidApi.ACCESS_SECONDS;                    // lifetime of the access tokens issued from now on
    final Map<String, JsonObject> payments = new HashMap<>();   // /pay/ payment and wallet sessions by id
    final Map<String, List<JsonObject>> cards = new HashMap<>(); // saved payment cards by wallet id
    final Set<Integer> paid = new HashSet<>();                   // orders a test has marked paid (StubServer.markPaid)
    final List<JsonObject> invites = new ArrayList<>(), outbox = new ArrayList<>(); // family invitations; e-mails and texts sent
    private int nextId = 1000;

    int nextId() {
        return nextId++;
    }

    static String token() {
        return UUID.randomUUID().toString().replace("-", "");
    }

    static String now() {
        return LocalDateTime.now().withNano(0).toString().replace('T', ' ');
    }

    User newUser(String username, String password, JsonObject profile) {
        User u = new User(nextId(), username, password, profile);
        profile.addProperty("id", u.id);
        profile.addProperty("email", username);
        users.put(username.toLowerCase(), u);
        return u;
    }

    String newSession(User u) {
        String skey = token();
        sessions.put(skey, u);
        return skey;
    }

    static final class User {
        final int id;
        final String username;
        final String password;
        final JsonObject profile;
        Cart cart;                                   // null until shopping_list/create
        final List<JsonObject> orders = new ArrayList<>();
        final Set<String> favourites = new LinkedHashSet<>();
        final Set<String> favouriteRecipes = new LinkedHashSet<>(), favouriteStores = new LinkedHashSet<>(); // guids
        final List<JsonObject> addresses = new ArrayList<>(), deliveries = new ArrayList<>(); // checkout deliveries (order/new)
        final List<Cart> saved = new ArrayList<>();
        JsonObject reservation;                      // slot hold: token, slot, spot, created, expires (epoch ms)
        Set<User> group;                             // family group sharing one cart; null = alone
        String walletId;

        User(int id, String username, String password, JsonObject profile) {
            this.id = id;
            this.username = username;
            this.password = password;
            this.profile = profile;
        }
    }

    static final class Cart {
        final String guid = token(), createdAt = now();
        String name = "Ostoslista", updatedAt = createdAt;
        final List<Item> items = new ArrayList<>();
    }

    static final class Item {
        final String id = token(), ean, createdAt = now();
        double amount;
        boolean allowReplace = true, bought;
        final List<String> notes = new ArrayList<>();
        String recipeGuid = "", recipeName = "", updatedAt = createdAt;

        Item(String ean, double amount) {
            this.ean = ean;
            this.amount = amount;
        }
    }

    /** An S-ID sign-in: the account it is for, and until when it holds. */
    static final class Grant {
        final JsonObject account;
        final String redirectUri;
        final long expires;

        Grant(JsonObject account, String redirectUri, long seconds) {
            this.account = account;
            this.redirectUri = redirectUri;
            this.expires = System.currentTimeMillis() + seconds * 1000;
        }

        boolean valid() {
            return System.currentTimeMillis() < expires;
        }
    }
}
