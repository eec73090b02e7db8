/*
 * Shows the time slots for a selected place in two lists and forwards user actions to a
 * SlotsReservationViewModel. The first list is a horizontal legend of every slot status. The
 * second is a vertical list of header and slot rows. The place arrives as a Serializable argument
 * set by newInstance and is read in onViewCreated. There it is passed to the view model, which is
 * given this fragment as its View before slots are fetched and is detached in onDestroy.
 */
package foodie.slots.reservation.slots

import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.RelativeLayout
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.widget.AppCompatButton
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.lordalio.Foodie.R

import foodie.apiresponses.store.TransitionConfig
import foodie.extensions.toViewVisibility
import foodie.generics.GenericAdapter
import foodie.home.HomeActivity
import foodie.profile.ProfileDataUtil
import foodie.slots.reservation.DeliveryType
import foodie.slots.reservation.places.SelectedPlace
import foodie.slots.reservation.slots.status.SlotStatus
import foodie.slots.reservation.slots.status.SlotStatusDescriptionViewHolder
import foodie.transition.dialog.StoreTransitionReservationDialogFragment
import foodie.util.FoodieApiUtil
import foodie.util.PlaceUtil
import foodie.util.reservation.ReservationUtil

import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.schedulers.Schedulers

class SlotsReservationFragment : Fragment(), SlotsReservationInterface.View {

