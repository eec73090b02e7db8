/*
 * Shows a preview of one saved shopping list, fetched from the server by its guid, and lets the
 * user add its items to the cart, make it the active list or delete it. newInstance stores the
 * container id, guid and name as arguments. onCreateView reads the guid and attaches a view model
 * to this fragment. onViewCreated sets up the list, starts the fetch and wires the two popup
 * menus. A successful fetch stores previewCart and fills the views. The view model calls back
 * through onActivateSavedShoppingList, which swaps in the cart screen.
 */
package foodie.cart

import android.app.Activity
import android.content.Context
import android.os.Bundle
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.widget.PopupMenu
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.lordalio.Foodie.R

import foodie.apiresponses.cart.savedShoppingList
import foodie.shoppinglist.CartMasterFragment
import foodie.util.FoodieApiUtil
import foodie.util.PriceUtil
import foodie.util.Util

import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import io.reactivex.schedulers.Schedulers

class NewCartPreviewFragment : Fragment(), CartPreviewInterface.View {

    /**
     * Set in onCreateView; every later `root!!` assumes onCreateView has already run and the
     * fragment is still attached.
     */
    var root: Context? = null
    lateinit var viewModel: CartPreviewInterface.ViewModel

    var cartGuid: String? = null
    var previewCart: savedShoppingList? = null
    /**
     * Holds the preview request so onDestroyView can cancel it.
     */
    private var previewDisposable: Disposable? = null

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        root = context
        // Throws if the fragment was built without arguments, so it has to be created through
        // newInstance.
        val args = arguments!!
        viewModel = CartPreviewViewModel(activity!!)
        viewModel.attachView(this)

        cartGuid = args.getString(ARG_CART_GUID)
        return inflater.inflate(R.layout.new_preview_cart_view, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        requireView().findViewById<TextView>(R.id.loadertext).text = resources.getString(R.string.load_shopping_list)
        intializeRecyView(requireView().findViewById(R.id.previewCartProductsListView))
        // The fetch starts only after the view exists, because its callbacks look up views through
        // requireView.
        executeSeverQuery(this.cartGuid)

        requireView().findViewById<Button>(R.id.useCart).setOnClickListener(initPopupMenu)
        requireView().findViewById<LinearLayout>(R.id.actionsMenuContainer)
                .setOnClickListener(actionsMenuOnClickListener())
    }

    fun intializeRecyView(res: RecyclerView): RecyclerView {
        val manager = LinearLayoutManager(activity)
        manager.orientation = LinearLayoutManager.VERTICAL
        res.layoutManager = manager
        // Tells the RecyclerView that adapter changes do not change its own size, so it can skip
        // re-measuring.
        res.setHasFixedSize(true)
        return res
    }

