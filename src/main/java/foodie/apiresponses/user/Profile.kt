/*
 * Holds a user profile read from JSON by Gson, with each property bound to its JSON key through
 * @SerializedName. It implements Serializable so a whole profile can be written out through Java
 * serialization; the nested types it refers to must be serializable too for that to succeed. Two
 * computed properties read the loyalties list: one says whether a matching loyalty entry exists,
 * and the other returns that entry's card id.
 */
package foodie.apiresponses.user

import com.google.gson.annotations.SerializedName
import java.io.Serializable

/**
 * Properties typed Any take whatever Gson builds for the raw JSON value, such as a String, Double,
 * Boolean, map, list or null, so callers must check the runtime type before using them.
 */
data class Profile(
    @SerializedName("email") val email: String,
    @SerializedName("id") val id: Int,
    @SerializedName("birthdate") val birthdate: String,
    @SerializedName("ext_transition_completed") val transitionCompleted: Boolean,
    @SerializedName("household_size") val householdSize: Int,
    @SerializedName("budget") val budget: Any,
    @SerializedName("fb_uid") val fbUid: Any,
    @SerializedName("name") val name: String?,
    @SerializedName("display_name") val displayName: String,
    @SerializedName("first_name") val firstName: String,
    @SerializedName("last_name") val lastName: String,
    @SerializedName("avatar_image") val avatarImage: String,
    @SerializedName("description") val description: String,
    @SerializedName("accepted_eula_version") val acceptedEulaVersion: String,
    @SerializedName("group_status") val groupStatus: String,
    @SerializedName("language") val language: String,
    @SerializedName("admin") val admin: Boolean,
    @SerializedName("deleted") val deleted: Boolean,
    @SerializedName("deleted_at") val deletedAt: Any,
    @SerializedName("payment_pin_set") val paymentPinSet: Boolean,
    @SerializedName("driver_message") val driverMessage: String,
    @SerializedName("collector_message") val collectorMessage: String,
    @SerializedName("address") val address: String?,
    @SerializedName("phone") val phone: String?,
    @SerializedName("city") val city: String?,
    @SerializedName("country") val country: String?,
    @SerializedName("zip") val zip: String?,
    @SerializedName("eula_accepted") val eulaAccepted: Boolean,
    @SerializedName("accepts_email") val acceptsEmail: Boolean,
    @SerializedName("accepts_sms") val acceptsSms: Boolean,
    @SerializedName("accepts_mail") val acceptsMail: Any,
    @SerializedName("accepts_instant_message") val acceptsInstantMessage: Boolean,
    @SerializedName("accepts_data_exchange") val acceptsDataExchange: Boolean,
    @SerializedName("accepts_weekly_newsletter") val acceptsWeeklyNewsletter: Boolean,
    @SerializedName("accepts_notification_emails") val acceptsNotificationEmails: Boolean,
    @SerializedName("gender") val gender: String,
    @SerializedName("allergies") val allergies: Allergies,
    @SerializedName("preferences") val preferences: Preferences,
    @SerializedName("selected_store_guid") val selectedStoreGuid: String,
    @SerializedName("selected_tenant_id") val selectedTenantId: Any,
    @SerializedName("profile_permission") val profilePermission: String,
    @SerializedName("follower_permission") val followerPermission: String,
    @SerializedName("preference_permission") val preferencePermission: String,
    @SerializedName("rating_permission") val ratingPermission: String,
    @SerializedName("entry_favourite_permission") val entryFavouritePermission: String,
    @SerializedName("recipe_favourite_permission") val recipeFavouritePermission: String,
    @SerializedName("migrate_ack") val migrate_ack: Boolean,
    @SerializedName("loyalties") val loyalties: List<Loyalties>?,
    @SerializedName("business_user") val isBusinessUser: Boolean = false,
    @SerializedName("business") val business: Business?,
    @SerializedName("stunnus") val stunnus: Stunnus?
) : Serializable {
    // Computed again on every read: true as soon as one entry's retailChain equals "S-Etukortti"
    // ignoring case, so "s-etukortti" matches too; a null list returns false through the branch
    // below, and an empty list gives false from any.
    val isLoyal: Boolean get() {
        if (loyalties != null) {
            return loyalties?.any { it.loyalty.retailChain.equals("S-Etukortti", ignoreCase = true) }!!
        }
        return false
    }

    // Keeps only the entries whose chain matches the same name as isLoyal, maps them to cardId and
    // takes the first in list order, so with two matching entries the earlier one's card id wins;
    // an empty or non-matching list yields null from firstOrNull.
    val loyaltyCardNumber: String? get() {
        if (loyalties != null) {
            return loyalties
                .filter { it.loyalty.retailChain.equals("S-Etukortti", ignoreCase = true) }
                .map { it.loyalty.cardId }
                .firstOrNull()
        }
        // A missing loyalties list gives the same null result as a list with no match.
        return null
    }
}
