/*
 * A LinearLayout that inflates the click-and-collect layout, builds its own view model and lists
 * pickup locations in a RecyclerView. The view model calls back into renderPlaces, showLoader,
 * showError and selectPickupLocation. A row click, or a preselection by the view model, writes the
 * chosen location into the checkout state. Only row clicks and errors publish that state through
 * the replay subject that observer returns.
 */
package foodie.checkout.clickandcollect

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.RelativeLayout

import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.lordalio.Foodie.R

import foodie.apiresponses.foodieCheckout.PickupLocation
import foodie.checkout.CheckoutPage
import foodie.checkout.CheckoutPickupLocation
import foodie.checkout.FoodieCheckoutState
import foodie.checkout.FoodieCheckoutViewInterface
import foodie.extensions.toViewVisibility
import foodie.generics.GenericAdapter
import foodie.stores.PlaceDataUtil
import foodie.util.FoodieApiUtil
import foodie.util.LocationUtil

import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.schedulers.Schedulers
import io.reactivex.subjects.ReplaySubject

import kotlinx.android.synthetic.main.foodie_checkout_cc.view.*

class ClickAndCollectView constructor(context: Context, checkoutState: FoodieCheckoutState) : LinearLayout(context), FoodieCheckoutViewInterface, ClickAndCollectInterface.View {
    // A ReplaySubject hands every earlier state to late subscribers, so a listener that subscribes
    // after a click still receives it.
    private val notifier: ReplaySubject<FoodieCheckoutState> = ReplaySubject.create()
    private val viewModel: ClickAndCollectViewModel = ClickAndCollectViewModel(FoodieApiUtil(context), PlaceDataUtil(context), LocationUtil((context)))
    private val subscription = CompositeDisposable()
    // View holders capture whichever state reference is current when they are created, and they
    // read its pickupLocation to decide their highlight.
    private var state: FoodieCheckoutState = checkoutState
    // Holds the row highlighted last. It starts at 0, so the first selection also rebinds row 0.
    private var previousPosition: Int = 0

    init {
        viewModel.attachView(this)
        inflate()
    }

    override val observer: ReplaySubject<FoodieCheckoutState> get() {
        return notifier
    }

    // This does not reload from the network. The view model only re-runs its preselection against
    // the list it already loaded.
    override fun refresh(checkoutState: FoodieCheckoutState) {
        state = checkoutState
        viewModel.refresh()
    }

    // Called from init, so building this view starts the network load straight away.
    override fun inflate() {
        LayoutInflater.from(context).inflate(R.layout.foodie_checkout_cc, this, true)
        viewModel.attachView(this)
        viewModel.getClickAndCollectLocations()
    }

    override fun showLoader(show: Boolean) {
        progressloader.visibility = show.toViewVisibility()
    }

    override fun emit() {
        notifier.onNext(state)
    }

    // Each call builds a new adapter and adds its click stream to the composite subscription.
    override fun renderPlaces(pickupLocationList: List<PickupLocation>) {
        val storeListAdapter =
            object : GenericAdapter<PickupLocation>(pickupLocationList) {
                override fun getViewHolder(row: View, viewType: Int): RecyclerView.ViewHolder {
                    return ClickAndCollectViewHolder(context, row, state)
                }

                override fun getLayoutId(position: Int, obj: PickupLocation): Int {
                    return R.layout.foodie_checkout_pickup_row
                }
            }

        ccStoreList.layoutManager = LinearLayoutManager(context, RecyclerView.VERTICAL, false)
        ccStoreList.setHasFixedSize(true);
        subscription.add(
            storeListAdapter.positionClicks.subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe { data ->
                    onSelectPickupLocation(data.obj as PickupLocation, data.position)
                    // State is published only after it has been updated. A preselection coming
                    // through selectPickupLocation does not emit.
                    emit()
                })

        ccStoreList.adapter = storeListAdapter
    }

    // An error is reported by switching the shared state to the ERROR page and publishing it
    // immediately.
    override fun showError() {
        state.currentPage = CheckoutPage.ERROR
        notifier.onNext(state)
    }

    // The view model uses this entry point for preselection. It updates the state and rows without
    // notifying observers.
    override fun selectPickupLocation(pickupLocation: PickupLocation, position: Int) {
        onSelectPickupLocation(pickupLocation, position)
    }

    private fun onSelectPickupLocation(pickupLocation: PickupLocation, position: Int) {
        state.pickupLocation = CheckoutPickupLocation(
            pickupLocation.id,
            pickupLocation.guid,
            pickupLocation.name,
            pickupLocation.address,
            pickupLocation.paymentMethods
        )
        state.storeGuid = pickupLocation.storeGuid

        // Rebinding both the new and the previous row lets bind re-compare ids and move the
        // highlight. For example, choosing row 3 after row 1 rebinds rows 3 and 1.
        ccStoreList.adapter?.notifyItemChanged(position)
        ccStoreList.adapter?.notifyItemChanged(previousPosition)
        previousPosition = position
    }
}
