package foodie.search

/**
 * Set up interface methods for updating the searchView
 */
interface UpdatableSearchView
{
    // Takes no arguments, so implementers must read any new state themselves.
    fun update()
}
