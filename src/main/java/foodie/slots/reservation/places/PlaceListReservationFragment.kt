/*
 * Shows a list of places for a reservation, lets the user pick one and passes the pick on to the
 * shared reservation flow. newInstance packs the places, the delivery type and an optional address
 * into the arguments. onViewCreated reads them back, builds a PlaceListReservationViewModel and
 * attaches this fragment as its View, through which it renders titles, places, loaders and errors.
 * Row clicks come from the adapter's click stream, update the highlighted row and call
 * selectPlace. The next button's navigateAction event is relayed to the activity-scoped
 * ReservationViewModel.
 */
package foodie.slots.reservation.places

import android.Manifest
import android.content.pm.PackageManager
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.widget.AppCompatButton
import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.lordalio.Foodie.R

import foodie.extensions.toViewVisibility
import foodie.generics.GenericAdapter
import foodie.slots.reservation.DeliveryType
import foodie.slots.reservation.ReservationNavigateAction
import foodie.slots.reservation.ReservationViewModel
import foodie.slots.reservation.ReservationViewModelFactory
import foodie.util.FoodieApiUtil
import foodie.util.LocationUtil
import foodie.util.PermissionManager
import foodie.util.PlaceUtil

import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.schedulers.Schedulers

class PlaceListReservationFragment : Fragment(), PlaceListReservationInterface.View {

    companion object {

        private const val DELIVERY_TYPE_KEY = "delivery_type"
        private const val DELIVERY_ADDRESS_KEY = "delivery_address"
        private const val PLACES_KEY = "places"

        /**
         * Stores the delivery type as its ordinal, which onViewCreated maps back by index into
         * DeliveryType.values(), so reordering the enum changes which type a stored argument
         * resolves to. The places are copied into an ArrayList so they can be put as a
         * Serializable.
         */
        fun newInstance(
            places: List<Place>,
            deliveryType: DeliveryType,
            deliveryAddress: String? = null) =
            PlaceListReservationFragment().apply {
                arguments = Bundle().apply {
                    putSerializable(PLACES_KEY, ArrayList(places))
                    putInt(DELIVERY_TYPE_KEY, deliveryType.ordinal)
                    putString(DELIVERY_ADDRESS_KEY, deliveryAddress)
                }
            }
    }

    /**
     * Set in initRecycleView, which onViewCreated runs before attaching the view model, so the
     * adapter exists before any showPlaces call.
     */
    private lateinit var adapter: GenericAdapter<Place>
    private lateinit var viewModel: PlaceListReservationInterface.ViewModel
    /**
     * Adapter position of the highlighted row, or null when none is highlighted.
     */
    private var selectedListPosition: Int? = null
    /**
     * Holds the row-click subscription made in initRecycleView.
     */
    private val subscription = CompositeDisposable()


    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_reservation_place_list, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        initRecycleView()
        requireView().findViewById<AppCompatButton>(R.id.checkoutPrevious).setOnClickListener {
            // Goes back to the previous step of the reservation flow.
            fragmentManager?.popBackStack()
        }
        requireView().findViewById<AppCompatButton>(R.id.checkoutNext).setOnClickListener {
            viewModel.navigateToSlots()
        }

        // Missing arguments give ordinal 0, so the first DeliveryType constant is the fallback.
        val deliveryType =  DeliveryType.values()[arguments?.getInt(DELIVERY_TYPE_KEY) ?: 0]
        val deliveryAddress = arguments?.getString(DELIVERY_ADDRESS_KEY)

        // Unchecked cast: an absent argument, or one that is not an ArrayList, gives an empty
        // list.
        val places = arguments?.getSerializable(PLACES_KEY) as? ArrayList<Place>
            ?: emptyList()
        viewModel =
            PlaceListReservationViewModel(
                locationUtil = LocationUtil(requireContext()),
                foodieApiUtil = FoodieApiUtil(requireContext()),
                placeUtil = PlaceUtil(requireContext()),
                deliveryType = deliveryType,
                deliveryAddress = deliveryAddress,
                places = places
            )
        // From here the view model can call this fragment's View methods.
        viewModel.attachView(this)

        // Scoped to the activity, so this fragment shares one instance with the rest of the
        // reservation flow, which handles the move to slots.
        val reservationViewModel = ViewModelProvider(requireActivity(), ReservationViewModelFactory(requireActivity()))[ReservationViewModel::class.java]
        // Observed with the fragment as lifecycle owner and forwarded with the place the event
        // carries.
        viewModel.navigateAction.observe(this) {
            when (it) {
                is ReservationNavigateAction.NavigateToSlots -> {
                    reservationViewModel.navigateToSlots(it.selectedPlace)
                }
            }
        }

