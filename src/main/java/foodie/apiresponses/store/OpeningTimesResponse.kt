package foodie.apiresponses.store

import com.google.gson.annotations.SerializedName

/**
 * Same "data" envelope as PlaceResponse, holding the opening times one date each.
 */
data class OpeningTimesResponse(
    @SerializedName("data") val openingTimes: List<OpeningTime>
)
