/*
 * Gson model pairing a reserved slot with a token and its expiry.
 */
package foodie.apiresponses.store

import com.google.gson.annotations.SerializedName

/**
 * expiresAt stays as the raw expires_at string, unparsed.
 */
data class Data(
    @SerializedName("slot")
    val slot: ReservedSlot,
    @SerializedName("expires_at")
    val expiresAt: String,
    @SerializedName("token")
    val token: String
)
