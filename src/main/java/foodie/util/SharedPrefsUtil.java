/*
 * Wraps one private SharedPreferences file behind typed getters and setters, each bound to a fixed
 * key constant, and every write is a single apply. apply updates the in-memory values at once, so
 * reads in the same process see them, while the disk write happens later. Two key groups control
 * clearing: clearAll removes USER_DATA_KEYS plus every per-user smart cart key, and
 * removeUserSession removes only the tokens. Per-user and per-parent values use a prefix followed
 * by a suffix, so each prefix must not begin another key's name.
 */
package foodie.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import foodie.InternalConfig;
import foodie.apiresponses.category.Children;
import foodie.config.Constants;

import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * The app's stored state, in the shared preferences file Constants.SharedPrefsKeys.foodiePrefs.
 * Objects are kept as Gson JSON strings written and read by the *DataUtil classes. Values never
 * written read as null, false or the default named at the getter.
 */
public class SharedPrefsUtil {

    /**
     * These are the key names as stored on disk. Renaming one orphans values already saved on
     * devices, which then read as null, false or the getter's default.
     */
    private static final String SESSION_KEY = "sessionKey";
    private static final String ACCESS_TOKEN = "accessToken";
    private static final String REFRESH_TOKEN = "refreshToken";
    private static final String ID_TOKEN = "idToken";
    private static final String USER_RESPONSE = "userResponse";
    private static final String IS_SUB_CUSTOMER = "isSubCustomer";
    private static final String THEME_UPDATED = "themeUpdated";
    private static final String HOME_THEME_UPDATED = "homeThemeUpdated";
    private static final String PLACES = "places";
    /**
     * Written only by setPlaces, in the same apply as PLACES.
     */
    private static final String PLACE_UPDATION_TIME = "placeUpdationTime";
    private static final String TRANSITION_DATA_INITIALIZED = "transitionDataInitialized";
    private static final String SELECTED_PLACE = "selectedPlace";
    private static final String LAST_PICKUP_LOCATION_GUID = "lastPickupLocationGuid";
    private static final String SELECTED_SLOT_DATA = "selectedSlotData";
    private static final String STORE_GUID = "storeGuid";
    private static final String STORES = "stores";
    private static final String FAVOURITE_PLACES = "favouritePlaces";
    private static final String FAVOURITE_PRODUCTS = "favouriteProducts";
    private static final String FAVOURITE_RECIPES = "favouriteRecipes";
    private static final String CART_RESPONSE = "cartResponse";
    private static final String ANONYMOUS_CART = "anonymousCart";
    private static final String CART_SORTING = "cartSorting";
    private static final String CART_DRAWER_STATUS = "cartDrawerStatus";
    private static final String ALLOW_REPLACE_ALL_TICK = "allowReplaceAllTick";
    private static final String REFRESH_CART = "refreshCart";
    private static final String REFRESH_ORDER_LIST = "refreshOrderList";
    private static final String ORDER_LIST_RESPONSE = "orderListResponse";
    private static final String PICKUP_STORES_RESPONSE = "pickupStoresResponse";
    private static final String RESERVATION = "reservation";
    private static final String LAST_RESERVED_SLOT_PLACES = "lastReservedSlotPlaces";
    /**
     * This is only a prefix: the user id is appended per call, so the key for user 42 is
     * smartCart_42.
     */
    private static final String SMART_CART = "smartCart_";
    /**
     * A prefix with the user id appended, like SMART_CART. It does not begin with SMART_CART's
     * text, so clearAll has to match it separately.
     */
    private static final String SMART_CART_LAST_UPDATE = "smartCartLastUpdate_";
    private static final String ORDER = "order";
    private static final String SELECTED_SERVICES = "selectedServices";
    private static final String WALLET_ID = "walletId";
    private static final String SHOW_ORDER_EDITING_AVAILABILITY_VIEW = "showOrderEditingAvailabilityView";
    private static final String LOCATION_POPUP_SHOWN_BEFORE = "locationPopupShownBefore";
    private static final String CMS_CATEGORY_IMAGES_LAST_RETRIEVED_TIME = "cmsCategoryImagesLastRetrievedTime";
    private static final String SELECTED_VARIANTS_COLOR = "selectedVariantsColor";
    private static final String SELECTED_VARIANTS_SIZE = "selectedVariantsSize";
    private static final String DRAWER_SELECTED_INDEX = "drawerSelectedIndex";
    private static final String DRAWER_CATEGORY_LEVEL = "drawerCategoryLevel";
    private static final String DRAWER_CATEGORY = "drawerCategory";
    private static final String TRANSITIONED_FROM_MAIN_MENU = "transitionedFromMainMenu";
    private static final String TOP_LIST = "topList";
    private static final String SUB_TOP_LIST = "subTopList";
    private static final String CATEGORY_NAMES = "categoryNames";
    private static final String SUB_CATEGORY_NAMES = "subCategoryNames";
    private static final String CATEGORY_IMAGES = "categoryImages";
    private static final String SUB_CATEGORY_IMAGES = "subCategoryImages";
    private static final String CATEGORY_CMS_IMAGE_URLS = "categoryCmsImageUrls";
    private static final String CATEGORY_IMAGES_FROM_CMS = "categoryImagesFromCms";
    /**
     * A prefix followed by the parent category. These keys are outside USER_DATA_KEYS, so clearAll
     * keeps them.
     */
    private static final String CATEGORIES = "categories_";

