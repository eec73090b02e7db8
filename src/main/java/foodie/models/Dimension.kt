package foodie.models

/**
 * Width and height of an image size, in px.
 */
data class Dimension(val width: Int, val height: Int)
