/*
 * Renders the checkout's time-slot step as a title above one RecyclerView, whose flat list mixes
 * day headers and slot rows and tells them apart by whether date is empty. A
 * SlotSelectionViewModel, rebuilt on every refresh, loads the slots and calls back through
 * renderSlots, showLoader, the title setters and the error and transition hooks. Tapping a header
 * adds that day's rows to the list or removes them. Tapping a slot updates the selection flags,
 * writes state.pickupSlot and pushes the state to the notifier that checkout reads through
 * observer.
 */
package foodie.checkout.slotselection

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView
import android.widget.Toast

import androidx.fragment.app.FragmentActivity
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.lordalio.Foodie.R

import foodie.apiresponses.foodieCheckout.DeliverySlotObject
import foodie.checkout.CheckoutSlot
import foodie.checkout.FoodieCheckoutState
import foodie.checkout.FoodieCheckoutViewInterface
import foodie.extensions.toViewVisibility
import foodie.generics.GenericAdapter
import foodie.stores.PlaceDataUtil
import foodie.transition.StoreTransitionLinkSource
import foodie.transition.StoreTransitionManager
import foodie.transition.StoreTransitionService
import foodie.transition.dialog.show
import foodie.util.wordpress.WordpressApiUtil

import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.schedulers.Schedulers
import io.reactivex.subjects.ReplaySubject

/**
 * Checkout step for choosing the delivery or pickup time. Slots are listed under their day
 * headers, which expand and collapse; tapping a slot stores it as state.pickupSlot and emits the
 * state.
 */
