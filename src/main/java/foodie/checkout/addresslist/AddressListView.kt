/*
 * Shows the user's delivery addresses in a vertical list and publishes the one the user picks.
 * Attaching to a window binds a lazily built AddressListViewModel to this view and starts a fetch.
 * The model then calls onAddressListReady, which builds an adapter whose DeliveryAddressViewHolder
 * cells report picks through onAddressSelected. Each pick shows the loader and is pushed into the
 * ReplaySubject exposed as observer, and detaching clears the model's pending requests.
 */
package foodie.checkout.addresslist

import android.app.Activity
import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.widget.LinearLayout

import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.lordalio.Foodie.R

import foodie.api.FoodieApiInterface
import foodie.apiresponses.user.DeliveryAddress
import foodie.generics.GenericAdapter

import io.reactivex.subjects.ReplaySubject

class AddressListView: LinearLayout,AddressListViewInterface.View {
    /**
     * The cast only succeeds when the view was created with an Activity context, and it runs on
     * first access rather than at construction.
     */
    val activity by lazy { context as Activity }

    lateinit var foodieApiUtil: FoodieApiInterface
    /**
     * Built on first use in onAttachedToWindow, so foodieApiUtil must already be set, which the
     * constructor does.
     */
    private val viewModel by lazy {
        AddressListViewModel(foodieApiUtil)
    }
    /**
     * A ReplaySubject hands every earlier selection to each new subscriber, so a listener that
     * subscribes late still receives past picks.
     */
    val observer:ReplaySubject<DeliveryAddress>
        get() {
            return notifier
        }
    private var notifier:ReplaySubject<DeliveryAddress> = ReplaySubject.create()
    constructor(context: Context, foodieApiUtil: FoodieApiInterface):super(context) {
        this.foodieApiUtil = foodieApiUtil
        LayoutInflater.from(context).inflate(R.layout.delivery_address_list, this, true)
    }

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        viewModel.attachView(this)
        viewModel.getUserAddressList()
    }

    override fun onDetachedFromWindow() {
        super.onDetachedFromWindow()
        viewModel.detachView()
    }

    override fun setLoading(isLoading: Boolean) {
        when(isLoading) {
            true->findViewById<View>(R.id.progressLoaderAddress).visibility = View.VISIBLE
            false->findViewById<View>(R.id.progressLoaderAddress).visibility = View.GONE
        }
    }

    /**
     * The loader stays visible until a cell reports a state other than expanded through
     * setLoading(false).
     */
    override fun onAddressSelected(address: DeliveryAddress) {
        setLoading(true)
        notifier.onNext(address)
    }

    /**
     * A null or empty list leaves the RecyclerView as it was; otherwise every call installs a
     * fresh adapter and layout manager.
     */
    override fun onAddressListReady(addressList: List<DeliveryAddress>?) {
        addressList?.let {
            if (addressList.isEmpty() == false){
                val adapter: GenericAdapter<DeliveryAddress> = object :
                    GenericAdapter<DeliveryAddress>(addressList) {
                    override fun getLayoutId(position: Int, obj: DeliveryAddress): Int {
                        return R.layout.address_list_expandable_cell
                    }

                    override fun getViewHolder(view: View, viewType: Int): RecyclerView.ViewHolder {
                        return DeliveryAddressViewHolder(context,view,this@AddressListView)
                    }
                }
                findViewById<RecyclerView>(R.id.deliveryAddressRecyclerView).layoutManager = LinearLayoutManager(context,RecyclerView.VERTICAL,false)
                findViewById<RecyclerView>(R.id.deliveryAddressRecyclerView).setHasFixedSize(true)
                findViewById<RecyclerView>(R.id.deliveryAddressRecyclerView).adapter = adapter
            }
        }
    }

}
