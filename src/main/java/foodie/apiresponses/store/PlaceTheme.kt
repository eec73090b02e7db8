/*
 * Serializable display theme for a place: two integer colors, a theme id, an optional logo URL and
 * a dark flag.
 */
package foodie.apiresponses.store

import java.io.Serializable

data class PlaceTheme(
  val color: Int,
  val textColor: Int,
  val themeId: Int,
  val logoUrl: String?,
  val isDark: Boolean
): Serializable {
  /**
   * The getters below only rename constructor values, so secondaryColor returns textColor and
   * useMainColorOnly returns isDark.
   */
  val mainColor get() = color
  val secondaryColor get() = textColor
  val theme get() = themeId
  val logo get() = logoUrl
  val useMainColorOnly get() = isDark
}
