/*
 * Shows a category list loaded through CategoryViewModel, fixed Favorites and Smart Cart rows, and
 * a floating search bar. Every way out of the screen passes along the current order. The order
 * starts from the fragment arguments, can be replaced by the host activity through setOrder, and
 * is read back through getOrder. A non-null order also turns on an editing banner whose buttons
 * cancel or apply the changes or open the order.
 */
package foodie.category

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import barcodereader.BarcodeCaptureActivity

import com.lordalio.Foodie.R

import foodie.apiresponses.category.CategoryData
import foodie.apiresponses.category.Children
import foodie.apiresponses.order.Order
import foodie.extensions.toViewVisibility
import foodie.generics.GenericAdapter
import foodie.orderdetails.OrderEditingInterface
import foodie.search.CartViewSearchCallbackAdapter
import foodie.smartcart.logger.SmartCartLogger
import foodie.smartcart.logger.SmartCartOrigin
import foodie.util.ActionUtil
import foodie.util.ModifiedOrderProvider
import foodie.util.PlaceUtil

import kotlinx.android.synthetic.main.category_fragment.*

class CategoryFragment : Fragment(), ModifiedOrderProvider,
    OrderEditingInterface {

    // Built on first access from the context at that moment; the result is cached, including null.
    val actionUtil by lazy { context?.let { ActionUtil(it) } }
    // Null means plain browsing; non-null means an order is being edited.
    private var order: Order? = null
    // Assigned only in setupSearchBar, and only when the host context is an Activity.
    private lateinit var sugAdapter: CartViewSearchCallbackAdapter

    // The search adapter gets the same order so that search actions work on the replaced order
    // too.
    override fun setOrder(modifiedOrder: Order) {
        order = modifiedOrder
        sugAdapter.order = order
    }

    private lateinit var viewModel: CategoryViewModel
    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? = inflater.inflate(R.layout.category_fragment, container, false)

    // The observer is registered before getCategories is called, and it hides the progress bar
    // that is shown just before that request.
    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        viewModel = ViewModelProvider(this, CategoryViewModelFactory()).get(CategoryViewModel::class.java)
        // Same key and value that newInstance put in the arguments; null when no order was given.
        order = arguments?.getSerializable("order_key") as Order?
        showOrderModifyDialog(order != null)
        viewModel.categoryDataLiveData.observe(viewLifecycleOwner) { categoryData->
            progressBar.visibility = View.GONE
            showCategories(categoryData)
        }
        setupSearchBar()
        topBar.setBackgroundColor(viewModel.themeColor)
        setupFavoriteSection()
        setupSmartCartSection()
        progressBar.visibility = View.VISIBLE
        viewModel.getCategories()
    }


    // The click lambda reads the order field when it runs, not when it is built, so an order set
    // later through setOrder is passed to the product list.
    private fun showCategories(categoryData: CategoryData) {
        val adapter = object : GenericAdapter<Children>(categoryData.children) {
            override fun getLayoutId(position: Int, obj: Children): Int {
                return R.layout.category_list_item_view
            }

            override fun getViewHolder(view: View, viewType: Int): RecyclerView.ViewHolder {
                return CategoryListViewHolder(view) {
                    actionUtil?.loadProductList(it.id, it.name, order)
                }
            }
        }
        categoryRv.layoutManager = LinearLayoutManager(context, LinearLayoutManager.VERTICAL, false)
        categoryRv.adapter = adapter
    }

    private fun setupSearchBar() {
        val activity = context as Activity?
        if (activity != null) {
            // The !! throws if no place is selected.
            val placeId = PlaceUtil(activity).selectedPlace!!.uuid
            sugAdapter = CartViewSearchCallbackAdapter(activity, floatingSearchView, placeId, order)
            floatingSearchView.setOnQueryChangeListener(sugAdapter)
            floatingSearchView.setOnSearchListener(sugAdapter)
            floatingSearchView.setSearchHint(resources.getString(R.string.cart_view_search_hint))
            floatingSearchView.setOnFocusChangeListener(sugAdapter)
            // The scanner is started from the activity with request code 100, so
            // CategoryActivity.onActivityResult receives the scanned order.
            floatingSearchView.setOnMenuItemClickListener { item ->
                if(item.itemId == R.id.action_scanner) {
                    val intent = Intent(activity, BarcodeCaptureActivity::class.java)
                    order?.let {
                        intent.putExtra("order_key", it)
                    }
                    activity.startActivityForResult(intent, 100)
                }
            }
            floatingSearchView.setOnHomeActionClickListener {
                activity.onBackPressed()
            }
            floatingSearchView.setLeftActionMode(3)
        }
    }

    // The favourites row reuses the category item's icon and title views, with the favourite icon
    // and title filled in.
    private fun setupFavoriteSection() {
        favouritesRlt.apply {
            findViewById<ImageView>(R.id.categoryIconIv).setImageResource(R.drawable.favourite_on)
            findViewById<TextView>(R.id.categoryTitleTv).text = getText(R.string.favorites)
        }
        favouritesRlt.setOnClickListener {
            actionUtil?.loadFavourites(order)
        }
    }

    private fun setupSmartCartSection() {
        smartCartRlt.apply {
            findViewById<ImageView>(R.id.categoryIconIv).setImageResource(R.drawable.ic_smart_cart_themed)
            findViewById<TextView>(R.id.categoryTitleTv).text = getText(R.string.smart_cart)
        }
        smartCartRlt.setOnClickListener {
            // The open event is logged before the smart cart is loaded.
            SmartCartLogger.instance.logOpenEvent(SmartCartOrigin.ORDER_EDITING_CATEGORY_BROWSING)
            actionUtil?.loadSmartCart(order)
        }
    }

    companion object {
        /**
         * A null order is stored too, so reading the arguments back later yields null.
         */
        fun newInstance(order: Order?): CategoryFragment {
            val fragment  = CategoryFragment()
            val bundle = Bundle()
            bundle.putSerializable("order_key", order)
            fragment.arguments = bundle
            return fragment
        }
    }

    override val cxt: Context? get() {
        return context
    }

    // Passes false, where the apply button passes true for the same order.
    override fun cancelChanges() {
        launchOrderDetailActivity(order, false)
    }

    private fun showOrderModifyDialog(show: Boolean) {
        // The listeners below are set even when the banner is hidden.
        orderModifyDialog.visibility = show.toViewVisibility()
        orderId.text = order?.vendorId.toString()
        cancelChanges.setOnClickListener { showEditCancelConfirmation() }
        applyChanges.setOnClickListener { launchOrderDetailActivity(order, true) }
        orderIdLlt.setOnClickListener { launchOrderDetailActivity(order) }
    }

    // Returns the latest order, including one replaced through setOrder.
    override fun getOrder(): Order? {
        return order
    }
}
