package foodie.views.facet

/**
 * Holds one facet chip's label, count text and selection state.
 */
data class Chip(val title: String, val count: String, var checked: Boolean)
