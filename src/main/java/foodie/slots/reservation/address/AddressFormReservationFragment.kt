/*
 * Collects a delivery address, hands it to AddressFormReservationViewModel, and passes the
 * resulting navigation event on to the activity-scoped ReservationViewModel. newInstance stores an
 * optional zip code and city in the arguments, and onViewCreated copies them into the form. The
 * Next button reads the four text fields and calls checkAddress. The view model answers through
 * the View callbacks below, which toggle the loader or show toasts. The view model is created and
 * attached in onViewCreated and detached in onDestroyView, which clears its pending requests.
 */
package foodie.slots.reservation.address

import android.os.Bundle
import android.view.LayoutInflater
import android.view.ViewGroup
import android.widget.Toast
import androidx.annotation.StringRes
import androidx.appcompat.widget.AppCompatButton
import androidx.fragment.app.Fragment
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProvider
import com.lordalio.Foodie.R
import com.google.android.material.textfield.TextInputEditText
import foodie.extensions.hideKeyboardOnce
import foodie.extensions.showKeyboard
import foodie.extensions.toViewVisibility
import foodie.slots.reservation.ReservationNavigateAction
import foodie.slots.reservation.ReservationViewModel
import foodie.slots.reservation.ReservationViewModelFactory
import foodie.util.FoodieApiUtil

class AddressFormReservationFragment : Fragment(), AddressFormReservationInterface.View {

    private lateinit var viewModel: AddressFormReservationInterface.ViewModel

    companion object {
        private const val ZIP_CODE_KEY = "zip_code"
        private const val CITY_KEY = "city"

        /**
         * Either value may be null; the key is still stored, and the matching field is later set
         * to null, which shows as empty.
         */
        fun newInstance(zipCode: String?, city: String?): AddressFormReservationFragment {
            val bundle = Bundle()
            bundle.putString(ZIP_CODE_KEY, zipCode)
            bundle.putString(CITY_KEY, city)

            val fragment = AddressFormReservationFragment()
            fragment.arguments = bundle

            return fragment
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?,
                              savedInstanceState: Bundle?): android.view.View? {
        return inflater.inflate(R.layout.fragment_address_form_reservation, container, false)
    }

    override fun onViewCreated(view: android.view.View, savedInstanceState: Bundle?) {
        // Pops the fragment back stack and does not touch the view model, so leaving this way
        // sends no request.
        requireView().findViewById<AppCompatButton>(R.id.checkoutPrevious).setOnClickListener {
            fragmentManager?.popBackStack()
        }

        requireView().findViewById<AppCompatButton>(R.id.checkoutNext).setOnClickListener {
            requireActivity().hideKeyboardOnce()

            // The text may be null, so every value stays nullable; validation is left to
            // checkAddress, which silently does nothing if street, zip code or city is null or
            // blank.
            val street = requireView().findViewById<TextInputEditText>(R.id.addressEt).text?.toString()
            val apartment = requireView().findViewById<TextInputEditText>(R.id.apartmentEt).text?.toString()
            val zipCode = requireView().findViewById<TextInputEditText>(R.id.zipCodeEt).text?.toString()
            val city = requireView().findViewById<TextInputEditText>(R.id.cityEt).text?.toString()

            viewModel.checkAddress(street, apartment, zipCode, city)
        }

        // A missing argument or a missing bundle gives null here, which leaves the field empty.
        requireView().findViewById<TextInputEditText>(R.id.zipCodeEt).setText(arguments?.getString(ZIP_CODE_KEY))
        requireView().findViewById<TextInputEditText>(R.id.cityEt).setText(arguments?.getString(CITY_KEY))

        val foodieApiUtil = FoodieApiUtil(requireContext())
        // A plain object rather than one from ViewModelProvider, so a new one is built each time
        // the view is created and nothing survives view recreation.
        viewModel = AddressFormReservationViewModel(foodieApiUtil)
        viewModel.attachView(this)

        // Scoped to the activity, so every fragment of the reservation flow in the same activity
        // gets this same instance.
        val reservationViewModel = ViewModelProvider(requireActivity(), ReservationViewModelFactory(requireActivity())).get(
            ReservationViewModel::class.java)

        // Only NavigateToDelivery is handled; any other action is ignored.
        viewModel.navigateAction.observe(this, Observer {
            when (it) {
                is ReservationNavigateAction.NavigateToDelivery ->
                    reservationViewModel.navigateToDelivery(it.stores, it.address)
            }
        })
    }

    override fun onStart() {
        super.onStart()
        // Runs each time the fragment becomes visible, so returning to this step starts with the
        // loader hidden, focus in the street field and the keyboard open.
        showLoader(false)

        requireView().findViewById<TextInputEditText>(R.id.addressEt).requestFocus()
        requireActivity().showKeyboard()
    }

    override fun onDestroyView() {
        // Called before super so pending requests are disposed while the view still exists; a late
        // callback would otherwise call requireView on a destroyed view.
        viewModel.detachView()
        super.onDestroyView()
    }

    //region @View interface functions
    override fun showLoader(show: Boolean) {
        requireView().findViewById<android.view.View>(R.id.progressLoader).visibility = show.toViewVisibility()
    }

    override fun showError() {
        showToast(R.string.error_perform_action)
    }

    override fun onDeliveryUnavailable() {
        showToast(R.string.reservation_delivery_not_available)
    }

    override fun updateCity(city: String) {
        requireView().findViewById<TextInputEditText>(R.id.cityEt).setText(city)
    }

    private fun showToast(@StringRes text: Int) {
        Toast.makeText(requireContext(), text, Toast.LENGTH_LONG).show()
    }
    //endregion
}
