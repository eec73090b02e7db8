/*
 * Holds one JSON entry with an id, a name and an in_selection flag, read by Gson.
 */
package foodie.apiresponses.cart

import com.google.gson.annotations.SerializedName
import java.io.Serializable

data class UserItem(

    @SerializedName("id")
    val id: String,
    @SerializedName("name")
    val name: String,
    @SerializedName("in_selection")
    val inSelection: Boolean
) : Serializable {

}
