/*
 * Gson model wrapping the JSON products array as a list of Entry.
 */
package foodie.apiresponses.user

import com.google.gson.annotations.SerializedName

import foodie.apiresponses.entry.Entry

data class Try (

    @SerializedName("products") val products : List<Entry>
)
