/*
 * Result of a transition check: either the config itself or fetched Wordpress content, each tied
 * to a store GUID.
 */
package foodie.transition

import foodie.apiresponses.store.TransitionConfig

sealed class StoreTransitionAction {
    data class Regular(
        val storeGuid: String,
        val config: TransitionConfig
    ) : StoreTransitionAction()

    data class Wordpress(
        val storeGuid: String,
        val content: String
    ) : StoreTransitionAction()
}
