/*
 * Singleton that registers itself on every enabled location provider, seeds its fix from each
 * provider's last known location, and replaces the fix as updates arrive on the main looper.
 * getInstance creates the instance and starts tracking once. Without fine location permission,
 * that first start does nothing and isTracking stays false until startListener is called again.
 */
package foodie.util

import android.annotation.SuppressLint
import android.content.Context
import android.location.Location
import android.location.LocationListener
import android.location.LocationManager
import android.os.Looper

/**
 * App-wide location tracker: listens to the enabled location providers and keeps the best recent
 * fix in locationUsingNewApi. Tracking starts when the instance is created and location permission
 * is granted.
 */
class LocationService private constructor(context: Context) : LocationListener {

    /**
     * Keeping the application context means the singleton holds no activity.
     */
    private val appContext: Context = context.applicationContext
    private val locationManager: LocationManager by lazy {
        appContext.getSystemService(Context.LOCATION_SERVICE) as LocationManager
    }

    var isTracking: Boolean = false
        private set

    /**
     * Last fix received; null until one arrives.
     */
    var locationUsingNewApi: Location? = null
        private set

    @SuppressLint("MissingPermission")
    fun startListener() {
        if (!PermissionManager(appContext).checkPermission(PermissionManager.PERMISSION_ACCESS_FINE_LOCATION)) {
            return
        }
        // Earlier registrations are removed first, so calling startListener again does not double
        // every update.
        locationManager.removeUpdates(this)
        // Only providers enabled at this moment are registered; a provider turned on later gets no
        // updates until the next call.
        for (provider in locationManager.getProviders(true)) {
            locationManager.getLastKnownLocation(provider)?.let { onLocationChanged(it) }
            locationManager.requestLocationUpdates(provider, UPDATE_INTERVAL_MS, UPDATE_DISTANCE_M, this, Looper.getMainLooper())
        }
        isTracking = true
    }

    override fun onLocationChanged(location: Location) {
        val current = locationUsingNewApi
        // A newer fix replaces the old one unless it is older or clearly less accurate.
        if (current == null || location.time > current.time || (location.time == current.time && location.accuracy < current.accuracy)) {
            locationUsingNewApi = location
        }
    }

    companion object {
        private const val UPDATE_INTERVAL_MS = 60_000L
        private const val UPDATE_DISTANCE_M = 50f
        private var instance: LocationService? = null

        @JvmStatic
        @Synchronized
        fun getInstance(context: Context): LocationService {
            return instance ?: LocationService(context).also {
                instance = it
                it.startListener()
            }
        }
    }
}
