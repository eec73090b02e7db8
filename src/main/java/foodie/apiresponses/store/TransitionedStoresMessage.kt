/*
 * Wraps the list of TransitionedStore entries carried inside a transitioned-stores response.
 */
package foodie.apiresponses.store

data class TransitionedStoresMessage (val stores: List<TransitionedStore>)