class SlotSelectionView(context: Context, var state: FoodieCheckoutState) :
        LinearLayout(context), FoodieCheckoutViewInterface, SlotSelectionInterface.View {

    // notifier to forward events to upper levels
    private val notifier: ReplaySubject<FoodieCheckoutState> = ReplaySubject.create()
    /**
     * Holds the click and transition subscriptions; refresh clears it, so streams tied to an older
     * adapter or view model stop delivering.
     */
    private val subscription = CompositeDisposable()
    private var viewModel: SlotSelectionViewModel? = null
    /**
     * Created in code and added in inflate before the inflated layout, so the title sits above the
     * slot list.
     */
    private val titleView = TextView(context)

    init {
        orientation = VERTICAL
        // Runs during construction, so the title and the list exist before refresh or any view
        // model callback touches them.
        inflate()
    }

    /**
     * A ReplaySubject replays every earlier state to a late subscriber, so a listener that
     * attaches after a slot tap still receives it.
     */
    override val observer: ReplaySubject<FoodieCheckoutState> get() = notifier

    /**
     * Builds a view model for the given state and loads the slots of its delivery.
     */
    override fun refresh(checkoutState: FoodieCheckoutState) {
        state = checkoutState
        // Cleared first, so the previous adapter's click stream and any pending popup lookup stop
        // before new ones are made.
        subscription.clear()
        // Detaching the old model before the new one is attached keeps exactly one model attached
        // to this view.
        viewModel?.detachView()
        viewModel = SlotSelectionViewModelProvider(context, this)().also {
            it.attachView(this)
            it.fetchTransitionData()
            // state.delivery must be set before refresh; if it is null, the !! throws
            // NullPointerException before any slots are loaded.
            it.getDeliverySlots(state.delivery!!.id)
        }
    }

    override fun inflate() {
        // 16dp converted by hand; at a density of 3.0 this gives 48 px. The bottom padding is 0,
        // so the title sits close to the list.
        val padding = resources.displayMetrics.density.times(16).toInt()
        titleView.setPadding(padding, padding, padding, 0)
        addView(titleView)
        LayoutInflater.from(context).inflate(R.layout.foodie_order_edit_slot_selection, this, true)
        // Checkout moves on with its own next button, so the dialog's save button is not used.
        findViewById<View>(R.id.slotSelectionSave).visibility = View.GONE
        findViewById<RecyclerView>(R.id.slotsRecyclerView).layoutManager =
                LinearLayoutManager(context, LinearLayoutManager.VERTICAL, false)
    }

    override fun emit() {
        notifier.onNext(state)
    }

    override fun renderSlots(slots: List<DeliverySlotObject>, scrollToIndex: Int?) {
        // getViewHolder compares viewType with the header layout id, so the layout ids that
        // getLayoutId returns also serve as the two view types.
        val adapter = object : GenericAdapter<Any>(slots) {
            override fun getLayoutId(position: Int, obj: Any): Int {
                // Day headers carry a date; slot rows have an empty one.
                return if ((obj as DeliverySlotObject).date.isNotEmpty()) R.layout.list_header else R.layout.foodie_checkout_slot_row
            }

            override fun getViewHolder(view: View, viewType: Int): RecyclerView.ViewHolder {
                return if (viewType == R.layout.list_header) SlotDateHeaderViewHolder(view) else SlotRowViewHolder(view, context)
            }
        }

        // Clicks are handled on the main thread because both handlers change the adapter's list
        // and notify it.
        subscription.add(adapter.positionClicks
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe { data ->
                    val item = data.obj as DeliverySlotObject
                    if (item.date.isNotEmpty()) toggleDay(adapter, item, data.position) else selectSlot(adapter, item)
                })

        val recyclerView = findViewById<RecyclerView>(R.id.slotsRecyclerView)
        recyclerView.adapter = adapter
        // A null index leaves the scroll position unchanged.
        scrollToIndex?.let { recyclerView.scrollToPosition(it) }
    }

    /**
     * Adds the day's slot rows right after its header, or removes them.
     */
    private fun toggleDay(adapter: GenericAdapter<Any>, day: DeliverySlotObject, position: Int) {
        day.expanded = !day.expanded
        adapter.updateItem(day)
        if (day.expanded) {
            var rowPosition = position + 1
            day.slots.forEach { slot ->
                val selected = slot.id == state.pickupSlot?.id
                // Each slot becomes a row object with an empty date and no sub-slots, so it is
                // recognised as a row. It starts selected if it matches state.pickupSlot, so
                // reopening a day shows the current choice. For example, a header at position 2
                // with three slots gets rows at 3, 4 and 5.
                adapter.appendItem(DeliverySlotObject(ArrayList(), "", false, slot, selected), rowPosition++)
            }
        } else {
            // Removing at position+1 again and again takes out the rows that follow the header;
            // this requires that exactly day.slots.size rows still sit directly after it. With
            // three slots, position 3 is removed three times.
            repeat(day.slots.size) { adapter.removeItem(position + 1) }
        }
        // Every position is marked changed, because the inserts or removals above shift the
        // positions of all later items.
        adapter.notifyItemRangeChanged(0, adapter.itemCount)
    }

    /**
     * Marks the row as the only selected one and hands the slot to the checkout state.
     */
    private fun selectSlot(adapter: GenericAdapter<Any>, row: DeliverySlotObject) {
        // A row with no slot does nothing.
        val slot = row.slot ?: return
        // Clears any earlier selection, including one in another expanded day, so at most one row
        // stays selected; rows are compared by reference, so only this exact row object is
        // skipped.
        adapter.listItems.forEachIndexed { index, item ->
            val other = item as DeliverySlotObject
            if (other.selected && other !== row) {
                other.selected = false
                adapter.notifyItemChanged(index)
            }
        }
        row.selected = true
        adapter.updateItem(row)

        // Only the id and times are copied into a CheckoutSlot, so the state does not keep the
        // list's row object.
        state.pickupSlot = CheckoutSlot(slot.id, slot.startTime, slot.endTime)
        viewModel?.timeSlotSelected(row)
        // Listeners get the state with the new slot already stored, after the model has been told
        // of the choice.
        emit()
    }

    override fun showLoader(show: Boolean) {
        findViewById<RelativeLayout>(R.id.progressloader).visibility = show.toViewVisibility()
    }

    /**
     * For a store that has moved to another service, shows the store transition popup.
     */
    override fun setupTransitionPopup(isVisible: Boolean) {
        if (!isVisible) return
        // Returns without showing anything unless the view sits in a FragmentActivity and a place
        // is selected, because the popup needs the fragment manager and the place.
        val activity = context as? FragmentActivity ?: return
        val place = PlaceDataUtil(context).selectedPlace ?: return
        val storeTransitionService = StoreTransitionService(StoreTransitionManager(), WordpressApiUtil())
        // The action is fetched on the io scheduler and shown on the main thread; because it is in
        // the shared disposable, a refresh before the fetch finishes drops it.
        subscription.add(storeTransitionService.getAction(place)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe { action ->
                    action.show(StoreTransitionLinkSource.SLOT_RESERVATION, activity.supportFragmentManager)
                    storeTransitionService.markPopupShown(action)
                })
    }

    override fun showError() {
        Toast.makeText(context, R.string.error_perform_action, Toast.LENGTH_SHORT).show()
    }

    override fun setTitleDelivery() {
        titleView.setText(R.string.home_delivery)
    }

    override fun setTitlePickup() {
        titleView.setText(R.string.pickup_location_title)
    }

    override fun showDayLimitation() {
        Toast.makeText(context, R.string.online_days_limitation_warning, Toast.LENGTH_LONG).show()
    }
}
