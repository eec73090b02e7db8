/*
 * Shows the user's orders as a paged list inside a bottom-sheet layout that also has the
 * navigation drawer and a search bar. onCreate attaches the view model and asks for page 0.
 * Results come back through showUserOrders, showNoOrders and showLoader. The first response builds
 * the adapter and the scroll listener, and later pages are appended to the same orders list.
 * Tapping a row opens order details for a result, and the order that comes back replaces the entry
 * at its position. Any FoodieOrderListResponse posted on RxBus empties the list and reloads it
 * from page 0.
 */
package foodie.orderhistory

import android.app.Activity
import android.content.BroadcastReceiver
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.drawerlayout.widget.DrawerLayout
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.flipboard.bottomsheet.BottomSheetLayout
import com.lordalio.Foodie.R
import com.google.android.material.snackbar.Snackbar

import foodie.activityInterfaces.NetworkMonitorInterface
import foodie.apiresponses.order.FoodieOrderListResponse
import foodie.apiresponses.order.Order
import foodie.generics.GenericAdapter
import foodie.navigation.NavigationInterface
import foodie.navigation.NavigationViewModel
import foodie.orderdetails.OrderDetailsActivity
import foodie.searchbar.SearchBarInterface
import foodie.theme.ThemeInterface
import foodie.util.FoodieApiUtil
import foodie.util.OnScrollListener
import foodie.util.RxBus

import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.disposables.Disposable
import io.reactivex.schedulers.Schedulers

class OrderHistoryActivity : AppCompatActivity(), NavigationInterface.View, NetworkMonitorInterface, SearchBarInterface, ThemeInterface, OrderHistoryInterface.View {
    override val navigationViewModel = NavigationViewModel(this)
    override var broadcastReceiver: BroadcastReceiver? = null
    override var connectionSnackbar: Snackbar? = null
    override var drawerLayout: DrawerLayout? = null
    /**
     * The view is looked up on every access, so this only works once the layout has been set and
     * inflated.
     */
    override val cartIconBadge: TextView get() {
        return findViewById(R.id.cartBadge)
    }

    /**
     * Holds every order loaded so far. Its size decides in showUserOrders whether the list must be
     * built, and it is the offset passed to loadMore.
     */
    private var orders: MutableList<Order> = mutableListOf()
    /**
     * Created on first use in onCreate, with the activity serving as both context and view.
     */
    private val orderHistoryViewModel: FoodieOrderHistoryViewModel by lazy {
        FoodieOrderHistoryViewModel(FoodieApiUtil(this), this)
    }
    /**
     * Collects the RxBus and row-click subscriptions so onDestroy can clear them together.
     */
    private val subscription = CompositeDisposable()

    private var adapter: GenericAdapter<Order>? = null
    private var scrollListener: OnScrollListener? = null
    private var clickDisposable: Disposable? = null


    override fun onCreate(savedInstanceState: Bundle?) {
        // The theme has to be applied before super.onCreate creates the window, or it has no
        // effect on this screen.
        checkTheme()
        super.onCreate(savedInstanceState)
        setContentView(R.layout.blank_bottom_sheet)
        initNavigation(findViewById<BottomSheetLayout>(R.id.bottomSheet), R.layout.foodie_orderhistory_layout)
        navigationViewModel.attachView(this)
        navigationViewModel.initiateObservers()

        // drawerLayout must be non-null by this point, or the !! throws.
        setupSearch(this, findViewById(R.id.toolbar), findViewById(R.id.floatingSearchView), drawerLayout!!)
        orderHistoryViewModel.attachView(this)
        // The loader is shown before the first request for page 0 goes out.
        showLoader(true)
        orderHistoryViewModel.loadCollectionStores()
        orderHistoryViewModel.fetchUserOrders(0)

        // Reload the list whenever an order list response is broadcast
        subscription.add(RxBus.listen(FoodieOrderListResponse::class.java)
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe {
                refreshView()
            })
        findViewById<Toolbar>(R.id.toolbar).visibility = View.GONE
    }

    override fun onDestroy() {
        super.onDestroy()
        navigationViewModel.clearObservers()
        orderHistoryViewModel.detachView()
        // Clearing disposes the bus and click subscriptions so no callback reaches this destroyed
        // activity.
        subscription.clear()
    }

