package foodie.checkout.deliveryStoreSelection

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.Toast
import androidx.fragment.app.FragmentActivity
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.lordalio.Foodie.R
import foodie.apiresponses.store.Place
import foodie.checkout.FoodieCheckoutState
import foodie.checkout.FoodieCheckoutViewInterface
import foodie.checkout.slotselection.SlotReservationWarningDialogFragment
import foodie.extensions.toViewVisibility
import foodie.generics.GenericAdapter
import foodie.stores.PlaceDataUtil
import foodie.util.FoodieApiUtil
import foodie.util.reservation.ReservationUtil
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.schedulers.Schedulers
import io.reactivex.subjects.ReplaySubject

/**
 * Checkout step view to select delivery store
 */
class DeliveryStoreSelectionView(
        context: Context,
        val checkoutState: FoodieCheckoutState) :
        LinearLayout(context),
        FoodieCheckoutViewInterface, DeliveryStoreSelectionInterface.View {

    // local copy of @param checkoutState i.e. reference of it
    private var state: FoodieCheckoutState = checkoutState

    // notifier to forward events to upper levels
    private val notifier: ReplaySubject<FoodieCheckoutState> = ReplaySubject.create()

    // view model of this view
    private val viewModel = DeliveryStoreSelectionViewModel(
            context, FoodieApiUtil(context), PlaceDataUtil(context),
            ReservationUtil(context))

    // adapter of the recycler view
    private var adapter: GenericAdapter<Place>? = null

    // data to display
    private var stores: MutableList<Place> = mutableListOf()

    // store the previous position of the previously selected item to update its view
    private var previousPosition = 0

    // subscription of event bus
    private val subscription: CompositeDisposable = CompositeDisposable()

    // init block
    init {
        // connect this view with the view model to provide the view functionality
        viewModel.attachView(this)

        // inflate the layout
        inflate()
    }

    // return the @link notifier
    override val observer: ReplaySubject<FoodieCheckoutState> get() {
        return notifier
    }

    /**
     * Swaps in the new state reference, clears the stores shown so far, then reloads them. A null
     * adapter means nothing has been shown yet, so there is nothing to clear.
     */
    override fun refresh(checkoutState: FoodieCheckoutState) {
        this.state = checkoutState

        // reset previous data
        if (adapter != null) {
            // Required because showDeliveryStores appends with addAll. Without this clear, every
            // refresh would duplicate the list.
            stores.clear()
            adapter!!.notifyDataSetChanged()
        }

        // load the delivery stores for the state's address
        viewModel.getDeliveryStoresForAddress(state)
    }

    // inflate the layout for the view
    override fun inflate() {
        LayoutInflater.from(context)
                .inflate(R.layout.foodie_checkout_delivery_store, this, true)
    }

    // notify for new checkout state object
    override fun emit() {
        // Emits the current state, which after a refresh is the refreshed object, not the
        // constructor's checkoutState.
        notifier.onNext(state)
    }

    // show the delivery stores @param stores for the selection
    override fun showDeliveryStores(stores: List<Place>) {

        // add the stores to the list of datas
        this.stores.addAll(stores)

        // check for adapter
        if (adapter != null) {
            // update the adapter
            adapter!!.notifyDataSetChanged()
        } else {
            // initialize the adapter
            adapter = object: GenericAdapter<Place>(this.stores) {

                override fun getLayoutId(position: Int, obj: Place): Int {
                    return R.layout.foodie_checkout_deliverystore_list_item
                }

                // get the custom adapter's view holder
                override fun getViewHolder(view: View, viewType: Int): RecyclerView.ViewHolder {
                    // state is read each time a holder is created. Holders made before a refresh
                    // keep the older state object.
                    return DeliveryStoreViewHolder(context, view, state)
                }

            }

            // connect the adapter to the layout
            // get recycler view from layout
            this.findViewById<RecyclerView>(R.id.deliveryStoreList).layoutManager = LinearLayoutManager(context, LinearLayoutManager.VERTICAL, false)
            // The list's own size does not depend on how many stores it holds.
            this.findViewById<RecyclerView>(R.id.deliveryStoreList).setHasFixedSize(true)
            // finally set the adapter to the list
            this.findViewById<RecyclerView>(R.id.deliveryStoreList).adapter = adapter!!

            // check for selected items and show them selected
            if (state.storeGuid != null) {
                // set the selected item
                val position = stores.indexOfFirst { it.uuid == state.storeGuid }
                // update the data
                previousPosition = position
            }

            // add the click subscription for the item selection
            subscription.add(
                    adapter!!.positionClicks
                        .subscribeOn(Schedulers.io())
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribe({
                            // Subscribed only once, when the adapter is first created. Later loads
                            // reuse this adapter and this subscription.
                            onItemClick(it)
                        })
                    )
        }
    }

    // show the loader in ui
    override fun showLoader(show: Boolean) {
        this.findViewById<RelativeLayout>(R.id.progressloader).visibility = show.toViewVisibility()
    }

    // show an error
    override fun showError(error: String) {
        Toast.makeText(context, error, Toast.LENGTH_LONG).show()
    }

    // handle item clicks of the @param combinedData i.e. update and store the selection click
    private fun onItemClick(combinedData: GenericAdapter.ClickViewAndData) {

        // get the place object from the combined data
        val place = (combinedData.obj as Place)

        // check for already added reservation
        if (state.reservation != null && state.storeGuid != place.uuid && context is FragmentActivity) {
            // get dialog for warning
            val dialog = SlotReservationWarningDialogFragment.newInstance({
                // Runs only if the user confirms in the dialog. The reservation is dropped locally
                // and through the view model before the store changes. Dismissing the dialog
                // leaves the selection unchanged.
                state.reservation = null
                viewModel.removeReservation()
                selectStore(combinedData)
            })
            // display the dialog
            dialog.show((context as FragmentActivity).supportFragmentManager, null)
        } else {
            // Reached with no reservation, with the same store, or when the context is not a
            // FragmentActivity. In that last case the reservation stays as it is.
            selectStore(combinedData)
        }
    }

    // select the store
    private fun selectStore(combinedData: GenericAdapter.ClickViewAndData) {
        // Set before the rebinds below so they run against the new storeGuid in the shared state.
        state.storeGuid = (combinedData.obj as Place).uuid
        // for changes, else default behaviour, just update the previous position
        if (this.findViewById<RecyclerView>(R.id.deliveryStoreList).adapter != null)
            // Rebinds the newly clicked row. Clicking the row that is already selected notifies
            // the same position twice.
            this.findViewById<RecyclerView>(R.id.deliveryStoreList).adapter!!.notifyItemChanged(combinedData.position)
        if (this.findViewById<RecyclerView>(R.id.deliveryStoreList).adapter != null)
            // Rebinds the old row so its highlight clears. previousPosition starts at 0, so with
            // no preselected store row 0 is refreshed on the first click.
            this.findViewById<RecyclerView>(R.id.deliveryStoreList).adapter!!.notifyItemChanged(previousPosition)
        // update current position
        previousPosition = combinedData.position

        // notify about the update
        emit()
    }

}
