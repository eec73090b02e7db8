package foodie.apiresponses.store

import java.io.Serializable

data class PlaceTheme(
  val mainColor: Int,
  val secondaryColor: Int,
  val theme: Int,
  val logo: String?,
  val useMainColorOnly: Boolean
): Serializable