    /**
     * Data of the signed-in (or anonymous) user, dropped by clearAll. Device settings, the place
     * cache and the selected place stay, and so does anonymousCart, which login merges into the
     * new user's cart after clearAll.
     */
    private static final String[] USER_DATA_KEYS = {
            SESSION_KEY, USER_RESPONSE, IS_SUB_CUSTOMER, STORE_GUID, SELECTED_SLOT_DATA,
            FAVOURITE_PRODUCTS, FAVOURITE_RECIPES, CART_RESPONSE, REFRESH_CART, REFRESH_ORDER_LIST,
            ORDER_LIST_RESPONSE, PICKUP_STORES_RESPONSE, RESERVATION, LAST_RESERVED_SLOT_PLACES,
            ORDER, SELECTED_SERVICES, WALLET_ID
    };

    /**
     * The S-ID tokens, dropped by removeUserSession.
     */
    private static final String[] SESSION_KEYS = {ACCESS_TOKEN, REFRESH_TOKEN, ID_TOKEN};

    /**
     * Kept only for the device language lookup; every stored value goes through prefs.
     */
    private final Context context;
    private final SharedPreferences prefs;

    public SharedPrefsUtil(Context context) {
        this.context = context;
        // Every instance opens the same named file, so values written through one instance are
        // visible to all others in the process.
        this.prefs = context.getSharedPreferences(Constants.SharedPrefsKeys.foodiePrefs, Context.MODE_PRIVATE);
    }

    // region helpers
    private String getString(String key) {
        // With a null default, every string getter returns null for a key that was never written
        // or has since been removed.
        return prefs.getString(key, null);
    }

    private void putString(String key, String value) {
        // apply queues the disk write and returns at once without reporting failure. Passing a
        // null value removes the key, so every string setter can also clear its entry.
        prefs.edit().putString(key, value).apply();
    }

    private boolean getBoolean(String key, boolean defaultValue) {
        // Each boolean getter passes its own default, which is what a key reads as when it was
        // never written or was removed by clearAll.
        return prefs.getBoolean(key, defaultValue);
    }

    private void putBoolean(String key, boolean value) {
        prefs.edit().putBoolean(key, value).apply();
    }
    // endregion

    // region session
    public String getSessionKey() {
        // Appended by createSessionRelayUrl as skey; clearAll drops it, but removeUserSession
        // keeps it.
        return getString(SESSION_KEY);
    }