    fun executeSeverQuery(cartGuid: String?) {
        val foodieApiUtil = FoodieApiUtil(activity!!)
        // Throws at once if the guid argument was absent. The request runs on the IO scheduler and
        // delivers its result on the main thread, where views can be touched.
        previewDisposable = foodieApiUtil.previewSavedCart(cartGuid!!)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread()).subscribe({ result ->
                run {
                    // Only a non-null result with status 200 counts as success. Any other status,
                    // or an error in the stream, puts the error text where the loading text was.
                    if (result != null && result.status == 200) {
                        requireView().findViewById<RelativeLayout>(R.id.progressloader).visibility = View.GONE
                        // Stored before the views are filled; the actions menu can delete the list
                        // only once this is non-null.
                        previewCart = result.message.savedShoppingList
                        generateViews(result.message.savedShoppingList)
                    } else {
                        showError(root!!.getString(R.string.error_perform_action))
                    }
                }
            }, { showError(root!!.getString(R.string.error_perform_action)) })
    }

    override fun onDestroyView() {
        // Disposing before the view is torn down stops a late response from calling requireView,
        // which would throw once the view is gone.
        previewDisposable?.dispose()
        super.onDestroyView()
    }

    fun generateViews(savedCart: savedShoppingList) {
        val adapter = SavedCartRowRecyclerAdapter(root!!, R.layout.saved_cart_row, savedCart.shoppingList.shoppingListItems)
        requireView().findViewById<RecyclerView>(R.id.previewCartProductsListView).adapter = adapter

        val pluralRescId : Int
        // Picks the singular string only for exactly one item: numItems 1 gives product_count,
        // while 0 or 3 give products_count.
        if (savedCart.shoppingList.numItems == 1) {
            pluralRescId = R.string.product_count
        } else {
            pluralRescId = R.string.products_count
        }

        requireView().findViewById<TextView>(R.id.cartName).text = savedCart.name
        requireView().findViewById<TextView>(R.id.totalPrice).text = PriceUtil.getDisplayableTotalPrice(savedCart.shoppingList)
        requireView().findViewById<TextView>(R.id.totalAmount).apply {
            // The item count is passed as the format argument of the chosen string.
            text = root!!.getString(pluralRescId, savedCart.shoppingList.numItems)
        }

        requireView().findViewById<TextView>(R.id.createdAt).text =
                Util.getDisplayableDateString(savedCart.createdAt)
    }

    /**
     * Hides the spinner and reuses the loader text view to show the message in the error colour.
     */
    override fun showError(errorString: String) {
        requireView().findViewById<RelativeLayout>(R.id.progressloader).visibility = View.GONE

        with(requireView().findViewById<TextView>(R.id.loadertext)) {
            text = errorString
            setTextColor(root!!.resources.getColor(R.color.errortext))
        }
    }

    /**
     * Built when the fragment is created and attached to the useCart button in onViewCreated. Menu
     * ids other than the two handled ones do nothing, and every click returns true, so it counts
     * as consumed.
     */
    private val initPopupMenu = View.OnClickListener {
        val popupMenu = PopupMenu(root!!, requireView().findViewById(R.id.useCart), Gravity.RIGHT)
        popupMenu.menuInflater.inflate(R.menu.cart_saved_list_menu, popupMenu.menu)
        popupMenu.setOnMenuItemClickListener(PopupMenu.OnMenuItemClickListener { item ->
            if (item.itemId == R.id.cartAddItems) {
                cartGuid?.let { viewModel.addItemsToCart(it) }

            } else if (item.itemId == R.id.cartReplaceItem) {
                cartGuid?.let { viewModel.activateSavedShoppingList(it) }
            }
            true
        })
        popupMenu.show()
    }

    fun actionsMenuOnClickListener(): View.OnClickListener {
        return View.OnClickListener {
            val popupMenu = PopupMenu(root!!, requireView().findViewById<LinearLayout>(R.id.actionsMenuContainer), Gravity.LEFT)
            popupMenu.menuInflater.inflate(R.menu.saved_cart_row_actions_menu, popupMenu.menu)
            popupMenu.setOnMenuItemClickListener(PopupMenu.OnMenuItemClickListener { item ->
                previewCart?.let { removeSavedCart(it.guid) }
                true
            })
            popupMenu.show()
        }
    }

    fun removeSavedCart(guid: String) {
        FoodieApiUtil(root!!).removeSavedCart(guid)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({ (status) ->
                    if (status == 200) {
                        Toast.makeText(root, R.string.cart_removed, Toast.LENGTH_LONG).show()
                        (root as Activity).onBackPressed()
                    } else {
                        Toast.makeText(root, R.string.error_perform_action, Toast.LENGTH_LONG).show()
                    }
                }, { Toast.makeText(root, R.string.error_perform_action, Toast.LENGTH_LONG).show() })
    }

    /**
     * Called by the view model after it activates the saved list.
     */
    override fun onActivateSavedShoppingList() {
        loadCartFragment()
    }

    override fun showLoadingIndicator() {
        requireView().findViewById<RelativeLayout>(R.id.progressloader).visibility = View.VISIBLE
    }

    override fun hideLoadingIndicator() {
        requireView().findViewById<RelativeLayout>(R.id.progressloader).visibility = View.GONE
    }

    private fun loadCartFragment() {
        // Reads the container id stored by newInstance; the cast fails if that argument is
        // missing.
        val mainLayoutId = arguments!!.get(ARG_ACTIVITY_MAIN_LAYOUT_ID) as Int
        val fragment = CartMasterFragment.newInstance(mainLayoutId)

        // A null name with POP_BACK_STACK_INCLUSIVE pops every back-stack entry, so pressing back
        // from the cart screen does not return here.
        fragmentManager?.popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE)

        // commit() is asynchronous, so the replacement happens on a later pass of the main thread,
        // not inside this call.
        fragmentManager?.beginTransaction()
            ?.replace(mainLayoutId, fragment)
            ?.commit()
    }

    companion object {
        private val ARG_CART_GUID = "cart_guid"
        private val ARG_CART_NAME = "cart_name"
        private val ARG_ACTIVITY_MAIN_LAYOUT_ID = "mainLayoutId"

        /**
         * Packs the container id, guid and name into the argument bundle that onCreateView and
         * loadCartFragment read back.
         */
        fun newInstance(activityMainLayoutId: Int, cartGuid: String, cartName: String): NewCartPreviewFragment {
            val args = Bundle()
            args.putInt(ARG_ACTIVITY_MAIN_LAYOUT_ID, activityMainLayoutId)
            args.putString(ARG_CART_GUID, cartGuid)
            args.putString(ARG_CART_NAME, cartName)
            val fragment = NewCartPreviewFragment()
            fragment.arguments = args
            return fragment
        }
    }
}
