/*
 * Hosts the reservation flow in one container, starting with the delivery-type choice. The view
 * model then calls the navigate methods, which swap in the place list, the address form or the
 * slot list. Later screens pass true to replaceFragment, unlike the first one. The network monitor
 * is started in onStart and its receiver is unregistered in onStop.
 */
package foodie.slots.reservation

import android.content.BroadcastReceiver
import android.os.Bundle

import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.ViewModelProvider

import com.lordalio.Foodie.R
import com.google.android.material.snackbar.Snackbar

import foodie.activityInterfaces.NetworkMonitorInterface
import foodie.extensions.replaceFragment
import foodie.slots.reservation.address.AddressFormReservationFragment
import foodie.slots.reservation.deliverytype.ChooseDeliveryTypeReservationFragment
import foodie.slots.reservation.places.Place
import foodie.slots.reservation.places.PlaceListReservationFragment
import foodie.slots.reservation.places.SelectedPlace
import foodie.slots.reservation.slots.SlotsReservationFragment
import foodie.theme.ThemeInterface

class ReservationActivity : AppCompatActivity(), ReservationInterface.View, ThemeInterface, NetworkMonitorInterface  {

    private lateinit var viewModel: ReservationInterface.ViewModel
    override var broadcastReceiver: BroadcastReceiver? = null
    override var connectionSnackbar: Snackbar? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        // Runs before super.onCreate and setContentView, so any theme it sets applies to the
        // inflated layout.
        checkTheme()
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_reservation)

        // The view model is kept across recreation by ViewModelProvider, so this new activity
        // instance attaches itself each time.
        viewModel = ViewModelProvider(this, ReservationViewModelFactory(this)).get(ReservationViewModel::class.java)
        viewModel.attachView(this)
        // After recreation the fragment manager restores the current screen, so replacing it here
        // would restart the flow.
        if (savedInstanceState == null) {
            replaceFragment(R.id.container, ChooseDeliveryTypeReservationFragment.newInstance())
        }
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        // Only the last fragment in the manager's list receives the result. Nothing happens if
        // there are no fragments.
        val fragment = supportFragmentManager.fragments.lastOrNull()
        fragment?.onRequestPermissionsResult(requestCode, permissions, grantResults)
    }

    override fun onStart() {
        super.onStart()
        initNetworkMonitor()
    }

    override fun onStop() {
        // This pairs with initNetworkMonitor in onStart, which sets broadcastReceiver.
        unregisterReceiver(broadcastReceiver)
        super.onStop()
    }

    override fun onDestroy() {
        // This pairs with attachView in onCreate.
        viewModel.detachView()
        super.onDestroy()
    }

    //region NETWORK MONITORING
    override fun connected() {
        // Does nothing when no snackbar is shown.
        connectionSnackbar?.dismiss()
        connectionSnackbar = null
    }

    override fun navigateToPickup(places: List<Place>) {
        replaceFragment(R.id.container, PlaceListReservationFragment.newInstance(places, DeliveryType.PICKUP), true)
    }

    override fun navigateToDelivery(places: List<Place>, address: String?) {
        // Unlike pickup, delivery also passes the address on to the place list.
        replaceFragment(R.id.container, PlaceListReservationFragment.newInstance(places, DeliveryType.DELIVERY, address), true)
    }

    override fun navigateToSlots(selectedPlace: SelectedPlace) {
        replaceFragment(R.id.container, SlotsReservationFragment.newInstance(selectedPlace), true)
    }

    override fun navigateToAddress(zipCode: String?, city: String?) {
        replaceFragment(R.id.container, AddressFormReservationFragment.newInstance(zipCode, city), true)
    }
}