    public void setSessionKey(String sessionKey) {
        putString(SESSION_KEY, sessionKey);
    }

    public String getAccessToken() {
        // removeUserSession drops it and clearAll keeps it. When present, it adds access_token to
        // relay URLs.
        return getString(ACCESS_TOKEN);
    }

    public void setAccessToken(String accessToken) {
        putString(ACCESS_TOKEN, accessToken);
    }

    public String getRefreshToken() {
        // Like the access token, it is removed only by removeUserSession.
        return getString(REFRESH_TOKEN);
    }

    public void setRefreshToken(String refreshToken) {
        putString(REFRESH_TOKEN, refreshToken);
    }

    public String getIdToken() {
        return getString(ID_TOKEN);
    }

    public void setIdToken(String idToken) {
        putString(ID_TOKEN, idToken);
    }

    /**
     * Drops the user's cached data (see USER_DATA_KEYS and the per-user smart carts).
     */
    public void clearAll() {
        // A single editor collects every removal, so the whole clear lands in one apply.
        SharedPreferences.Editor editor = prefs.edit();
        for (String key : USER_DATA_KEYS) {
            editor.remove(key);
        }
        // Per-user keys cannot be listed in advance, so the stored key names are scanned for
        // either prefix. A key such as smartCartLastUpdate_42 matches only the second test.
        for (String key : prefs.getAll().keySet()) {
            if (key.startsWith(SMART_CART) || key.startsWith(SMART_CART_LAST_UPDATE)) {
                editor.remove(key);
            }
        }
        editor.apply();
    }

    /**
     * Drops the S-ID tokens, which ends the signed-in state.
     */
    public void removeUserSession() {
        // Only the three token keys are removed; cached user data stays until clearAll runs.
        SharedPreferences.Editor editor = prefs.edit();
        for (String key : SESSION_KEYS) {
            editor.remove(key);
        }
        editor.apply();
    }

    /**
     * The url with the session credentials (session key and, when signed in, the access token)
     * added as query parameters.
     */
    public Uri createSessionRelayUrl(URL url) {
        // Parsing the URL's text keeps its path and any query it already has; the new parameters
        // go after the existing ones.
        Uri.Builder builder = Uri.parse(url.toString()).buildUpon();
        // Each parameter is added only when stored. Example: with a session key and no access
        // token, only skey is appended; with neither, the URL comes back unchanged.
        if (getSessionKey() != null) {
            builder.appendQueryParameter("skey", getSessionKey());
        }
        if (getAccessToken() != null) {
            builder.appendQueryParameter("access_token", getAccessToken());
        }
        return builder.build();
    }

    public String getUserResponse() {
        return getString(USER_RESPONSE);
    }

    public void setUserResponse(String userResponse) {
        putString(USER_RESPONSE, userResponse);
    }

    public boolean isSubCustomer() {
        // False for a user who was never flagged; clearAll removes the flag.
        return getBoolean(IS_SUB_CUSTOMER, false);
    }

    public void setSubCustomer(boolean subCustomer) {
        putBoolean(IS_SUB_CUSTOMER, subCustomer);
    }
    // endregion

    // region language and theme
    public String getDeviceLanguageWithFallback() {
        // Read from the device through Util on each call, not from the stored preferences.
        return Util.getDeviceLanguageWithFallback(context);
    }

    /**
     * The app's language: always InternalConfig.locale.
     */
    public Locale getLocale() {
        return InternalConfig.Companion.getLocale();
    }

    public boolean getThemeUpdated() {
        return getBoolean(THEME_UPDATED, false);
    }

    /**
     * Reads the same flag as getThemeUpdated.
     */
    public boolean isThemeUpdated() {
        return getThemeUpdated();
    }

