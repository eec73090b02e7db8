/*
 * Holds the smart-cart order only as a Gson JSON string in SharedPrefsUtil.order. The constructor
 * and updateOrder serialize it, and every getOrder call parses a fresh Order from that string.
 */
package foodie.smartcart

import com.google.gson.Gson
import foodie.apiresponses.order.Order
import foodie.util.SharedPrefsUtil
import io.reactivex.disposables.CompositeDisposable

class SmartCartViewModel(private val prefsUtil: SharedPrefsUtil, order: Order?) : SmartCartInterface.ViewModel {

    private var view: SmartCartInterface.View? = null
    private val subscription = CompositeDisposable()
    private val gson = Gson()

    init {
        prefsUtil.order = gson.toJson(order)
    }

    override fun getOrder(): Order? = gson.fromJson(prefsUtil.order, Order::class.java)

    override fun attachView(view: SmartCartInterface.View) {
        this.view = view
    }

    override fun detachView() {
        // Clears the disposables but keeps the view reference.
        subscription.clear()
    }

    override fun updateOrder(order: Order?) {
        prefsUtil.order = gson.toJson(order)
    }
}
