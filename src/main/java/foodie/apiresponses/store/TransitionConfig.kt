/*
 * Maps the cms_title, cms_subtitle, utm_campaign and mobile_slug JSON keys onto fields, where only
 * slug may be null, and implements Serializable so the object can go through Java serialization.
 */
package foodie.apiresponses.store

import com.google.gson.annotations.SerializedName

import java.io.Serializable

data class TransitionConfig(
    @SerializedName("cms_title") val title: String,
    @SerializedName("cms_subtitle") val subtitle: String,
    @SerializedName("utm_campaign") val campaign: String,
    @SerializedName("mobile_slug") val slug: String?) : Serializable
