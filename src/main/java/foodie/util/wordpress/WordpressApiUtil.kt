/*
 * The map step turns any status other than "ok" into an error on the Single, carrying a
 * WordpressException with the server's text.
 */
package foodie.util.wordpress

import io.reactivex.Single

class WordpressApiUtil(private val api: WordpressApi = WordpressApi.create()) {

  fun getTransitionContent(slug: String): Single<TransitionContentResponse> =
      api.getTransitionContent(slug).map {
        if (it.status == "ok") {
          it
        } else {
          throw WordpressException(it.error ?: "Unknown error")
        }
      }
}