        requireView().findViewById<AppCompatButton>(R.id.showAll).run {
            // At first the show-all button is visible only for pickup; showSeeAll can change this
            // later.
            visibility = (deliveryType == DeliveryType.PICKUP).toViewVisibility()
            setOnClickListener {
                viewModel.fetchAll()
            }
        }
    }

    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<out String>,
        grantResults: IntArray
    ) {
        // Only a granted fine-location result for this request code reaches the view model.
        // Denials and any other request go to the default handling.
        if (requestCode == PermissionManager.PERMISSION_ACCESS_FINE_LOCATION &&
            permissions.isNotEmpty() &&
            permissions[0] == Manifest.permission.ACCESS_FINE_LOCATION &&
            grantResults.isNotEmpty() &&
            grantResults[0] == PackageManager.PERMISSION_GRANTED
        ) {
            viewModel.onLocationPermissionGranted()
        } else {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        }
    }

    override fun onStart() {
        super.onStart()
        // Hides the main loader each time the fragment starts.
        showLoader(show = false)
    }

    override fun onDestroyView() {
        // Matches attachView in onViewCreated and runs before the view is torn down.
        viewModel.detachView()
        super.onDestroyView()
    }

    override fun showLoader(show: Boolean) {
        requireView().findViewById<View>(R.id.progressLoader).visibility = show.toViewVisibility()
    }

    override fun showPlaces(places: List<Place>) {
        // A new list makes old positions meaningless, so the highlight is cleared.
        selectedListPosition = null
        adapter.setItems(places)
    }

    override fun renderTitles(deliveryType: DeliveryType) {
        // Pickup hides the extra title and delivery shows it. Any other type leaves both titles as
        // they are.
        when (deliveryType) {
            DeliveryType.PICKUP -> {
                requireView().findViewById<TextView>(R.id.title).text =
                    getString(R.string.reservation_pickup_title)
                requireView().findViewById<TextView>(R.id.extraTitle).visibility = View.GONE
            }
            DeliveryType.DELIVERY -> {
                requireView().findViewById<TextView>(R.id.title).text =
                    getString(R.string.reservation_delivery_title)
                requireView().findViewById<TextView>(R.id.extraTitle).visibility = View.VISIBLE
                requireView().findViewById<TextView>(R.id.extraTitle).text =
                    getString(R.string.reservation_delivery_extra_title)
            }
            else -> {
                // DO NOTHING
            }
        }
    }

    override fun showError() {
        Toast.makeText(requireContext(), R.string.error_perform_action, Toast.LENGTH_SHORT).show()
    }

    override fun showSeeAllLoader(show: Boolean) {
        requireView().findViewById<ProgressBar>(R.id.showAllLoader).visibility =
            show.toViewVisibility()
    }

    override fun showSeeAll(show: Boolean) {
        requireView().findViewById<AppCompatButton>(R.id.showAll).visibility =
            show.toViewVisibility()
    }

    private fun initRecycleView() {
        requireView().findViewById<RecyclerView>(R.id.placesRv).layoutManager =
            LinearLayoutManager(requireContext())
        // Every row uses the same pickup row layout and a PlaceReservationHolder.
        adapter = object : GenericAdapter<Place>() {
            override fun getLayoutId(position: Int, obj: Place): Int {
                return R.layout.foodie_checkout_pickup_row
            }

            override fun getViewHolder(view: View, viewType: Int): RecyclerView.ViewHolder {
                return PlaceReservationHolder(view)
            }
        }
        requireView().findViewById<RecyclerView>(R.id.placesRv).adapter = adapter
        // Results are observed on the main thread because the handler changes adapter rows and
        // selection state.
        subscription.add(
            adapter.positionClicks
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe { viewAndData ->
                    onListItemSelected(viewAndData)
                }
        )
    }

    /**
     * Clicks whose data is not a Place are ignored. Example: with row 2 highlighted, a click on
     * row 5 refreshes rows 2 and 5, sets the position to 5 and sends that place to selectPlace.
     * Clicking row 5 again refreshes only row 5.
     */
    private fun onListItemSelected(viewAndData: GenericAdapter.ClickViewAndData) {
        if (viewAndData.obj !is Place) {
            return
        }
        selectedListPosition?.let {
            if (selectedListPosition != viewAndData.position) {
                adapter.notifyItemChanged(it)
            }
        }
        selectedListPosition = viewAndData.position
        adapter.notifyItemChanged(viewAndData.position)

        viewModel.selectPlace(viewAndData.obj)
    }
}