    public void setThemeUpdated(boolean themeUpdated) {
        // StoresTabFragment.restartApp raises this together with the home flag before starting
        // Home again.
        putBoolean(THEME_UPDATED, themeUpdated);
    }

    public boolean getHomeThemeUpdated() {
        return getBoolean(HOME_THEME_UPDATED, false);
    }

    public boolean isHomeThemeUpdated() {
        // Reads the same flag as getHomeThemeUpdated.
        return getHomeThemeUpdated();
    }

    public void setHomeThemeUpdated(boolean homeThemeUpdated) {
        putBoolean(HOME_THEME_UPDATED, homeThemeUpdated);
    }
    // endregion

    // region places and stores
    public String getPlaces() {
        // clearAll keeps this key, as it does every other key in this region except the store guid
        // and the selected slot data.
        return getString(PLACES);
    }

    /**
     * Also stamps placeUpdationTime, so the cache ages from this moment.
     */
    public void setPlaces(String places) {
        // A single editor applies the list and its timestamp together.
        prefs.edit()
                .putString(PLACES, places)
                .putLong(PLACE_UPDATION_TIME, System.currentTimeMillis())
                .apply();
    }

    /**
     * Time (ms) the places were last stored; 0 when never.
     */
    public long getPlaceUpdationTime() {
        return prefs.getLong(PLACE_UPDATION_TIME, 0L);
    }

    public boolean getTransitionDataInitialized() {
        // False until set; clearAll does not remove it.
        return getBoolean(TRANSITION_DATA_INITIALIZED, false);
    }

    public void setTransitionDataInitialized(boolean transitionDataInitialized) {
        putBoolean(TRANSITION_DATA_INITIALIZED, transitionDataInitialized);
    }

    public String getSelectedPlace() {
        return getString(SELECTED_PLACE);
    }

    public void setSelectedPlace(String selectedPlace) {
        putString(SELECTED_PLACE, selectedPlace);
    }

    public String getLastPickupLocationGuid() {
        return getString(LAST_PICKUP_LOCATION_GUID);
    }

    public void setLastPickupLocationGuid(String lastPickupLocationGuid) {
        putString(LAST_PICKUP_LOCATION_GUID, lastPickupLocationGuid);
    }

    public String getSelectedSlotData() {
        // clearAll drops this, unlike the selected place beside it.
        return getString(SELECTED_SLOT_DATA);
    }

    public void setSelectedSlotData(String selectedSlotData) {
        putString(SELECTED_SLOT_DATA, selectedSlotData);
    }

    public String getStoreGuid() {
        return getString(STORE_GUID);
    }

    public void setStoreGuid(String storeGuid) {
        putString(STORE_GUID, storeGuid);
    }

    public String getStores() {
        return getString(STORES);
    }

    public void setStores(String stores) {
        putString(STORES, stores);
    }

    public String getFavouritePlaces() {
        // This key is not in USER_DATA_KEYS, so clearAll keeps favourite places while it drops
        // favourite products and recipes.
        return getString(FAVOURITE_PLACES);
    }

    public void setFavouritePlaces(String favouritePlaces) {
        putString(FAVOURITE_PLACES, favouritePlaces);
    }

    public boolean getLocationPopupShownBefore() {
        // False until set; neither clearAll nor removeUserSession removes it.
        return getBoolean(LOCATION_POPUP_SHOWN_BEFORE, false);
    }

    public void setLocationPopupShownBefore(boolean locationPopupShownBefore) {
        putBoolean(LOCATION_POPUP_SHOWN_BEFORE, locationPopupShownBefore);
    }
    // endregion

    // region favourites
    public String getFavouriteProducts() {
        // clearAll drops this key, together with favourite recipes.
        return getString(FAVOURITE_PRODUCTS);
    }

    public void setFavouriteProducts(String favouriteProducts) {
        putString(FAVOURITE_PRODUCTS, favouriteProducts);
    }

    public String getFavouriteRecipes() {
        return getString(FAVOURITE_RECIPES);
    }

