/*
 * Shows smart cart items in a RecyclerView and passes user actions on to a view model. The
 * fragment reads the cart type and an optional order from its arguments, builds the view model
 * through the factory and attaches itself as the view. The view model then answers through
 * showProducts, showLoader, showEmptyView and showError. The RecyclerView is set up before the
 * view model is assigned, but rows are created later, so the add and remove callbacks given to
 * each holder see a ready view model.
 */
package foodie.smartcart.productslist

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Toast

import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.lordalio.Foodie.R

import foodie.apiresponses.order.Order
import foodie.extensions.toViewVisibility
import foodie.generics.GenericAdapter
import foodie.smartcart.productslist.viewmodel.SmartCartItem
import foodie.smartcart.productslist.viewmodel.SmartCartProductsListViewModelFactory
import foodie.util.EntryUtil

import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.schedulers.Schedulers

import kotlinx.android.synthetic.main.foodie_smart_cart_products_list.*

class SmartCartProductsListFragment : Fragment(), SmartCartProductsListInterface.View {

    companion object {
        private const val SMART_CART_TYPE = "smart_cart_type"
        private const val SMART_CART_ORDER = "order"

        @JvmStatic
        fun newInstance(type: SmartCartType, order: Order? = null) = SmartCartProductsListFragment().apply {
            arguments = Bundle().apply {
                putInt(SMART_CART_TYPE, type.ordinal)
                putSerializable(SMART_CART_ORDER, order)
            }
        }
    }

    private lateinit var viewModel: SmartCartProductsListInterface.ViewModel

    private val entryUtil = EntryUtil()

    private val viewModelFactory = SmartCartProductsListViewModelFactory()

    private lateinit var adapter: GenericAdapter<SmartCartItem>

    private val subscription = CompositeDisposable()


    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        return inflater.inflate(R.layout.foodie_smart_cart_products_list, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        initRecyclerView()

        // With no arguments this falls back to ordinal 0, which is FREQUENTLY_PURCHASED.
        val type = arguments?.getInt(SMART_CART_TYPE) ?: 0
        val order = arguments?.getSerializable(SMART_CART_ORDER) as? Order

        // values()[type] throws if the stored ordinal is outside the enum's range.
        viewModel = viewModelFactory.get(requireContext(), SmartCartType.values()[type], order)
        viewModel.attachView(this)
    }

    override fun onStart() {
        super.onStart()
        // This runs on every start, so coming back to the screen reloads the cart.
        viewModel.loadSmartCart()

    }

    override fun onDestroyView() {
        super.onDestroyView()
        // Detaching here keeps the view model from calling into views that no longer exist.
        viewModel.detachView()
    }

    override fun onDestroy() {
        super.onDestroy()
    }

    override fun showProducts(products: List<SmartCartItem>) {
        val previousList = adapter.listItems
        // The diff compares the adapter's current items with the new list and runs on the calling
        // thread.
        val diffCallback = SmartCartDiffUtilCallback(previousList as List<SmartCartItem>, products)
        val diff = DiffUtil.calculateDiff(diffCallback)

        // The list is replaced without a full refresh. Dispatching the diff afterwards sends only
        // the changed-row notifications, with the adapter already holding the new items.
        adapter.setItemsWithoutNotify(products)

        diff.dispatchUpdatesTo(adapter)
    }

    override fun showLoader(show: Boolean) {
        progressLoader.visibility = show.toViewVisibility()
    }

    override fun showError() {
        Toast.makeText(requireContext(), R.string.error_perform_action, Toast.LENGTH_LONG).show()
    }

    override fun showEmptyView(show: Boolean) {
        // The empty view and the product list are shown in turn, never together.
        emptyView.visibility = show.toViewVisibility()
        productsList.visibility = (!show).toViewVisibility()
    }

    private fun initRecyclerView() {
        adapter = object : GenericAdapter<SmartCartItem>() {
            override fun getLayoutId(position: Int, obj: SmartCartItem): Int {
                return R.layout.foodie_smart_cart_list_item
            }

            override fun getViewHolder(view: View, viewType: Int): RecyclerView.ViewHolder {
                // Each holder gets the view model's add and remove as callbacks for its own item.
                return SmartCartItemViewHolder(view, entryUtil, viewModel::add, viewModel::remove)
            }
        }


        productsList.layoutManager = LinearLayoutManager(requireContext())
        productsList.adapter = adapter

        // Row clicks are observed on the main thread and open details for the clicked
        // SmartCartItem.
        subscription.add(
            adapter.positionClicks.subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe { viewModel.openProductDetails(it.obj as SmartCartItem) }
        )
    }
}
