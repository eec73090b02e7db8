/*
 * Describes one recipe tag as Gson decodes it, carrying its kind once raw and once for each
 * language suffix.
 */
package foodie.apiresponses.recipe

import com.google.gson.annotations.SerializedName

import java.io.Serializable

/**
 * Serializable lets a tag be written with Java serialization, which works here because every
 * property is an Int or String.
 */
data class RecipeTag(@field:SerializedName("id") val id: Int,
                      @field:SerializedName("name") val name: String,
                      @field:SerializedName("kind") val kind: String,
                      @field:SerializedName("kind_fi") val kindFi: String,
                      @field:SerializedName("kind_en") val kindEn: String,
                      @field:SerializedName("kind_ru") val kindRu: String,
                      @field:SerializedName("kind_et") val kindEt: String,
                      @field:SerializedName("kind_lt") val kindLt: String,
                      @field:SerializedName("kind_lv") val kindLv: String): Serializable
