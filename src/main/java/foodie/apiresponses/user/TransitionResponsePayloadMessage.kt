/*
 * Gson model mapping the JSON keys ext_transition_email and error onto differently named Kotlin
 * properties.
 */
package foodie.apiresponses.user

import com.google.gson.annotations.SerializedName

data class TransitionResponsePayloadMessage(
    @SerializedName("ext_transition_email") val transitionEmailSent: String,
    @SerializedName("error") val errorMessage: String
)
