/*
 * Maps one shellfish entry from the JSON keys name, kind, image_url, description and value;
 * implementing Serializable lets instances go through Java object serialization.
 */
package foodie.apiresponses.user

import com.google.gson.annotations.SerializedName

import java.io.Serializable

data class Shellfish(
        @SerializedName("name")
        val name: String,
        @SerializedName("kind")
        val kind: String,
        @SerializedName("image_url")
        val imageUrl: String,
        @SerializedName("description")
        val description: String,
        @SerializedName("value")
        val value: Int
) : Serializable
