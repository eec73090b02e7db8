/*
 * Pairs a JSON "status" integer with a Message body read from "message".
 */
package foodie.apiresponses.store

import com.google.gson.annotations.SerializedName

data class StoreOwnerResponse (@SerializedName("status") val status : Int,
                                @SerializedName("message") val message: Message)
