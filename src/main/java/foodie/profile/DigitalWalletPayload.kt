/*
 * Gson wrapper whose single "message" key holds the wallet URLs.
 */
package foodie.profile

import com.google.gson.annotations.SerializedName

data class DigitalWalletPayload(
    @SerializedName("message") val message: DigitalWalletPayloadMessage
)
