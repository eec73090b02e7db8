/*
 * Gson model of one image attached to a place, carrying its organization and place ids, ordering
 * and timestamps; it implements java.io.Serializable, so it can be written with Java object
 * serialization.
 */
package foodie.apiresponses.store

import com.google.gson.annotations.SerializedName
import java.io.Serializable

/**
 * The ordinal and the timestamps stay as raw strings, just as the JSON gives them, and nothing
 * here parses them.
 */
data class PlaceImage(
  @SerializedName("url")
  val url: String,
  @SerializedName("type")
  val type: String,
  @SerializedName("ordinal")
  val ordinal: String,
  @SerializedName("organization_id")
  val organizationId: String,
  @SerializedName("place_id")
  val placeId: String,
  @SerializedName("id")
  val id: String,
  @SerializedName("decommissioned_at")
  val decommissionedAt: String,
  @SerializedName("created_at")
  val createdAt: String,
  @SerializedName("updated_at")
  val updatedAt: String
) : Serializable
