/*
 * Matches the get_page JSON body: a status, the page, and an error message that may be null.
 */
package foodie.util.wordpress

import java.io.Serializable

data class TransitionContentResponse(val status: String,
                                     val page: Page,
                                     val error: String?) : Serializable
