package foodie.apiresponses.search

import com.google.gson.annotations.SerializedName
import java.io.Serializable

/**
 * Class to represent an keyword
 */
data class Keyword(
    @SerializedName("name_fi")
    val nameFi: String,
    @SerializedName("name")
    val name: String,
    @SerializedName("language")
    val language: String
): Serializable
