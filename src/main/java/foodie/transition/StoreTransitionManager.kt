/*
 * Remembers which store GUIDs already showed a popup. The set is held in the companion object, so
 * all instances share it for the life of the process.
 */
package foodie.transition

class StoreTransitionManager {

    fun shouldShowPopup(storeGuid: String) = !alreadyShownPopupStoreGuids.contains(storeGuid)

    /**
     * Returns false if the GUID was already marked.
     */
    fun markPopupShown(storeGuid: String) = alreadyShownPopupStoreGuids.add(storeGuid)

    companion object {
        private val alreadyShownPopupStoreGuids = mutableSetOf<String>()
    }
}
