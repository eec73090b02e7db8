/*
 * Keeps the user's response as JSON in shared preferences through Gson, and parses it back again
 * on each read. It also builds the JSON body that selects a store.
 */
package foodie.profile

import android.content.Context
import com.google.firebase.crashlytics.FirebaseCrashlytics
import com.google.gson.Gson
import foodie.apiresponses.store.Place
import foodie.apiresponses.user.UserResponse
import foodie.util.SharedPrefsUtil
import org.json.JSONObject

class ProfileDataUtil(context: Context) {

    val sharedPrefsUtil by lazy { SharedPrefsUtil(context) }
    val gson by lazy { Gson() }

    /**
     * Every read parses the stored JSON again, so changes to the returned object stay out of
     * storage until it is assigned back.
     */
    var userResponse: UserResponse? get() {
        val userJSON = sharedPrefsUtil.userResponse
        return if (userJSON != null) {
            gson.fromJson(userJSON, UserResponse::class.java)
        } else
            null
    }

    set(user) {
        val userJSON: String? = gson.toJson(user)
        // Only a non-null user with status 200 is saved and tagged in Crashlytics. A null user or
        // any other status leaves the stored JSON as it was.
        if (user != null && userJSON != null && user.status == 200) {
            FirebaseCrashlytics.getInstance().setUserId(user.message.profile.id.toString())
            sharedPrefsUtil.userResponse = userJSON
        }
    }

    fun resolveParams(place: Place): JSONObject {
        val json = JSONObject()
        try {
            val attributesJSON = JSONObject()
            // Dashes are stripped, so "1234-abcd" becomes "1234abcd". The resulting shape is
            // {"profile":{"selected_store_guid":...}}.
            attributesJSON.put("selected_store_guid", place.uuid.replace("-", ""))
            json.put("profile", attributesJSON)

        } catch (e: Exception) {
            // If building the body fails, the caught exception is printed and the object built so
            // far is returned.
            e.printStackTrace()
        }
        return json
    }
}
