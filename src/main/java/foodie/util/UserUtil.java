/*
 * Bundles per-user helpers around a Context: login and anonymity checks, random anonymous sign-up
 * credentials, device country lookup, restoring the profile's saved store, favourite products and
 * recipes, preference filtering and reading a picked contact's phones and emails. The constructor
 * builds the shared-preferences, recipe and profile helpers that the other methods read from. The
 * UserUtil therefore needs a Context that can reach system services and the content resolver.
 * Favourite lists are passed in by the caller, changed in place, and then written back whole as
 * JSON to shared preferences.
 */
package foodie.util;

import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.provider.ContactsContract;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.widget.Toast;

import com.google.gson.Gson;

import foodie.InternalConfig;
import foodie.apiresponses.entry.Entry;
import foodie.apiresponses.recipe.Recipe;
import foodie.apiresponses.store.Place;
import foodie.apiresponses.user.Profile;
import foodie.models.PreferenceType;
import foodie.models.UserPreference;
import foodie.profile.ProfileDataUtil;
import foodie.recipes.RecipeDataUtil;

import io.reactivex.Flowable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.schedulers.Schedulers;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

public class UserUtil {
    Context context;
    SharedPrefsUtil sharedPrefsUtil;
    RecipeDataUtil recipeDataUtil;
    ProfileDataUtil profileDataUtil;

    public UserUtil(Context context) {
        this.context = context;
        sharedPrefsUtil = new SharedPrefsUtil(context);
        recipeDataUtil = new RecipeDataUtil(context);
        profileDataUtil = new ProfileDataUtil(context);
    }

    public boolean isUserLoggedIn() {
        // Any stored access token counts as logged in, whatever its value; only a null token means
        // logged out.
        return (sharedPrefsUtil.getAccessToken()!=null);
    }

    public List<String> getAnonUserCredentials() {
        // A fresh random UUID is drawn on each call, so the email differs every time. The list
        // holds the email, of the form uuid@anonymous-domain, at index 0 and the password at index
        // 1.
        UUID uuid = UUID.randomUUID();
        List<String> credentials = new ArrayList<>();
        String email = String.format("%s@%s", uuid.toString(), InternalConfig.Companion.getAnonymousDomain());
        String password = "*";
        credentials.add(email);
        credentials.add(password);
        return credentials;
    }

    public int getUserId() {
        // Reads the cached user response from ProfileDataUtil; the chain of getters assumes the
        // response, message and profile are all present.
        Profile profile = profileDataUtil.getUserResponse().getMessage().getProfile();
        return profile.getId();
    }

    public String getUserCountry() {
        String country;
        try {
            // A null manager or any exception thrown while reading the SIM or network is caught
            // below and ends in a null result.
            final TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);

            // SIM Card country
            country = tm.getSimCountryIso();
            // Only a two-letter code is accepted, and it is lowercased, so a SIM reporting "FI"
            // yields "fi".
            if(country != null && country.length() == 2) {
                return country.toLowerCase();
            }

            // Cell tower country
            if(tm.getPhoneType() != TelephonyManager.PHONE_TYPE_CDMA) {
                // CDMA not supported, everything else is ok
                country = tm.getNetworkCountryIso();
                // The network country is read only on non-CDMA phones. A CDMA phone without a
                // usable SIM country therefore returns null.
                if(country != null && country.length() == 2) {
                    return country.toLowerCase();
                }
            }
        } catch (Exception ex) {
            // Logged and swallowed, so callers get either a two-letter lowercase code or null.
            Log.e("getUserCountry", ex.getLocalizedMessage(), ex);
        }

