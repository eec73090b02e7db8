/*
 * Drives app start. When no stored profile exists, it runs the data initializer and repeats the
 * check on each selected-place emission. Once a profile exists, it loads the places on an IO
 * thread and hands them to onDataInitiialized on the main thread.
 */
package foodie.activityInterfaces

import androidx.appcompat.app.AppCompatActivity

import foodie.api.DataInitializer
import foodie.apiresponses.store.Place
import foodie.profile.ProfileDataUtil
import foodie.util.PlaceUtil

import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers

interface StartUpInterface {
    fun onInitializationFailed()
    fun onDataInitiialized(placeList:List<Place>)
    fun loadingData()

    fun checkData()
    {
        // Implementers must be an AppCompatActivity; otherwise this cast throws.
        val activity = this as AppCompatActivity
        val initializer = DataInitializer(activity)
        var profile = ProfileDataUtil(activity).userResponse?.message?.profile
        if (profile == null) {
            loadingData()
            initializer.start()
            // Each emission calls checkData again on the main thread, which re-reads the profile;
            // errors from either stream go to onInitializationFailed.
            initializer.selectedPlaceObserver
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe({ checkData() }, { e -> onInitializationFailed() })
        }
        else
            PlaceUtil(activity).getPlaces()
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe({ placeList -> onDataInitiialized(placeList) }, { e -> onInitializationFailed() })
    }


}
