/*
 * Describes a CMS content type: name, description, display field, a sys block and the list of
 * Field definitions it contains.
 */
package foodie.apiresponses.cms

import com.google.gson.annotations.SerializedName

data class ContentType(
    @SerializedName("description")
    val description: String,

    @SerializedName("displayField")
    val displayField: String,

    @SerializedName("fields")
    val fields: List<Field>,

    @SerializedName("name")
    val name: String,

    @SerializedName("sys")
    val sys: Sys
)
