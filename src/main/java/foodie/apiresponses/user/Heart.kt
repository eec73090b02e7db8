/*
 * Describes one Heart item that Gson decodes from JSON, with the same five-field shape as Egg,
 * Fish and Glutein.
 */
package foodie.apiresponses.user

import com.google.gson.annotations.SerializedName
import java.io.Serializable

/**
 * Data class equality compares all five fields.
 */
data class Heart(@SerializedName("name")
                 val name: String,
                 @SerializedName("kind")
                 val kind: String,
                 @SerializedName("image_url")
                 val imageUrl: String,
                 @SerializedName("description")
                 val description: String,
                 @SerializedName("value")
                 val value: Int) : Serializable
