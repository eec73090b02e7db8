/*
 * Carries one image id, read from the JSON key template_image_id.
 */
package foodie.apiresponses.entry

import com.google.gson.annotations.SerializedName
import java.io.Serializable

data class ImageId (@SerializedName("template_image_id")
               val imageId: String) : Serializable
