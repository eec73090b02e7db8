/*
 * Gson fills this metadata block for an entry: ids, timestamps, locale and link type, plus a
 * nested Space and ContentType.
 */
package foodie.apiresponses.cms

import com.google.gson.annotations.SerializedName

data class Sys(
    @SerializedName("space")
    val space: Space,
    @SerializedName("id")
    val id: String,
    @SerializedName("type")
    val type: String,
    @SerializedName("createdAt")
    val createdAt: String,
    @SerializedName("updatedAt")
    val updatedAt: String,
    @SerializedName("revision")
    val revision: Double,
    @SerializedName("contentType")
    val contentType: ContentType,
    @SerializedName("linkType")
    val linkType: String,
    @SerializedName("locale")
    val locale: String
)
