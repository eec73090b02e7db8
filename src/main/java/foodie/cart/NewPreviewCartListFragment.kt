/*
 * Shows the user's saved shopping lists and hands list actions to a view model. onCreate builds a
 * CartPreviewViewModel and attaches this fragment as its view. onViewCreated sets up a vertical
 * RecyclerView and starts the getSavedCarts request on an IO thread, with results handled on the
 * main thread. A status-200 response hides the loader and binds a UserCartsRecyclerAdapter. Any
 * other outcome turns the loader text into an error message. The view model calls back for the
 * loading indicator, Toast errors and activating a list, which swaps CartMasterFragment into the
 * container id that newInstance stored in the arguments.
 */
package foodie.cart

import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.RelativeLayout
import android.widget.TextView
import android.widget.Toast

import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.lordalio.Foodie.R

import foodie.apiresponses.cart.ShoppingList
import foodie.shoppinglist.CartMasterFragment
import foodie.util.FoodieApiUtil

import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import io.reactivex.schedulers.Schedulers

/**
 *
 * For showing user carts
 */
class NewPreviewCartListFragment : Fragment(), CartPreviewInterface.View {

    /**
     * Created in onCreate with the host activity and passed to the list adapter, so rows can act
     * through the same view model.
     */
    lateinit var viewModel: CartPreviewInterface.ViewModel
    /**
     * Set to the activity in onCreateView and used as the adapter context and for resolving the
     * error text colour.
     */
    var root: Context? = null
    /**
     * Holds the saved-carts subscription so that onDestroyView can cancel it.
     */
    var disposable: Disposable? = null
    var mainView: View? = null
    /**
     * Starts empty and is replaced by the server's list on a successful response.
     */
    var cart_list: List<ShoppingList> = ArrayList()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // activity!! throws if the fragment is not attached, and attachView makes this fragment
        // the target of the view model's callbacks.
        viewModel = CartPreviewViewModel(activity!!)
        viewModel.attachView(this)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {

        root = activity
        return inflater.inflate(R.layout.new_user_carts_view, container, false)
    }


    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // The loader text shows a loading message until the query finishes, when it is either
        // hidden or replaced by an error.
        getView()!!.findViewById<TextView>(R.id.loadertext)!!.setText(R.string.loading_saved_shoppinglists)
        val res = getView()!!.findViewById<RecyclerView>(R.id.savedCartsListView)
        intializeRecyView(res)
        // The request starts each time the view is created, so a recreated view fetches the carts
        // again.
        executeServerQuery()

    }

    /**
     * Intialize the saved carts list
     */
    fun intializeRecyView(res: RecyclerView): RecyclerView {
        val viewManager = LinearLayoutManager(activity)
        viewManager.orientation = LinearLayoutManager.VERTICAL
        res.layoutManager = viewManager
        res.setHasFixedSize(true)
        return res
    }


    /**
     * Fetch data from server and configure the recycler view
     */
    fun executeServerQuery() {

        disposable = FoodieApiUtil(activity!!).getSavedCarts().subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({

                    // Only status 200 counts as success, and a null response or any other status
                    // shows the generic error.
                    if (it != null && it.status == 200) {
                        getView()!!.findViewById<RelativeLayout>(R.id.progressloader)!!.visibility = View.GONE
                        getView()!!.findViewById<TextView>(R.id.loadertext)!!.visibility = View.GONE
                        cart_list = it.message.userShoppingLists
                        // arguments!! and the Int cast require the fragment to have been made
                        // through newInstance.
                        val adapter = UserCartsRecyclerAdapter(root, cart_list, arguments!!.get(ARG_ACTIVITY_MAIN_LAYOUT_ID) as Int, viewModel)
                        getView()!!.findViewById<RecyclerView>(R.id.savedCartsListView)!!.adapter = adapter
                        // An empty list shows the no-saved-carts text, for example size 0 gives
                        // VISIBLE, and any other size hides it.
                        getView()!!.findViewById<TextView>(R.id.noSavedCartsText)!!.visibility = if (cart_list.size == 0) View.VISIBLE else View.GONE
                    } else {
                        showError(mainView, activity!!.getString(R.string.error_perform_action))
                    }
                }, {
                    // Stream errors, such as a failed network call, use the same error display as
                    // a non-200 status.
                    showError(mainView, activity!!.getString(R.string.error_perform_action))
                })

    }

    override fun onDestroyView() {
        // Disposing first stops callbacks that call getView()!! from running after the view is
        // gone.
        disposable?.dispose()
        super.onDestroyView()
    }

    /**
     * Show errors
     */
    protected fun showError(view: View?, text: String) {
        // Hides the spinner but leaves loadertext visible, so it becomes the error message in the
        // errortext colour.
        getView()!!.findViewById<RelativeLayout>(R.id.progressloader)!!.visibility = View.GONE
        getView()!!.findViewById<TextView>(R.id.loadertext)!!.text = text
        getView()!!.findViewById<TextView>(R.id.loadertext)!!.setTextColor(root!!.resources.getColor(R.color.errortext))
    }

    /**
     * Called through the view interface when a saved list is activated.
     */
    override fun onActivateSavedShoppingList() {
        loadCartFragment()
    }

    override fun showLoadingIndicator() {
        getView()!!.findViewById<RelativeLayout>(R.id.progressloader)!!.visibility = View.VISIBLE
    }

    override fun hideLoadingIndicator() {
        getView()!!.findViewById<RelativeLayout>(R.id.progressloader)!!.visibility = View.GONE

    }

    companion object {
        private const val ARG_ACTIVITY_MAIN_LAYOUT_ID = "mainLayoutId"

        /**
         * Intialize the fragment
         */
        fun newInstance(mainLayoutId: Int): NewPreviewCartListFragment {
            val fragment = NewPreviewCartListFragment()
            val args = Bundle()
            // Stored as Serializable and read back with get plus an Int cast.
            args.putSerializable(ARG_ACTIVITY_MAIN_LAYOUT_ID, mainLayoutId)
            fragment.arguments = args
            return fragment
        }
    }

    /**
     * Loads cart fragment
     */
    private fun loadCartFragment() {
        // The same id names the container whose content is replaced.
        val mainActivityId = arguments!!.get(ARG_ACTIVITY_MAIN_LAYOUT_ID) as Int
        val userCartsFrag = CartMasterFragment.newInstance(mainActivityId)
        // Pops the current back stack entry before replacing the container's content with the cart
        // screen.
        fragmentManager?.popBackStack()
        fragmentManager?.beginTransaction()?.replace(mainActivityId, userCartsFrag)?.commit()
    }

    /**
     * Show errors
     */
    override fun showError(errorString: String) {
        // Unlike the protected showError, this one reports through a long Toast and leaves the
        // loader text unchanged.
        getView()!!.findViewById<RelativeLayout>(R.id.progressloader)!!.visibility = View.GONE
        Toast.makeText(context, errorString, Toast.LENGTH_LONG).show()
    }
}
