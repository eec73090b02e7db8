package foodie.apiresponses.store

import com.google.gson.annotations.SerializedName
import java.io.Serializable

/**
 * One phone line of a place: the number and the text of its call rate.
 */
data class Phone(
    @SerializedName("number") val number: String,
    @SerializedName("rate") val rate: String?
) : Serializable