    public void setFavouriteRecipes(String favouriteRecipes) {
        putString(FAVOURITE_RECIPES, favouriteRecipes);
    }
    // endregion

    // region cart
    public String getCartResponse() {
        return getString(CART_RESPONSE);
    }

    public void setCartResponse(String cartResponse) {
        putString(CART_RESPONSE, cartResponse);
    }

    public String getAnonymousCart() {
        return getString(ANONYMOUS_CART);
    }

    public void setAnonymousCart(String anonymousCart) {
        // Written under one fixed key, not per user, and outside both clear groups.
        putString(ANONYMOUS_CART, anonymousCart);
    }

    /**
     * One of the CartSorter SORT_BY_* values; null when never chosen.
     */
    public String getCartSorting() {
        return getString(CART_SORTING);
    }

    public void setCartSorting(String cartSorting) {
        putString(CART_SORTING, cartSorting);
    }

    public boolean getCartDrawerStatus() {
        // The sorting, drawer status and replace-all tick survive clearAll; in the cart region,
        // only the cart response and the refresh flag are user data.
        return getBoolean(CART_DRAWER_STATUS, false);
    }

    public void setCartDrawerStatus(boolean cartDrawerStatus) {
        putBoolean(CART_DRAWER_STATUS, cartDrawerStatus);
    }

    public boolean getAllowReplaceAllTick() {
        return getBoolean(ALLOW_REPLACE_ALL_TICK, false);
    }

    public void setAllowReplaceAllTick(boolean allowReplaceAllTick) {
        putBoolean(ALLOW_REPLACE_ALL_TICK, allowReplaceAllTick);
    }

    public boolean getRefreshCart() {
        // False unless raised; once clearAll removes it, it reads as false again.
        return getBoolean(REFRESH_CART, false);
    }

    public void setRefreshCart(boolean refreshCart) {
        putBoolean(REFRESH_CART, refreshCart);
    }
    // endregion

    // region orders, reservation, checkout
    public boolean getRefreshOrderList() {
        return getBoolean(REFRESH_ORDER_LIST, false);
    }

    public void setRefreshOrderList(boolean refreshOrderList) {
        putBoolean(REFRESH_ORDER_LIST, refreshOrderList);
    }

    /**
     * clearAll drops every key in this region except the order editing flag and the smart carts.
     * The smart carts are removed by prefix instead.
     */
    public String getOrderListResponse() {
        return getString(ORDER_LIST_RESPONSE);
    }

    public void setOrderListResponse(String orderListResponse) {
        putString(ORDER_LIST_RESPONSE, orderListResponse);
    }

    public String getPickupStoresResponse() {
        return getString(PICKUP_STORES_RESPONSE);
    }

    public void setPickupStoresResponse(String pickupStoresResponse) {
        putString(PICKUP_STORES_RESPONSE, pickupStoresResponse);
    }

    public String getReservation() {
        return getString(RESERVATION);
    }

    /**
     * Null removes the stored reservation.
     */
    public void setReservation(String reservation) {
        putString(RESERVATION, reservation);
    }

    public String getLastReservedSlotPlaces() {
        return getString(LAST_RESERVED_SLOT_PLACES);
    }

    public void setLastReservedSlotPlaces(String lastReservedSlotPlaces) {
        putString(LAST_RESERVED_SLOT_PLACES, lastReservedSlotPlaces);
    }

    public String getSmartCart(int userId) {
        // Example: user 42 reads the key smartCart_42; any int, negative ones included, simply
        // becomes part of the key text.
        return getString(SMART_CART + userId);
    }

    public void setSmartCart(String smartCart, int userId) {
        // Each user has one entry, so users sharing a device keep separate smart carts until
        // clearAll removes all of them.
        putString(SMART_CART + userId, smartCart);
    }

