/*
 * Carries four string fields, email, sms, error and remove_saved, which Gson reads from JSON under
 * those same keys.
 */
package foodie.apiresponses.cart

import com.google.gson.annotations.SerializedName
import java.io.Serializable

data class shareMessage (
    @SerializedName ("email")
    val email: String,
    @SerializedName("sms")
    val sms: String,
    @SerializedName("error")
    val error: String,
    @SerializedName("remove_saved")
    val remove_saved: String
    ) : Serializable

{

}
