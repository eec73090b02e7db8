/*
 * Describes one content entry as Gson decodes it: its type, locales, decoded and raw field
 * objects, and system metadata.
 */
package foodie.apiresponses.cms

import com.google.gson.annotations.SerializedName

data class Item(
    @SerializedName("contentType") val contentType: ContentType,
    @SerializedName("defaultLocale") val defaultLocale: String,
    @SerializedName("fields") val fields: Fields,
    @SerializedName("locale") val locale: String,
    @SerializedName("rawFields") val rawFields: RawFields,
    @SerializedName("sys") val sys: Sys
)