    /**
     * -1 when never stored for this user.
     */
    public long getSmartCartLastUpdate(int userId) {
        return prefs.getLong(SMART_CART_LAST_UPDATE + userId, -1L);
    }

    public void setSmartCartLastUpdate(long smartCartLastUpdate, int userId) {
        // Written independently of setSmartCart; this class never stamps the time on its own.
        prefs.edit().putLong(SMART_CART_LAST_UPDATE + userId, smartCartLastUpdate).apply();
    }

    public String getOrder() {
        return getString(ORDER);
    }

    public void setOrder(String order) {
        putString(ORDER, order);
    }

    public String getSelectedServices() {
        return getString(SELECTED_SERVICES);
    }

    public void setSelectedServices(String selectedServices) {
        putString(SELECTED_SERVICES, selectedServices);
    }

    public String getWalletId() {
        return getString(WALLET_ID);
    }

    /**
     * True until the user turns the order editing info off.
     */
    public boolean getShowOrderEditingAvailabilityView() {
        // Defaults to true, unlike the other flags here. Storing false hides the view until true
        // is stored again, and clearAll keeps the setting.
        return getBoolean(SHOW_ORDER_EDITING_AVAILABILITY_VIEW, true);
    }

    public void setShowOrderEditingAvailabilityView(boolean show) {
        putBoolean(SHOW_ORDER_EDITING_AVAILABILITY_VIEW, show);
    }
    // endregion

    // region products
    public String getSelectedVariantsColor() {
        // clearAll keeps this, along with the size and the display and order settings below.
        return getString(SELECTED_VARIANTS_COLOR);
    }

    public void setSelectedVariantsColor(String selectedVariantsColor) {
        putString(SELECTED_VARIANTS_COLOR, selectedVariantsColor);
    }

    public String getSelectedVariantsSize() {
        return getString(SELECTED_VARIANTS_SIZE);
    }

    public void setSelectedVariantsSize(String selectedVariantsSize) {
        putString(SELECTED_VARIANTS_SIZE, selectedVariantsSize);
    }

    /**
     * Constants.ProductDisplayType; grid (1) by default.
     */
    public int getProductListSortType() {
        // The key names come from Constants.SharedPrefsKeys rather than this class's own
        // constants, and neither clear group includes them.
        return prefs.getInt(Constants.SharedPrefsKeys.productDisplayType, Constants.ProductDisplayType.grid);
    }

    public void setProductListSortType(int productListSortType) {
        prefs.edit().putInt(Constants.SharedPrefsKeys.productDisplayType, productListSortType).apply();
    }

    /**
     * Constants.ProductOrderOptions; natural (0) by default.
     */
    public int getProductListOrderType() {
        return prefs.getInt(Constants.SharedPrefsKeys.productOrderType, Constants.ProductOrderOptions.natural);
    }

    public void setProductListOrderType(int productListOrderType) {
        prefs.edit().putInt(Constants.SharedPrefsKeys.productOrderType, productListOrderType).apply();
    }
    // endregion

    // region drawer menu and categories
    /**
     * -1 when no drawer item is selected.
     */
    public int getDrawerSelectedIndex() {
        // clearAll keeps this, like every key in the drawer and category region.
        return prefs.getInt(DRAWER_SELECTED_INDEX, -1);
    }

    public void setDrawerSelectedIndex(int drawerSelectedIndex) {
        prefs.edit().putInt(DRAWER_SELECTED_INDEX, drawerSelectedIndex).apply();
    }

    public int getDrawerCategoryLevel() {
        return prefs.getInt(DRAWER_CATEGORY_LEVEL, 0);
    }

    public void setDrawerCategoryLevel(int drawerCategoryLevel) {
        prefs.edit().putInt(DRAWER_CATEGORY_LEVEL, drawerCategoryLevel).apply();
    }

    public String getDrawerCategory() {
        return getString(DRAWER_CATEGORY);
    }

    public void setDrawerCategory(String drawerCategory) {
        putString(DRAWER_CATEGORY, drawerCategory);
    }

