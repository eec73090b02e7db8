/*
 * Gives ViewModelProvider a way to build ReservationViewModel, which needs a LocationUtil created
 * from the calling activity. Because the check uses isAssignableFrom, a request for
 * ReservationViewModel or any of its supertypes returns a new ReservationViewModel.
 */
package foodie.slots.reservation

import android.app.Activity

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider

import foodie.util.LocationUtil

/**
 * Builds the activity-scoped ReservationViewModel. LocationUtil gets the activity itself, as it may
 * ask for the location permission.
 */
class ReservationViewModelFactory(private val activity: Activity) : ViewModelProvider.Factory {

    override fun <T : ViewModel> create(modelClass: Class<T>): T {
        // Only ReservationViewModel is supported. Requesting any other class throws
        // IllegalArgumentException.
        return if (modelClass.isAssignableFrom(ReservationViewModel::class.java)) {
            @Suppress("UNCHECKED_CAST")
            ReservationViewModel(LocationUtil(activity)) as T
        } else throw IllegalArgumentException("Unknown ViewModel class")
    }
}
