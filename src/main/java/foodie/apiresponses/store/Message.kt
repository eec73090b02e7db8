/*
 * Wraps the JSON array under key coops as a list of Coop.
 */
package foodie.apiresponses.store

import com.google.gson.annotations.SerializedName

data class Message(

    @field:SerializedName("coops")
    val coops: List<Coop>
)
