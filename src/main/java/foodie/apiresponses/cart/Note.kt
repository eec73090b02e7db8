/*
 * Gson wrapper for one notes string, Serializable like the other cart models.
 */
package foodie.apiresponses.cart

import com.google.gson.annotations.SerializedName
import java.io.Serializable

data class Note(
    @SerializedName("notes")
    val notes: String
) : Serializable
