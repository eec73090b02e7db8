/*
 * Backs the service-provider step of checkout. It reads the order part and its position from the
 * extras Bundle, narrows the shopping list to that part's products, and creates a ServiceView for
 * every delivery service of the part. Results go to the attached view through callbacks, so
 * attachView must come before initShoppingItems or initServices, since both use the lateinit view.
 * Part data is looked up in checkoutState on every property read rather than cached.
 */
package foodie.checkout.serviceprovider

import android.content.Context
import android.os.Bundle

import foodie.apiresponses.cart.ShoppingItem
import foodie.apiresponses.cart.ShoppingList
import foodie.apiresponses.checkout.Part
import foodie.apiresponses.entry.Entry
import foodie.checkout.CheckoutDataUtil
import foodie.checkout.CheckoutState
import foodie.checkout.service.ServiceView
import foodie.checkout.service.ServiceViewInterface
import foodie.util.Util

import io.reactivex.Observable
import io.reactivex.disposables.CompositeDisposable

class ServiceProviderViewModel(
    val context: Context,
    var checkoutState: CheckoutState,
    val shoppingList: ShoppingList,
    val extras: Bundle
) : ServiceProviderViewInterface.ViewModel {
    lateinit var view: ServiceProviderViewInterface.View
    private var subscription = CompositeDisposable()
    private var shoppingItems: List<ShoppingItem>?

    init {
        shoppingItems = shoppingList.shoppingListItems
    }

    override fun detachView() {
        subscription.clear()
    }

    override fun attachView(view: ServiceProviderViewInterface.View) {
        this.view = view
    }

    override fun minHeightForProductList(minSummaryHeightinDp: Int): Int {
        return Util.convertDpToPx(context, minSummaryHeightinDp)
    }

    /**
     * Keeps only shopping items whose entry EAN appears among the products' SKUs. For example,
     * SKUs [A, B] and items with EANs B and C yield just the B item. The list is delivered
     * synchronously and is empty if nothing matches. Nothing is reported when the shopping list
     * has no item list.
     */
    override fun initShoppingItems(products: List<Entry>) {
        val productEAN: MutableList<String?> = ArrayList()
        for (entry in products) {
            productEAN.add(entry.sku)
        }
        shoppingItems?.let { items ->
            Observable.fromIterable(items.filter { item: ShoppingItem -> item.entry != null })
                .filter { s: ShoppingItem -> productEAN.contains(s.entry!!.ean) }
                .toList()
                .subscribe { shoppingItems: List<ShoppingItem> ->
                    view.onShoppingItemsReady(
                        shoppingItems
                    )
                }
        }
    }

    /**
     * Needs partIndex and a resolvable part in extras, otherwise the !! on partIndex or isFoodie
     * throws. Before each ServiceView is built, the shared extras Bundle is overwritten with that
     * service's method index, provider type, action and service index. The view is then given the
     * view together with its position j within the method.
     */
    override fun initServices(orderPart: Part, listener: ServiceView.OnSelectedListener) {
        var i = 0
        for (method in orderPart.deliveryMethods) {
            extras.putInt("deliveryMethodIndex", i)
            var j = 0
            for (service in method.services) {
                extras.putString("serviceProvider", method.type)
                extras.putString("serviceAction", "service/${service.code}")
                extras.putInt("serviceIndex", j)
                extras.putBoolean("isFoodie", isFoodie!!)
                val serviceView: ServiceViewInterface.View = ServiceView(
                    context,
                    service,
                    partIndex!!,
                    i,
                    j,
                    checkoutState,
                    extras,
                    view,
                    listener
                )
                view.onServiceViewReady(j, serviceView)
                j++
            }
            i++
        }
    }

    /**
     * Throws if partIndex is present but checkoutState has no orchestration response data.
     */
    override val orderPart: Part? get() {
        return if (extras["partIndex"] != null) {
            checkoutState.orderOrchestrationResponse?.data!!.parts[extras.getInt("partIndex")]
        } else null
    }

    override val partCount: Int? get() {
        return if (extras["partCount"] != null) {
            extras.getInt("partCount")
        } else null
    }

    override val partIndex: Int? get() {
        return if (extras["partIndex"] != null) {
            extras.getInt("partIndex")
        } else null
    }

    override val isFoodie: Boolean? get() {
        return if (extras["partIndex"] != null && orderPart != null) {
            val checkoutDataUtil = CheckoutDataUtil(context)
            checkoutDataUtil.checkFoodie(orderPart!!)
        } else null
    }

    /**
     * For example, a current height of 300 and an animated step of 40 gives 340.
     */
    override fun getExpandedShopHeight(currentHeight: Int, animatedValue: Int): Int {
        return currentHeight + animatedValue
    }
}