        // SIM not found and not in a cell tower
        return null;
    }

    public boolean isAnonymous(Profile profile) {
        // A profile with no email counts as anonymous. So does any email containing "@" followed
        // by the anonymous domain, which is the form getAnonUserCredentials produces.
        return (profile.getEmail() == null || profile.getEmail().contains(("@" + InternalConfig.Companion.getAnonymousDomain())));
    }

    /**
     * Same test as the overload above, applied to the cached profile of the current user.
     */
    public boolean isAnonymous() {
        Profile profile = profileDataUtil.getUserResponse().getMessage().getProfile();
        return (profile.getEmail() == null || profile.getEmail().contains(("@" + InternalConfig.Companion.getAnonymousDomain())));
    }

    /**
     * Called when no usable store is selected: selects the store saved in the profile, found among
     * the stored places, which restarts the activity with it.
     */
    public void checkForCorrectStore(Place chain, Profile profile) {
        // Without a saved store guid, nothing is selected and no places are loaded.
        String storeGuid = profile.getSelectedStoreGuid();
        if (storeGuid == null) {
            return;
        }
        // Place uuids are compared without hyphens.
        String uuid = storeGuid.replace("-", "");
        // Places are loaded on the io scheduler and matched on the main thread, where
        // setSelectedPlace is called.
        PlaceUtil placeUtil = new PlaceUtil(context);
        placeUtil.getPlaces(false)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(places -> {
                    for (Place place : places) {
                        // The guid with hyphens removed is compared to each place uuid, e.g.
                        // "12ab-34cd" becomes "12ab34cd". Only the first match is selected; with
                        // no match, nothing changes.
                        if (uuid.equals(place.getUuid())) {
                            placeUtil.setSelectedPlace(place, null);
                            return;
                        }
                    }
                });
    }

    /**
     * Products are identified by EAN. Adding one whose EAN is already listed leaves the list
     * unchanged but still rewrites the stored JSON.
     */
    public void addFavoriteProduct(List<Entry> favourites, Entry product) {
        if (favourites != null) {
            // avoid duplicate insertions
            boolean found = false;
            for (Entry fav : favourites) {
                if (fav.getEan().equals(product.getEan())) {
                    found = true;
                    break;
                }
            }
            if (!found) {
                favourites.add(product);
            }
        } else {
            // A null list is replaced by a new local list holding only the product. The caller's
            // variable still refers to null, so the caller sees the change only through shared
            // preferences.
            favourites = new ArrayList<>();
            favourites.add(product);
        }

        // add to shared prefs
        sharedPrefsUtil.setFavouriteProducts(new Gson().toJson(favourites));
    }

    public void removeFavoriteProduct(List<Entry> favourites, Entry product) {
        if (favourites == null) return;

        // Walks from the last index down, so removing an element never shifts an index still to be
        // visited. Every entry with the product's EAN is removed, not just the first.
        int i = favourites.size();
        while (i > 0) {
            i--;
            Entry entry = favourites.get(i);
            if (entry.getEan().equals(product.getEan())) {
                favourites.remove(entry);
            }
        }

        // The whole list is written back even when nothing matched.
        sharedPrefsUtil.setFavouriteProducts(new Gson().toJson(favourites));
    }

    /**
     * Matches by EAN, so a different Entry object with the same EAN counts as a favourite; a null
     * list gives false.
     */
    public boolean isFavourite(List<Entry> favourites, Entry product) {
        if (favourites != null) {
            for (Entry entry : favourites) {
                if (entry.getEan().equals(product.getEan()))  {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Same de-duplicating add as addFavoriteProduct, but recipes are identified by guid and stored
     * under the favourite recipes key.
     */
    public void addFavoriteRecipe(List<Recipe> favourites, Recipe recipe) {
        if (favourites != null) {
            // avoid duplicate insertions
            boolean found = false;
            for (Recipe fav : favourites) {
                if (fav.getGuid().equals(recipe.getGuid())) {
                    found = true;
                    break;
                }
            }
            if (!found) {
                favourites.add(recipe);
            }
        } else {
            favourites = new ArrayList<>();
            favourites.add(recipe);
        }

        // add to shared prefs
        sharedPrefsUtil.setFavouriteRecipes(new Gson().toJson(favourites));
    }

    /**
     * Same backward walk as removeFavoriteProduct: every recipe with the same guid is removed, and
     * the list is always written back.
     */
    public void removeFavoriteRecipe(List<Recipe> favourites, Recipe recipe) {
        if (favourites == null) return;

        int i = favourites.size();
        while (i > 0) {
            i--;
            Recipe entry = favourites.get(i);
            if (entry.getGuid().equals(recipe.getGuid())) {
                favourites.remove(entry);
            }
        }

        sharedPrefsUtil.setFavouriteRecipes(new Gson().toJson(favourites));
    }

    /**
     * Overload for recipes, matching by guid; a null list gives false.
     */
    public boolean isFavourite(List<Recipe> favourites, Recipe recipe) {
        if (favourites != null) {
            for (Recipe entry : favourites) {
                if (entry.getGuid().equals(recipe.getGuid()))  {
                    return true;
                }
            }
        }
        return false;
    }

    public Flowable<List<Recipe>> getFavouriteRecipes() {
        return recipeDataUtil.getFavouriteRecipes();
    }

    public List<UserPreference> getPreferences(PreferenceType type, List<UserPreference> preferences) {
        List<UserPreference> output = new ArrayList<>();

        // With a null type, the input list itself is returned, not a copy, so changes to the
        // result reach the caller's list. Otherwise a new list holds the preferences whose kind
        // equals the type.
        if (type != null) {
            for (UserPreference preference : preferences)
                if (preference.getKind().equals(type))
                    output.add(preference);
        } else {
            output = preferences;
        }
        return output;
    }

    public void getReadAccessPermissionFromUser() {
        final PermissionManager permissionManager = new PermissionManager(context);
        // request code for the contacts read permission
        int requestCode = PermissionManager.PERMISSION_READ_CONTACTS;

        // Nothing is requested when the permission is already granted. The listener is added
        // before the request so the result is seen, and only a denial for the contacts code shows
        // a toast.
        if (!permissionManager.checkPermission(requestCode)) {
            permissionManager.addListener((code, granted) -> {
                if (code == PermissionManager.PERMISSION_READ_CONTACTS && !granted) {
                    Toast.makeText(context, "Permission denied",
                            Toast.LENGTH_LONG).show();
                }
            });
            permissionManager.requestPermission(requestCode);
        }
    }

    public Map<String, List<String>> getEmailAndPhoneContactInfo(Intent data) {
        Map<String, List<String>> info = new HashMap<>();
        ContentResolver contentResolver = context.getContentResolver();
        Cursor cursor = contentResolver.query(ContactsContract.Contacts.CONTENT_URI, null, null, null, null);
        cursor.moveToFirst();
        cursor.close();

        try {
            // data carries the URI of the picked contact. The _ID in its first row filters the
            // phone and email tables below.
            Uri result = data.getData();
            cursor = context.getContentResolver().query(result, null, null, null, null);
            cursor.moveToFirst();
            String contactId = cursor.getString(cursor.getColumnIndex(ContactsContract.Contacts._ID));
            cursor.close();

            cursor = contentResolver.query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI, null,
                    ContactsContract.CommonDataKinds.Phone.CONTACT_ID + " = ?", new String[] { contactId },
                    null);
            List<String> phoneNumbers = new ArrayList<>();
            while (cursor.moveToNext()) {
                phoneNumbers.add(cursor.getString(cursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER)));
            }
            // Keys are "phoneNumbers" and "emails". If a step throws, the map holds only the
            // entries put before it, possibly none.
            info.put("phoneNumbers", phoneNumbers);
            cursor.close();

            List<String> emails = new ArrayList<>();
            cursor = contentResolver.query(ContactsContract.CommonDataKinds.Email.CONTENT_URI, null,
                    ContactsContract.CommonDataKinds.Email.CONTACT_ID + " = ?", new String[] { contactId },
                    null);
            while (cursor.moveToNext()) {
                emails.add(cursor.getString(cursor.getColumnIndex(ContactsContract.CommonDataKinds.Email.DATA)));
            }
            info.put("emails", emails);
            cursor.close();
        } catch (Exception e) {
            Log.e("getEmailAndPhoneContact", e.getMessage(), e);
        }
        return info;
    }
}
