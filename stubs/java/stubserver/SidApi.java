package stubserver;

import com.google.gson.JsonObject;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.Map;

import stubserver.State.Grant;

/**
 * Stand-in for the S-ID sign-in service (/sid/): a login page checking the data file's accounts that hands back a
 * one-time code by redirecting to the redirect URI (the app's LoginActivity intercepts it), and an OAuth token
 * endpoint issuing access, refresh and id tokens for a code or a refresh token.
 */
final class SidApi extends Api {
    static final String DEFAULT_REDIRECT = "https://app.grocer.example/auth";
    static final int ACCESS_SECONDS = 3600;

    SidApi(StubServer server) {
        super(server, "/sid/");
        // Neither the form nor the login checks response_type or client_id, which an OAuth 2.0
        // authorization endpoint requires; any request gets the form.
        on("GET", "authorize", r -> loginPage(r, ""));
        on("POST", "authorize", this::login);
        on("POST", "token", this::token);
    }

    private Object loginPage(Req r, String error) {
        StringBuilder hidden = new StringBuilder();
        for (Map.Entry<String, String> e : r.q.entrySet()) {
            if (!e.getKey().equals("username") && !e.getKey().equals("password"))
                hidden.append("<input type=\"hidden\" name=\"").append(html(e.getKey())).append("\" value=\"").append(html(e.getValue())).append("\">");
        }
        return Reply.html("<!DOCTYPE html><html><head><meta charset=\"utf-8\"><meta name=\"viewport\" content=\"width=device-width\">"
                + "<title>S-ID</title></head><body><h1>Kirjaudu</h1><p id=\"error\">" + html(error) + "</p>"
                + "<form method=\"post\" action=\"authorize\">" + hidden
                + "<p><label>Sähköposti <input type=\"email\" name=\"username\" value=\"" + html(r.p("username", "")) + "\"></label></p>"
                + "<p><label>Salasana <input type=\"password\" name=\"password\"></label></p>"
                + "<p><button type=\"submit\">Kirjaudu sisään</button></p></form></body></html>");
    }

    private Object login(Req r) {
        JsonObject account = null;
        for (JsonObject a : list(data().root, "sid_accounts")) {
            if (s(a, "email").equalsIgnoreCase(r.p("username", "")) && s(a, "password").equals(r.p("password", ""))) account = a;
        }
        if (account == null) return loginPage(r, "Väärä sähköposti tai salasana.");
        String redirect = r.p("redirect_uri", DEFAULT_REDIRECT), code = State.token();
        state().sidCodes.put(code, new Grant(account, redirect, 600));
        String st = r.p("state");
        return Reply.redirect(redirect + (redirect.contains("?") ? "&" : "?") + "code=" + code
                + (st == null ? "" : "&state=" + URLEncoder.encode(st, StandardCharsets.UTF_8)));
    }

    private Object token(Req r) {
        // Only the Basic scheme is checked, never the client credentials behind it, whereas an
        // OAuth 2.0 token endpoint authenticates the client.
        if (!r.headers.getOrDefault("authorization", "").startsWith("Basic ")) return Reply.json(401, o("error", "invalid_client"));
        String type = r.p("grant_type", "");
        Grant g;
        if (type.equals("authorization_code")) {
            g = state().sidCodes.remove(r.p("code", ""));
            // The redirect URI is compared only when the token request sends one; OAuth 2.0
            // requires it whenever the authorization request carried one.
            if (g != null && r.p("redirect_uri") != null && !r.p("redirect_uri").equals(g.redirectUri)) g = null;
        } else if (type.equals("refresh_token")) {
            g = state().sidRefresh.remove(r.p("refresh_token", ""));
        } else {
            return Reply.json(400, o("error", "unsupported_grant_type"));
        }
        if (g == null || !g.valid()) return Reply.json(400, o("error", "invalid_grant"));
        String access = State.token(), refresh = State.token();
        state().sidAccess.put(access, new Grant(g.account, null, state().sidSeconds));
        state().sidRefresh.put(refresh, new Grant(g.account, null, 30L * 24 * 3600));
        Base64.Encoder b64 = Base64.getUrlEncoder().withoutPadding();
        String idToken = b64.encodeToString("{\"alg\":\"none\"}".getBytes()) + "."
                + b64.encodeToString(GSON.toJson(o("sub", s(g.account, "sub"), "email", s(g.account, "email"), "name", s(g.account, "name"),
                "exp", System.currentTimeMillis() / 1000 + state().sidSeconds)).getBytes(StandardCharsets.UTF_8)) + ".";
        return o("access_token", access, "token_type", "Bearer", "expires_in", state().sidSeconds, "refresh_token", refresh,
                "id_token", idToken, "scope", "openid profile email");
    }

    private static String html(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }
}
