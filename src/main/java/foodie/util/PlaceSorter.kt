/*
 * Computes each place's straight-line distance from a location, then returns the places ordered
 * nearest first.
 */
package foodie.util

import android.content.Context
import android.location.Location
import foodie.apiresponses.store.Place

object PlaceSorter {
    fun sortPlaces(context: Context, placeList: List<Place>, loc: Location): List<Place> {
        // calculate distances for given places
        calculateDistance(placeList, loc)

        // sortedWith returns a new ascending list, but the input places are also changed, because
        // the distances are written onto them.
        return placeList.sortedWith(compareBy { it.distanceToUserLocation })
    }

    private fun calculateDistance(placeList: List<Place>, loc: Location) {
        for (place in placeList) {
            val location2 = Location("").also {
                it.latitude = place.latitude
                it.longitude = place.longitude
            }
            // distanceTo gives meters as a Float, which becomes the sort key.
            val distance = loc.distanceTo(location2) //in meters
            place.distanceToUserLocation = distance
        }
    }


}
