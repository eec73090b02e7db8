/*
 * Wraps the "fi" key, which holds the per-device layouts.
 */
package foodie.apiresponses.cms

import com.google.gson.annotations.SerializedName

data class RawFieldsLayout(
    @SerializedName("fi")
    val fi: RawFieldsLayoutFi
)
