/*
 * Points to an image by guid, with a type and an integer ordinal.
 */
package foodie.apiresponses.store

import com.google.gson.annotations.SerializedName

data class Image(

    @field:SerializedName("guid")
    val guid: String,

    @field:SerializedName("type")
    val type: String,

    @field:SerializedName("ordinal")
    val ordinal: Int
)
