/*
 * Holds the top-level smart-cart reply: an integer status and a SmartCartMessage; as a plain class
 * it gets no generated equals, hashCode or copy.
 */
package foodie.apiresponses.user

import com.google.gson.annotations.SerializedName

import java.io.Serializable

class SmartCartResponse(
        @SerializedName("status")
        val status: Int,
        @SerializedName("message")
        val message: SmartCartMessage
): Serializable
