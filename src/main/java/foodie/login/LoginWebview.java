/*
 * Shows a login page in a WebView and hands the authorization code from its redirect to a
 * callback. onCreateView takes the start URL from the "target_url" argument, clears cookies, cache
 * and history, enables JavaScript and loads the page. The WebViewClient then inspects each
 * navigation. For host app.store.example with "/auth" in the path, it parses the query with
 * splitQuery and passes the first "code" value to LoginWebInterface. setLoginWebInterface must be
 * called before that redirect, or the code is dropped.
 */
package foodie.login;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.fragment.app.Fragment;

import com.lordalio.Foodie.R;

import foodie.util.Util;

import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLDecoder;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

public class LoginWebview extends Fragment {
    private WebView webView;
    private LoginWebInterface loginWebInterface;

    public void setLoginWebInterface(LoginWebInterface loginWebInterface) {
        this.loginWebInterface = loginWebInterface;
    }

    @Override
    public View onCreateView(LayoutInflater inflater,
                             ViewGroup container,
                             final Bundle savedInstanceState) {

        View rootView = inflater.inflate(R.layout.web_view, container, false);
        // getArguments() is null when the fragment was created without a Bundle, and this line
        // then throws; a missing key gives a null URL.
        final String targetUrl = getArguments().getString("target_url");

        Util.clearCookies(getActivity());
        webView = (WebView) rootView.findViewById(R.id.webView);
        webView.clearCache(true);
        webView.clearHistory();
        webView.getSettings().setJavaScriptEnabled(true);
        webView.loadUrl(targetUrl);
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                try {
                    URL url_parsed = new URL(url);
                    if (url_parsed.getHost().contentEquals("app.store.example")) {
                        // The auth redirect carries the login code as a query parameter
                        if (url_parsed.getPath().contains("/auth")) {
                            Map<String, List<String>> params = splitQuery(url_parsed);
                            List<String> codes = params.get("code");
                            // Only the first value counts: "?code=a&code=b" passes "a". A bare
                            // "?code" or "?code=" gives a list holding null, so the callback can
                            // receive null.
                            if (codes != null && !codes.isEmpty()) {
                                String authCode = codes.get(0);

                                if (loginWebInterface != null) {
                                    loginWebInterface.onLoginSuccess(authCode);
                                }
                            }
                        }
                    }
                } catch (MalformedURLException e) {
                    // A malformed URL or a bad encoding is only logged; the page still loads
                    // below.
                    e.printStackTrace();
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }

                view.loadUrl(url);
                return true;
            }

            @Override
            public void onPageFinished(WebView view, String url) {
            }
        });

        return rootView;
    }

    /**
     * Splits the query on "&" and each pair at its first "=", URL-decodes key and value as UTF-8,
     * and keeps key order and repeated values: "a=1&a=2&b" gives {a=[1, 2], b=[null]}. A null
     * query returns an empty map. A pair starting with "=" keeps the whole pair, undecoded, as its
     * key.
     */
    public static Map<String, List<String>> splitQuery(URL url) throws UnsupportedEncodingException {
        final Map<String, List<String>> query_pairs = new LinkedHashMap<String, List<String>>();
        final String query = url.getQuery();
        if (query == null) {
            return query_pairs;
        }
        final String[] pairs = query.split("&");
        for (String pair : pairs) {
            final int idx = pair.indexOf("=");
            final String key = idx > 0 ? URLDecoder.decode(pair.substring(0, idx), "UTF-8") : pair;
            if (!query_pairs.containsKey(key)) {
                query_pairs.put(key, new LinkedList<String>());
            }
            final String value = idx > 0 && pair.length() > idx + 1 ? URLDecoder.decode(pair.substring(idx + 1), "UTF-8") : null;
            query_pairs.get(key).add(value);
        }
        return query_pairs;
    }

    public interface LoginWebInterface {
        void onLoginSuccess(String authCode);
    }
}