    private val subscription: CompositeDisposable = CompositeDisposable()
    private lateinit var viewModel: SlotsReservationViewModel
    private lateinit var slotsAdapter: GenericAdapter<SlotItem>
    /**
     * Adapter position of the last chosen slot row; null until the first row is picked, then used
     * to redraw the old row when another one is chosen.
     */
    private var selectedListPosition: Int? = null

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?)
            : View? =
            inflater.inflate(R.layout.fragment_slot_reservation, container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        initSlotsStatusDescription()
        initSlotsRv()

        // The cast has no null check, so the fragment must be created through newInstance; without
        // the argument this line throws.
        val place: SelectedPlace = arguments?.getSerializable(SELECTED_PLACE_KEY) as SelectedPlace
        renderTitles(place.deliveryType)

        view.findViewById<AppCompatButton>(R.id.checkoutPrevious).setOnClickListener {
            fragmentManager?.popBackStack()
        }

        // This listener reads viewModel, which is only assigned further down; taps can arrive only
        // after onViewCreated returns, so it is set by then.
        view.findViewById<AppCompatButton>(R.id.checkoutNext).setOnClickListener {
            viewModel.reserveSlot()
        }

        // Each helper gets the context through requireContext, which throws if the fragment is not
        // attached.
        viewModel = SlotsReservationViewModel(
                place,
                FoodieApiUtil(requireContext()),
                ProfileDataUtil(requireContext()),
                ReservationUtil(requireContext()),
                PlaceUtil(requireContext())
        )

        // Attached first so the view model already has this fragment as its View when fetchSlots
        // runs.
        viewModel.attachView(this)
        viewModel.fetchSlots()
    }

    override fun onDestroy() {
        viewModel.detachView()
        super.onDestroy()
    }

    override fun showLoader(show: Boolean) {
        // view!! throws when the fragment has no view, so this may only be called between
        // onViewCreated and the destruction of the view.
        view!!.findViewById<RelativeLayout>(R.id.progressloader).visibility = show.toViewVisibility()
    }

    override fun showSlots(slots: List<SlotItem>) = slotsAdapter.setItems(slots)

    override fun showError() {
        showToast(R.string.error_perform_action)
    }

    override fun onReserved() {
        showToast(R.string.reservation_slot_reserved)
        // FLAG_ACTIVITY_CLEAR_TOP closes every activity above an existing HomeActivity in the
        // task, so the reservation screens leave the back stack.
        startActivity(Intent(requireActivity(), HomeActivity::class.java).setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP))
    }

    override fun showOnlinePaymentWarning() {
        showToast(R.string.payment_7days)
    }

    override fun showTransitionPopup(config: TransitionConfig) {
        StoreTransitionReservationDialogFragment
                .newInstance(config)
                .show(requireFragmentManager(), null)
    }

    /************************PRIVATE METHODS*******************/

    private fun initSlotsStatusDescription() {
        // Legend list: it scrolls horizontally and shows one partial_status_code_bar per
        // SlotStatus value, in declaration order.
        view!!.findViewById<RecyclerView>(R.id.slotsStatusDescriptionRv).layoutManager =
                LinearLayoutManager(requireContext(), LinearLayoutManager.HORIZONTAL, false)

        val statusAdapter =
                object : GenericAdapter<SlotStatus>() {
                    override fun getLayoutId(position: Int, obj: SlotStatus): Int =
                            R.layout.partial_status_code_bar

                    override fun getViewHolder(view: View, viewType: Int): RecyclerView.ViewHolder =
                            SlotStatusDescriptionViewHolder(view)
                }

        view!!.findViewById<RecyclerView>(R.id.slotsStatusDescriptionRv).adapter = statusAdapter
        statusAdapter.setItems(SlotStatus.values().toList())
    }

    private fun initSlotsRv() {
        slotsAdapter = object : GenericAdapter<SlotItem>() {
            override fun getViewHolder(
                    view: View,
                    viewType: Int
            ): RecyclerView.ViewHolder =
                    when (viewType) {
                        // viewType is matched against the same header layout id that getLayoutId
                        // returns; any other value gets a SlotRowViewHolder.
                        R.layout.list_header -> SlotHeaderViewHolder(view)
                        else -> SlotRowViewHolder(view)
                    }

            override fun getLayoutId(position: Int, obj: SlotItem): Int =
                    when (obj) {
                        is SlotHeader -> R.layout.list_header
                        else -> R.layout.foodie_checkout_slot_row
                    }
        }

        view!!.findViewById<RecyclerView>(R.id.slotsRecyclerView).adapter = slotsAdapter
        view!!.findViewById<RecyclerView>(R.id.slotsRecyclerView).layoutManager = LinearLayoutManager(context)
        // Clicks are observed on the main thread because onListItemSelected redraws adapter rows
        // and calls the view model.
        subscription.add(slotsAdapter.positionClicks
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(this::onListItemSelected))
    }

    private fun renderTitles(deliveryType: DeliveryType) {
        view!!.findViewById<TextView>(R.id.slotSelectionTitle).text = getString(
                when (deliveryType) {
                    DeliveryType.DELIVERY -> R.string.reservation_delivery_slots_warning
                    DeliveryType.PICKUP -> R.string.reservation_pickup_slots_warning
                }
        )
    }

    private fun onListItemSelected(viewAndData: GenericAdapter.ClickViewAndData) {
        when (viewAndData.obj) {
            is SlotHeader -> {
                // Headers only expand or collapse through the view model; they never change
                // selectedListPosition.
                viewModel.toggleExpand(viewAndData.obj)
            }
            is SlotRow -> {
                // Taps on a full slot are ignored: nothing is redrawn and nothing is selected.
                if (viewAndData.obj.slot.isFull) return

                // Redraw the previously chosen row so its drawn state can change. For example,
                // with row 3 chosen, tapping row 5 redraws rows 3 and 5, while tapping row 3 again
                // redraws only row 3.
                selectedListPosition?.let {
                    if (it != viewAndData.position) slotsAdapter.notifyItemChanged(it)
                }
                selectedListPosition = viewAndData.position
                slotsAdapter.notifyItemChanged(viewAndData.position)
                viewModel.selectSlot(viewAndData.obj)
            }
        }
    }

    private fun showToast(messageId: Int) {
        Toast.makeText(requireContext(), messageId, Toast.LENGTH_LONG).show()
    }

    /************************COMPANION OBJECT*******************/

    companion object {
        /**
         * Stores the place under SELECTED_PLACE_KEY, the key that onViewCreated reads back.
         */
        fun newInstance(place: SelectedPlace): SlotsReservationFragment {
            return SlotsReservationFragment()
                    .also { fragment ->
                        fragment.arguments = Bundle().also { arguments -> arguments.putSerializable(SELECTED_PLACE_KEY, place) }
                    }
        }

        private const val SELECTED_PLACE_KEY = "place"
    }
}