    public boolean getTransitionedFromMainMenu() {
        return getBoolean(TRANSITIONED_FROM_MAIN_MENU, false);
    }

    public void setTransitionedFromMainMenu(boolean transitionedFromMainMenu) {
        putBoolean(TRANSITIONED_FROM_MAIN_MENU, transitionedFromMainMenu);
    }

    /**
     * Empty when nothing is stored.
     */
    public List<Children> getTopList(boolean isSub) {
        // isSub chooses one of two keys, so the main list and the sub list are stored apart.
        String json = getString(isSub ? SUB_TOP_LIST : TOP_LIST);
        if (json == null) {
            return new ArrayList<>();
        }
        // Gson builds a new list on each call. Stored text of null parses to null, which is
        // handled below, and malformed JSON throws JsonSyntaxException to the caller.
        List<Children> topList = new Gson().fromJson(json, new TypeToken<ArrayList<Children>>() {}.getType());
        return topList != null ? topList : new ArrayList<>();
    }

    public void setTopList(List<Children> topList, boolean isSub) {
        // Written as a JSON array. A null list is written as the text null, which getTopList reads
        // back as an empty list.
        putString(isSub ? SUB_TOP_LIST : TOP_LIST, new Gson().toJson(topList));
    }

    public String getCategoryNames() {
        return getString(CATEGORY_NAMES);
    }

    public void setCategoryNames(String categoryNames) {
        putString(CATEGORY_NAMES, categoryNames);
    }

    public String getSubCategoryNames() {
        return getString(SUB_CATEGORY_NAMES);
    }

    public void setSubCategoryNames(String subCategoryNames) {
        putString(SUB_CATEGORY_NAMES, subCategoryNames);
    }

    public String getCategoryImages() {
        return getString(CATEGORY_IMAGES);
    }

    public void setCategoryImages(String categoryImages) {
        putString(CATEGORY_IMAGES, categoryImages);
    }

    public String getSubCategoryImages() {
        return getString(SUB_CATEGORY_IMAGES);
    }

    public void setSubCategoryImages(String subCategoryImages) {
        putString(SUB_CATEGORY_IMAGES, subCategoryImages);
    }

    public String getCategoryCmsImageUrls() {
        return getString(CATEGORY_CMS_IMAGE_URLS);
    }

    public void setCategoryCmsImageUrls(String categoryCmsImageUrls) {
        putString(CATEGORY_CMS_IMAGE_URLS, categoryCmsImageUrls);
    }

    public String getCategoryImagesFromCms() {
        return getString(CATEGORY_IMAGES_FROM_CMS);
    }

    public void setCategoryImagesFromCms(String categoryImagesFromCms) {
        putString(CATEGORY_IMAGES_FROM_CMS, categoryImagesFromCms);
    }

    /**
     * Time (ms) of the last CMS category image fetch; 0 when never.
     */
    public Long getCmsCategoryImagesLastRetrievedTime() {
        // Returned as a boxed Long for callers, while the stored value is a primitive long.
        return prefs.getLong(CMS_CATEGORY_IMAGES_LAST_RETRIEVED_TIME, 0L);
    }

    public void setCmsCategoryImagesLastRetrievedTime(Long time) {
        // putLong takes a primitive, so passing a null time throws NullPointerException on
        // unboxing.
        prefs.edit().putLong(CMS_CATEGORY_IMAGES_LAST_RETRIEVED_TIME, time).apply();
    }

    /**
     * The ":_:"-joined categories under parent; "" (no categories) when none are stored.
     */
    public String getCategories(String parent) {
        // Example: the parent fruit reads the key categories_fruit, so each parent has its own
        // entry.
        return prefs.getString(CATEGORIES + parent, "");
    }

    public void setCategories(String parent, String categories) {
        putString(CATEGORIES + parent, categories);
    }
    // endregion
}
