package foodie.util

import android.location.Location

/**
 * Holds a lookup result. Null means no fix was found, or permission was missing and not requested.
 */
data class LocationValue(val location: Location?) : LocationResult()
