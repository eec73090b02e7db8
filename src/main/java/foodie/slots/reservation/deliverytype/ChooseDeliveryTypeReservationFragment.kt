/*
 * Lets the user choose pickup or delivery for a reservation, after stores are looked up by a zip
 * code of at least five characters that is typed into the search box or filled in from the device
 * location. onViewCreated builds the screen's own view model and attaches this fragment as its
 * View. Results come back through the View callbacks, which toggle the progress bars and the count
 * labels. Navigation requests arrive as navigateAction events and are passed on to the
 * activity-scoped ReservationViewModel. Location-permission results go back into the view model,
 * and taps on a last-used row open the slot list directly.
 */
package foodie.slots.reservation.deliverytype

import android.Manifest
import android.content.pm.PackageManager
import android.location.Address
import android.os.Bundle
import android.text.Editable
import android.text.Html
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.EditorInfo
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.RelativeLayout
import android.widget.TextView
import android.widget.Toast

import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.lordalio.Foodie.R

import foodie.apiresponses.reservation.PickupLocation
import foodie.apiresponses.reservation.Store
import foodie.extensions.hideKeyboardOnce
import foodie.extensions.showKeyboard
import foodie.extensions.toViewVisibility
import foodie.generics.GenericAdapter
import foodie.slots.reservation.ReservationNavigateAction
import foodie.slots.reservation.ReservationViewModel
import foodie.slots.reservation.ReservationViewModelFactory
import foodie.slots.reservation.deliverytype.lastused.LastUsedViewHolder
import foodie.slots.reservation.places.SelectedPlace
import foodie.util.FoodieApiUtil
import foodie.util.LocationUtil
import foodie.util.reservation.ReservationUtil

import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.schedulers.Schedulers

class ChooseDeliveryTypeReservationFragment: Fragment(), ChooseDeliveryTypeReservationInterface.View {

    /**
     * Holds the subscription to last-used row clicks, which addLastUsedRvClickListener adds once.
     */
    private val subscription = CompositeDisposable()
    /**
     * Assigned in onViewCreated, so the text watcher and the click listeners work only after that
     * point.
     */
    private lateinit var viewModel: ChooseDeliveryTypeReservationInterface.ViewModel

    private lateinit var lastUsedAdapter: GenericAdapter<SelectedPlace>

    // If user types in zipCode then fetch available stores
    private var textWatcher: TextWatcher = object : TextWatcher {

        override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {
            // Not used
        }

        // Runs on every edit, including setText from onUserLocated, so a located postal code also
        // starts a fetch. For example, "1234" returns early, "12345" fetches, and a sixth
        // character fetches again.
        override fun onTextChanged(cs: CharSequence, start: Int, before: Int, count: Int) {

            val zipCode = cs.toString()

            // Shorter input leaves the earlier counts and loaders unchanged.
            if (zipCode.length < 5)
                return

            // Hide keyboard
            requireActivity().hideKeyboardOnce()

            // Both loaders are shown here, and onDeliveryStoresReady and onPickupLocationsReady
            // each hide their own.
            view!!.findViewById<ProgressBar>(R.id.progressLoaderPickup).visibility = View.VISIBLE
            view!!.findViewById<ProgressBar>(R.id.progressLoaderDelivery).visibility = View.VISIBLE

            // clear takeaway and delivery view
            clearAvailableStoresView()

            // Fetch takeaway and delivery stores with user entered zipCode
            viewModel.fetchPlacesInRange(zipCode = zipCode)
        }

        override fun afterTextChanged(s: Editable) {
            // Not used
        }
    }

