package foodie.apiresponses.checkout

import com.google.gson.annotations.SerializedName

/**
 * Gson unwraps the terminal list from the response's "data" key.
 */
data class PostiLocationResponse(
    @SerializedName("data") val data: List<PostiLocation>
)
