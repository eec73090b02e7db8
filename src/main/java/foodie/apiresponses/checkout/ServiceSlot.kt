/*
 * Groups store Slot entries under one date string; Gson maps it and it is Serializable.
 */
package foodie.apiresponses.checkout

import com.google.gson.annotations.SerializedName

import java.io.Serializable

data class ServiceSlot(
    @SerializedName("date") val date: String,
    @SerializedName("slots") val slots: List<foodie.apiresponses.store.Slot>

) : Serializable
