/*
 * Holds a page id and its content; Serializable, so it can be put in a Bundle.
 */
package foodie.util.wordpress

import java.io.Serializable

data class Page(val id: Long,
                val content: String) : Serializable
