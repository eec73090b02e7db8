package foodie.apiresponses.cms

import com.google.gson.annotations.SerializedName

/**
 * A CMS asset file; url is protocol-relative ("//host/path"), so callers prefix "https:".
 */
data class File(
    @SerializedName("url")
    val url: String?
)
