/*
 * Records the selected place's id, uuid and name as custom crash-report keys, writing empty
 * strings when the place is null.
 */
package foodie.util

import com.google.firebase.crashlytics.FirebaseCrashlytics
import foodie.apiresponses.store.Place

fun FirebaseCrashlytics.setSelectedPlaceInfo(place: Place?) {
    setCustomKey("selected_place_id", place?.id ?: "")
    setCustomKey("selected_place_uuid", place?.uuid ?: "")
    setCustomKey("selected_place_name", place?.name ?: "")
}