    /**
     * The actionId is masked with IME_MASK_ACTION, so only Done hides the keyboard and consumes
     * the event. Any other action returns false and keeps its default handling.
     */
    private var editTextDoneOrNextListener: TextView.OnEditorActionListener =
        TextView.OnEditorActionListener { v, actionId, event ->
            if (actionId and EditorInfo.IME_MASK_ACTION == EditorInfo.IME_ACTION_DONE) {
                requireActivity().hideKeyboardOnce()
                return@OnEditorActionListener true
            }
            false
        }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_reservation_choose_delivery_type, container, false)
    }

    /**
     * Order matters: the list is set up first, then the view model is created and attached, and
     * only then does setOnClickListeners wire up the inputs that call into it.
     */
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        // init lastUsed RV rows
        initializeLastUsedRv()

        val apiUtil = FoodieApiUtil(context = requireContext())
        val locationUtil = LocationUtil(context = requireContext())
        val reservationUtil = ReservationUtil(context = requireContext())
        // The view model is built directly rather than through ViewModelProvider, so each view
        // creation gets a new instance.
        viewModel = ChooseDeliveryTypeReservationViewModel(foodieApiUtil =  apiUtil, locationUtil = locationUtil, reservationUtil = reservationUtil)
        // Attached before any callback can reach this view, and detached in onDestroyView.
        viewModel.attachView(this)

        // Get parent ViewModel with activity scope
        val reservationViewModelFactory = ReservationViewModelFactory(activity = requireActivity())
        // Shared with the host activity, which carries out the actual screen changes.
        val reservationViewModel = ViewModelProvider(requireActivity(), reservationViewModelFactory).get(ReservationViewModel::class.java)

        // Observe events received from viewModel
        this.viewModel.navigateAction.observe(this, { action ->
            when(action) {
                is ReservationNavigateAction.NavigateToPickup -> reservationViewModel.navigateToPickup(pickupLocations = action.pickupLocations)
                is ReservationNavigateAction.NavigateToAddress -> reservationViewModel.navigateToAddress(zipCode = action.zipCode, city = action.city)
                is ReservationNavigateAction.NavigateToSlots -> reservationViewModel.navigateToSlots(selectedPlace = action.selectedPlace)
            }
        })

        // Runs last because every listener calls viewModel, which must already be assigned.
        setOnClickListeners()
    }

    override fun onStart() {
        super.onStart()

        // Each time the fragment starts, the search box gets focus and the keyboard opens.
        view!!.findViewById<EditText>(R.id.searchBox).requestFocus()
        requireActivity().showKeyboard()

        showLoader(false)
    }

    override fun onDestroyView() {
        super.onDestroyView()

        // Pairs with attachView in onViewCreated.
        viewModel.detachView()
    }

    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<out String>,
        grantResults: IntArray
    ) {

        // Only results whose first permission is fine location are handled here. Anything else
        // goes to the default implementation.
        if (permissions.isEmpty() || permissions[0] != Manifest.permission.ACCESS_FINE_LOCATION) {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults)
            return
        }

        when(requestCode) {
            // For the two default request codes, navigation is retried with requestPermission =
            // false whether or not access was granted.
            ReservationFineLocationRequest.DELIVERY_LOCATION_DEFAULT.code -> viewModel.navigateToAddress(requestPermission = false)
            ReservationFineLocationRequest.PICKUP_LOCATION_DEFAULT.code -> viewModel.navigateToPickup(requestPermission = false)
            else -> {
                // For any other code, a grant starts locating the user, and a denial only clears
                // the location spinner.
                if (grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    viewModel.locateUser()
                }
                else {
                    showUserLocationLoader(false)
                }
            }
        }
    }

    override fun showError() {
        Toast.makeText(requireContext(), R.string.error_perform_action, Toast.LENGTH_LONG).show()
    }

    override fun onDeliveryStoresReady(stores: List<Store>) {
        view!!.findViewById<ProgressBar>(R.id.progressLoaderDelivery).visibility = View.GONE
        view!!.findViewById<TextView>(R.id.textViewDeliveryStores).visibility = View.VISIBLE
        // The count is inserted as a string into a resource that is then parsed as HTML.
        view!!.findViewById<TextView>(R.id.textViewDeliveryStores).text = Html.fromHtml(getString(R.string.reservation_delivery_stores_count, stores.size.toString()))
    }

    override fun onPickupLocationsReady(pickupLocations: List<PickupLocation>) {
        view!!.findViewById<ProgressBar>(R.id.progressLoaderPickup).visibility = View.GONE
        view!!.findViewById<TextView>(R.id.textViewNoOfPicupStores).visibility = View.VISIBLE
        // Pickup can be tapped only when at least one location exists. An empty list shows a count
        // of 0 and disables the option.
        view!!.findViewById<RelativeLayout>(R.id.layoutPickupOption).isEnabled = pickupLocations.isNotEmpty()
        view!!.findViewById<TextView>(R.id.textViewNoOfPicupStores).text = Html.fromHtml(getString(R.string.reservation_pickup_locations_count, pickupLocations.size.toString()))
    }

    override fun onUserLocated(address: Address) {
        // Setting the text fires textWatcher, so a postal code of five or more characters fetches
        // stores right away.
        view!!.findViewById<EditText>(R.id.searchBox).setText(address.postalCode)
        view!!.findViewById<EditText>(R.id.searchBox).clearFocus()
    }

    override fun showLoader(show: Boolean) {
        view!!.findViewById<View>(R.id.progressLoader).visibility = show.toViewVisibility()
    }

    override fun showLastReservedSlotsInfo(places: List<SelectedPlace>) {
        // Hides the whole last-used section when the list is empty.
        view!!.findViewById<LinearLayout>(R.id.lastUsedLayout).visibility = (places.isNotEmpty()).toViewVisibility()
        lastUsedAdapter.setItems(places)
    }

    override fun showUserLocationLoader(show: Boolean) {
        // The spinner and the locate icon swap: only one of them is visible at a time.
        view!!.findViewById<ProgressBar>(R.id.locationProgressLoader).visibility = show.toViewVisibility()
        view!!.findViewById<ImageView>(R.id.locationIcon).visibility = (!show).toViewVisibility()
    }

    // Setup all on click listeners here
    private fun setOnClickListeners() {
        // set text listener to searchBox
        view!!.findViewById<EditText>(R.id.searchBox).addTextChangedListener(textWatcher)
        view!!.findViewById<EditText>(R.id.searchBox).setOnEditorActionListener(editTextDoneOrNextListener)

        // Locate Icon
        view!!.findViewById<LinearLayout>(R.id.layoutLocate).setOnClickListener {
            viewModel.locateUser()
        }

        // Pickup option container
        view!!.findViewById<RelativeLayout>(R.id.layoutPickupOption).setOnClickListener {
            // Hide Keyboard
            requireActivity().hideKeyboardOnce()

            viewModel.navigateToPickup()
        }

        // Delivery option container
        view!!.findViewById<RelativeLayout>(R.id.layoutDeliveryOption).setOnClickListener {
            // Hide Keyboard
            requireActivity().hideKeyboardOnce()

            viewModel.navigateToAddress()
        }
    }

    /**
     * Hides only the count labels. The progress bars are handled by the caller.
     */
    private fun clearAvailableStoresView() {
        view!!.findViewById<TextView>(R.id.textViewNoOfPicupStores).visibility = View.GONE
        view!!.findViewById<TextView>(R.id.textViewDeliveryStores).visibility = View.GONE
    }

    /**
     * Uses view!!, so it must run after onCreateView has returned a view.
     */
    private fun initializeLastUsedRv() {

        // Initialize adapter & click listener
        lastUsedAdapter = object : GenericAdapter<SelectedPlace>() {

            override fun getLayoutId(position: Int, obj: SelectedPlace): Int {
                return R.layout.reservation_last_used_row
            }

            override fun getViewHolder(view: View, viewType: Int): RecyclerView.ViewHolder {
                return LastUsedViewHolder(view)
            }
        }

        view!!.findViewById<RecyclerView>(R.id.lastUsedRv).adapter = lastUsedAdapter
        view!!.findViewById<RecyclerView>(R.id.lastUsedRv).layoutManager = LinearLayoutManager(requireContext())

        addLastUsedRvClickListener()
    }

    private fun addLastUsedRvClickListener() {
        // Row clicks are observed on the main thread, and each emitted item's obj is cast to
        // SelectedPlace before it is passed to navigateToSlotList.
        subscription.add(lastUsedAdapter.positionClicks
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe {
                requireActivity().hideKeyboardOnce()
                viewModel.navigateToSlotList(it.obj as SelectedPlace)
            })
    }

    companion object {
        /**
         * Returns a new fragment with no arguments.
         */
        fun newInstance() = ChooseDeliveryTypeReservationFragment()
    }
}