    /**
     * The list is emptied before page 0 is fetched, so the next showUserOrders sees size 0. That
     * rebuilds the adapter and scroll listener with the new total instead of appending to stale
     * rows.
     */
    override fun refreshView() {
        orders.clear()
        adapter?.notifyDataSetChanged()
        findViewById<RecyclerView>(R.id.orderListRecyclerView).invalidate()
        orderHistoryViewModel.fetchUserOrders(0)
    }

    /**
     * For example, a first response of 20 orders finds the list empty and builds the RecyclerView.
     * A second page of 20 is appended, giving 40 rows and a full redraw.
     */
    override fun showUserOrders(response: FoodieOrderListResponse) {
        if (orders.size == 0) {
            orders.addAll(response.message.orders)
            initRecyclerView(response)
        } else {
            orders.addAll(response.message.orders)
            // This expects an adapter to already be set on the RecyclerView; the !! throws
            // otherwise.
            findViewById<RecyclerView>(R.id.orderListRecyclerView).adapter!!.notifyDataSetChanged()
        }
    }

    override fun showNoOrders() {
        findViewById<TextView>(R.id.noOrdersNotice).visibility = View.VISIBLE
        findViewById<TextView>(R.id.noOrdersNotice).text = resources.getText(R.string.orderhistory_no_orders)
    }

    override fun showLoader(isLoading: Boolean) {
        if (isLoading) {
            findViewById<View>(R.id.progressLoaderBar).visibility = View.VISIBLE
        } else {
            findViewById<View>(R.id.progressLoaderBar).visibility = View.GONE
        }
    }

    /**
     * Each rebuild swaps out the previous scroll listener and click subscription, so a refreshed
     * list neither pages nor opens details twice.
     */
    private fun initRecyclerView(response: FoodieOrderListResponse) {
        adapter = object : GenericAdapter<Order>(orders) {
            override fun getLayoutId(position: Int, obj: Order): Int {
                return R.layout.foodie_order_history_row
            }

            override fun getViewHolder(view: View, viewType: Int): RecyclerView.ViewHolder {
                return OrderItemViewHolder(this@OrderHistoryActivity, view)
            }
        }

        val manager = LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false)
        findViewById<RecyclerView>(R.id.orderListRecyclerView).layoutManager = manager
        findViewById<RecyclerView>(R.id.orderListRecyclerView).setHasFixedSize(false)
        findViewById<RecyclerView>(R.id.orderListRecyclerView).adapter = adapter
        scrollListener?.let { findViewById<RecyclerView>(R.id.orderListRecyclerView).removeOnScrollListener(it) }
        // The callback reads orders.size when it fires, so each loadMore asks for items starting
        // after the ones already shown.
        scrollListener = OnScrollListener(manager, orders.size, response.message.totalNumResults, {
            orderHistoryViewModel.loadMore(orders.size)
        })
        findViewById<RecyclerView>(R.id.orderListRecyclerView).addOnScrollListener(scrollListener!!)
        // CompositeDisposable.remove also disposes the old click stream.
        clickDisposable?.let { subscription.remove(it) }
        clickDisposable = adapter!!.positionClicks
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe { data ->
                launchOrderDetailActivity(data.position, data.obj as Order)
            }
        subscription.add(clickDisposable!!)
    }

    private fun launchOrderDetailActivity(position: Int, obj: Order) {
        val intent = Intent(this, OrderDetailsActivity::class.java)
        // The position travels with the order id so the details screen can return it along with
        // the updated order.
        intent.putExtra("orderId", obj.orderId.toString())
        intent.putExtra("order_position_key", position)
        // Request code 100 is the value onActivityResult checks for.
        startActivityForResult(intent, 100)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (requestCode == 100 && resultCode == Activity.RESULT_OK) {
            // An Int extra comes back as a Serializable Integer, so this cast works. A missing
            // extra gives null, which the check below rejects.
            val position = data?.getSerializableExtra("order_position_key") as Int?
            val order = data?.getSerializableExtra("order_key") as Order?
            if (adapter != null && position != null && position > -1 && order != null) {
                // The position is assumed to still index the same order, so a reload while details
                // were open would update whatever row now sits there.
                orders.set(position, order)
                adapter!!.notifyItemChanged(position)
                resumeNavigation()
            }
        }
    }

    override fun onStart() {
        super.onStart()
        // The network monitor is started on every onStart and its receiver is unregistered in
        // onStop, keeping them paired per visible period.
        initNetworkMonitor()
    }

    override fun onStop() {
        super.onStop()
        unregisterReceiver(broadcastReceiver)
    }
}
