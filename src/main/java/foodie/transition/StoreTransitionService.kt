/*
 * Decides which transition popup, if any, to show for a place. getAction returns empty for places
 * that are not transitioned, were already shown, or have no config. A config with a slug fetches
 * Wordpress content, and any other config is used directly. Calling markPopupShown afterwards
 * stops the same store being offered again.
 */
package foodie.transition

import foodie.apiresponses.store.Place
import foodie.util.wordpress.WordpressApiUtil
import io.reactivex.Maybe

class StoreTransitionService(
    private val storeTransitionManager: StoreTransitionManager,
    private val wordpressApiUtil: WordpressApiUtil
) {

    fun getAction(place: Place): Maybe<out StoreTransitionAction> {
        with(place) {
            if (!transitioned || !storeTransitionManager.shouldShowPopup(uuid)) {
                return Maybe.empty()
            }
            if (transitionConfig == null) {
                return Maybe.empty()
            }

            with(transitionConfig!!) {
                // A non-null slug wins: the page content fetched for it becomes a Wordpress
                // action, and getAction returns early.
                slug?.let { slug ->
                    return wordpressApiUtil.getTransitionContent(slug)
                        .map { response -> StoreTransitionAction.Wordpress(uuid, response.page.content) }
                        .toMaybe()
                }
            }
            return Maybe.just(StoreTransitionAction.Regular(uuid, transitionConfig!!))
        }
    }

    fun markPopupShown(action: StoreTransitionAction) {
        // Both variants mark by store GUID, and the when covers each subclass of the sealed class.
        when (action) {
            is StoreTransitionAction.Regular -> storeTransitionManager.markPopupShown(action.storeGuid)
            is StoreTransitionAction.Wordpress -> storeTransitionManager.markPopupShown(action.storeGuid)
        }
    }
}
