/*
 * Shows the user's shopping cart as the view half of a CartViewModel pair. onViewCreated creates
 * the view model, attaches this fragment to it, builds the share and save dialogs, then requests
 * the list and starts a refresh. The view model calls back into the render methods, which switch
 * between the filled-cart and empty-cart layouts and wire their buttons. Shortcut buttons send
 * anonymous users to sign-in instead of their target. Sharing can fill its recipient field from
 * the system contact picker through onActivityResult and a chooser dialog built on the fly.
 */
package foodie.shoppinglist

import android.app.Activity
import android.app.Dialog
import android.app.ProgressDialog
import android.content.Intent
import android.os.Bundle
import android.provider.ContactsContract
import android.util.TypedValue
import android.view.LayoutInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.view.ViewGroup.LayoutParams.MATCH_PARENT
import android.view.ViewGroup.LayoutParams.WRAP_CONTENT
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.PopupMenu
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.widget.AppCompatButton
import androidx.fragment.app.Fragment
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout

import com.lordalio.Foodie.R

import foodie.apiresponses.cart.CartResponse
import foodie.apiresponses.cart.ShoppingItem
import foodie.apiresponses.entry.Entry
import foodie.apiresponses.order.Order
import foodie.apiresponses.user.UserResponse
import foodie.cart.CartDataUtil
import foodie.cart.CartInterface
import foodie.cart.CartSorter
import foodie.cart.CartViewModel
import foodie.cart.NewPreviewCartListFragment
import foodie.checkout.OrderActivity
import foodie.extensions.toViewVisibility
import foodie.orderhistory.OrderHistoryActivity
import foodie.products.ProductListActivity
import foodie.profile.ProfileDataUtil
import foodie.smartcart.SmartCartActivity
import foodie.smartcart.logger.SmartCartLogger
import foodie.smartcart.logger.SmartCartOrigin
import foodie.util.ActionUtil
import foodie.util.DateUtils
import foodie.util.FoodieApiUtil
import foodie.util.FoodieImageUtil
import foodie.util.PlaceUtil
import foodie.util.PriceUtil
import foodie.util.SharedPrefsUtil
import foodie.util.UserUtil

import kotlinx.android.synthetic.main.cart_order.*

open class CartFragment : Fragment(), CartInterface.View {

    // Assigned in onViewCreated; initialRefresh checks isInitialized before calling it, because
    // its posted block can run later than expected.
    protected lateinit var viewModel: CartInterface.ViewModel

    // Assigned in onViewCreated only when shared prefs hold a user response, and refreshed from
    // profileDataUtil in shareShoppingList, the only place it is read.
    private lateinit var user: UserResponse
    // Dialog that asks for a name when saving the cart; built once by initSaveCartDialog and
    // reused each time it is shown.
    private lateinit var shoppingListAction: Dialog
    // Share dialog with the recipient field, contacts button and send button; built by
    // initShareDialog.
    private lateinit var sharingOptions: Dialog

    // These lazy delegates resolve activity or context on first use, so touching them before
    // attach or after detach throws on the !!.
    val cartDataUtil: CartDataUtil by lazy { CartDataUtil(activity!!) }
    private val fetchingDialog: ProgressDialog by lazy { ProgressDialog(activity) }
    val apiUtil: FoodieApiUtil by lazy { FoodieApiUtil(context!!) }
    val actionUtil: ActionUtil by lazy { ActionUtil(context!!) }

    val sharedPref: SharedPrefsUtil by lazy { SharedPrefsUtil(activity!!) }
    val foodieApiUtil: FoodieApiUtil by lazy { FoodieApiUtil(activity!!) }

    val profileDataUtil: ProfileDataUtil by lazy { ProfileDataUtil(activity!!) }

    private val placeUtil: PlaceUtil by lazy { PlaceUtil(context!!) }
    private val userUtil: UserUtil by lazy { UserUtil(activity) }
    // Request code for the contact picker; onActivityResult does not compare against it, so any
    // non-cancelled result with data is treated as a contact pick.
    private val contactsRequestEmailOrNumber = 840

    companion object {
        private const val ARG_ACTIVITY_MAIN_LAYOUT_ID = "mainLayoutId"
        /**
         * The layout id stored here is read back by loadSavedShoppingLists to know which container
         * to replace, so a CartFragment made any other way has no such argument.
         */
        fun newInstance(mainLayoutId: Int): CartFragment {
            val myFragment = CartFragment()

            val args = Bundle()
            // Written with putSerializable and read back with get() and a cast to Int?.
            args.putSerializable(ARG_ACTIVITY_MAIN_LAYOUT_ID, mainLayoutId)
            myFragment.arguments = args

            return myFragment
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.cart_order, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // The check is against shared prefs but the value comes from profileDataUtil, so if the
        // latter is null the !! throws.
        if (sharedPref.userResponse != null) {
            user = profileDataUtil.userResponse!!
        }

        // The view model must exist and have this view attached before getShoppingList, because
        // results come back through the render callbacks.
        viewModel = CartViewModel(activity!!)
        viewModel.attachView(this)

        // Both dialogs are created here, before any render call, because renderShoppingList and
        // menuClick wire buttons that show them.
        initShareDialog()
        initSaveCartDialog()

        viewModel.getShoppingList()

        swipeRefreshLayout.setOnRefreshListener {
            viewModel.refresh()
        }

        // Runs after the refresh listener is set so the spinner it starts is stopped by
        // showShoppingList or showError.
        initialRefresh()
    }

    override fun onStart() {
        super.onStart()
        // Checked on every start, so the delivery banner reflects the latest order each time the
        // fragment becomes visible again.
        viewModel.checkOrderInfo()
    }

    override fun renderOrderInfo(order: Order?) {
        // The banner's visibility follows whether an order exists; with null it is hidden and
        // nothing else is touched.
        upcomingDeliveryBanner.visibility = (order != null).toViewVisibility()
        if (order == null) return

        textDelivery.text = "${resources.getString(R.string.order_delivery)} ${DateUtils.getDisplayableDate(order, requireContext())}"
        bannerLayout.setOnClickListener {
            // The listener captures this order, so a later render replaces it with the newer
            // order's id.
            actionUtil.loadOrderDetails(order.orderId.toString())
        }
    }

    override fun showError() {
        // Stops the pull-to-refresh spinner so it does not stay on after a failed action.
        swipeRefreshLayout.isRefreshing = false
        Toast.makeText(requireContext(), R.string.error_perform_action, Toast.LENGTH_LONG).show()
    }

    // Called at the end of both renderShoppingList and renderEmptyList. The same button ids exist
    // in cartShortcutLayout and emptyCartLayout, so every button is wired in both and whichever
    // layout is visible responds.
    fun updateView() {
        renderSignInHeader()
        signInHeader.setOnClickListener {
            viewModel.openSignInView()
        }

        cartShortcutLayout.findViewById<AppCompatButton>(R.id.btnSmartCart).setOnClickListener { openSmartCartWithLoginCheck() }
        emptyCartLayout.findViewById<AppCompatButton>(R.id.btnSmartCart).setOnClickListener { openSmartCartWithLoginCheck() }

        cartShortcutLayout.findViewById<AppCompatButton>(R.id.btnOrderHistory).setOnClickListener {
            // Order history, favorites and saved lists all use the same isAnonymous check;
            // anonymous users get the sign-in view instead.
            if (!userUtil.isAnonymous()) {
                openOrderHistory()
            } else
                viewModel.openSignInView()
        }
        emptyCartLayout.findViewById<AppCompatButton>(R.id.btnOrderHistory).setOnClickListener {
            if (!userUtil.isAnonymous()) {
                openOrderHistory()
            } else
                viewModel.openSignInView()
        }

        cartShortcutLayout.findViewById<AppCompatButton>(R.id.btnFavorites).setOnClickListener {
            if (!userUtil.isAnonymous()) {
                showFavorites()
            } else {
                viewModel.openSignInView()
            }
        }
        emptyCartLayout.findViewById<AppCompatButton>(R.id.btnFavorites).setOnClickListener {
            if (!userUtil.isAnonymous()) {
                showFavorites()
            } else {
                viewModel.openSignInView()
            }
        }

        cartShortcutLayout.findViewById<AppCompatButton>(R.id.btnSavedLists).setOnClickListener {
            if (!userUtil.isAnonymous()) {
                loadSavedShoppingLists()
            } else
                viewModel.openSignInView()
        }
        emptyCartLayout.findViewById<AppCompatButton>(R.id.btnSavedLists).setOnClickListener {
            if (!userUtil.isAnonymous()) {
                loadSavedShoppingLists()
            } else
                viewModel.openSignInView()
        }

        // Recolors the shortcut buttons after wiring them.
        setButtonsTheme()
    }

    override fun setButtonsTheme() {
        // Throws if no place is selected. Only the four cartShortcutLayout buttons are recolored
        // here, not those in emptyCartLayout.
        val color = placeUtil.getTextColor(placeUtil.selectedPlace!!)
        cartShortcutLayout.findViewById<AppCompatButton>(R.id.btnSmartCart).setTextColor(color)
        cartShortcutLayout.findViewById<AppCompatButton>(R.id.btnOrderHistory).setTextColor(color)
        cartShortcutLayout.findViewById<AppCompatButton>(R.id.btnFavorites).setTextColor(color)
        cartShortcutLayout.findViewById<AppCompatButton>(R.id.btnSavedLists).setTextColor(color)
    }

    // Send button handler: reads the recipient field, trims it, then passes it together with the
    // current user's profile email to the view model.
    private val shareShoppingList: View.OnClickListener = View.OnClickListener {
        val shareByEditText = sharingOptions.findViewById<EditText>(R.id.share_by_editText)

        val emailPhoneOrEmail: String = shareByEditText.text.toString()

        val trimmedEmailPhoneOrEmail = emailPhoneOrEmail.trim()

        // Replaces the stored user only when the profile has one; otherwise the value from
        // onViewCreated is used.
        profileDataUtil.userResponse?.let { user = it }

        viewModel.shareShoppingList(trimmedEmailPhoneOrEmail, user.message.profile.email)
    }

    // Save button handler. The loop trims from both ends every char whose code is at or below a
    // space. Example "  Weekly \n": start moves 0→2 onto 'W', then end moves 9→7 past '\n' and '
    // ', giving subSequence(2, 8) = "Weekly". Empty input leaves end at -1 and yields ""; an
    // all-blank "   " ends with start 3 and end 2, also "".
    private val saveCartOnClickListener: View.OnClickListener = View.OnClickListener {
        val shoppingListName: EditText = shoppingListAction.findViewById(R.id.nameEditTex)
        val value: CharSequence = shoppingListName.text.toString()
        var start = 0
        var end = value.length - 1
        var startFound = false
        while (start <= end) {
            // Until the first kept char is found the loop tests from the front; after that it
            // tests from the back and stops at the first kept char.
            val charStart = if (!startFound) start else end
            val charCode = value[charStart].toInt()
            val match = charCode <= ' '.toInt()
            if (!startFound) {
                if (!match)
                    startFound = true
                else
                    start += 1
            } else {
                if (!match)
                    break
                else
                    end -= 1
            }
        }

        // Even an empty name is passed on, and the dialog is dismissed either way.
        viewModel.saveShoppingList(value.subSequence(start, end + 1).toString())
        shoppingListAction.dismiss()
    }

    private fun initShareDialog() {
        sharingOptions = Dialog(requireContext())
        sharingOptions.setContentView(R.layout.new_sharing_options)
        // Widens the dialog window to full screen width.
        sharingOptions.window!!.setLayout(MATCH_PARENT, WRAP_CONTENT)

        sharingOptions.findViewById<ImageView>(R.id.contacts_button).setOnClickListener(accessUserContactInfo)
        sharingOptions.findViewById<Button>(R.id.send_button).setOnClickListener(shareShoppingList)
    }

    // Contacts button handler: stores a cart-drawer flag in prefs, asks for read permission, and
    // opens the contact picker right away without waiting for the permission answer.
    private val accessUserContactInfo = View.OnClickListener {
        SharedPrefsUtil(context!!).setCartDrawerStatus(true)

        userUtil.getReadAccessPermissionFromUser()

        val contactsReadAccessRequest = Intent(Intent.ACTION_PICK, ContactsContract.Contacts.CONTENT_URI)
        startActivityForResult(contactsReadAccessRequest, contactsRequestEmailOrNumber)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // Only a non-null result that was not cancelled reaches checkEmailOrNumberResult; super is
        // not called.
        if (data != null && resultCode != Activity.RESULT_CANCELED) {
            checkEmailOrNumberResult(resultCode, data!!)
        }
    }

    override fun dismissSharingOptionsDialog() {
        sharingOptions.dismiss()
    }

    private fun checkEmailOrNumberResult(resultCode: Int, data: Intent) {

        // Only RESULT_OK builds the chooser; any other non-cancelled code does nothing.
        if (resultCode == Activity.RESULT_OK) {
            val customResultMap: HashMap<String, String> = HashMap()

            // Map keys are not used below; only the lists of values are shown, and empty lists are
            // skipped.
            val emailsAndPhoneNumberMap: Map<String, List<String>> = userUtil.getEmailAndPhoneContactInfo(data)

            val emailOrNumberChoiceDialog = Dialog(requireContext())
            emailOrNumberChoiceDialog.setContentView(R.layout.contacts_info_layout)

            val scrollView: LinearLayout = emailOrNumberChoiceDialog.findViewById(R.id.container_layout)

            // Title row at the top of the chooser.
            val textform = TextView(activity)
            textform.text = resources.getString(R.string.select_an_email_or_phone_number)
            textform.setTextColor(resources.getColor(R.color.black))
            textform.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18.toFloat())
            textform.setPadding(0, 10, 0, 10)
            scrollView.addView(textform)

            // One clickable row per value; a tap copies it into the share field and closes the
            // chooser. With no values the dialog still opens, showing only the title.
            for ((key, list) in emailsAndPhoneNumberMap) {
                if (list.size == 0) {
                    continue
                }
                for (j in list.indices) {

                    val textView1 = TextView(activity)
                    textView1.text = list[j]
                    textView1.setTextSize(14.toFloat())
                    textView1.setTextColor(resources.getColor(R.color.foodie_blue))
                    textView1.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14.toFloat())
                    textView1.setPadding(0, 10, 0, 20)
                    textView1.setOnClickListener {
                        populateNewShareDialog(textView1.text.toString())
                        emailOrNumberChoiceDialog.dismiss()
                    }
                    scrollView.addView(textView1)

                }

            }
            emailOrNumberChoiceDialog.show()
        }
    }

    // Fills the recipient field of the already-built share dialog.
    private fun populateNewShareDialog(emailOrPhone: String) {
        sharingOptions.findViewById<EditText>(R.id.share_by_editText).setText(emailOrPhone)
        sharingOptions.findViewById<EditText>(R.id.share_by_editText).invalidate()
    }

    private fun loadSavedShoppingLists() {
        // The replacement goes on the back stack with tag "CartFragment", so Back returns to the
        // cart.
        val mainLayoutId = arguments!!.get(ARG_ACTIVITY_MAIN_LAYOUT_ID) as Int?
        val fragment = NewPreviewCartListFragment.newInstance(mainLayoutId!!)
        activity!!.supportFragmentManager
                .beginTransaction()
                .replace(mainLayoutId, fragment, "CartFragment")
                .addToBackStack(null)
                .commit()
    }

    private fun openSmartCartWithLoginCheck() {
        if (!userUtil.isAnonymous()) {
            openSmartCart()
        } else {
            // Passes an extra message so the sign-in view can explain why smart cart needs a
            // login.
            viewModel.openSignInView(requireActivity().getString(R.string.smart_cart_login_extra_info))
        }
    }

    private fun openSmartCart() {
        // The open event is logged before the activity starts, tagged with the shopping cart as
        // origin.
        SmartCartLogger.instance.logOpenEvent(SmartCartOrigin.SHOPPING_CART)
        startActivity(Intent(context, SmartCartActivity::class.java))
    }

    private fun openOrderHistory() {
        val intent = Intent(context, OrderHistoryActivity::class.java)
        startActivity(intent)
    }

    private fun showFavorites() {
        val intent = Intent(activity, ProductListActivity::class.java)
        // Opens the product list on the favorites category with fixed entry types and a title from
        // resources.
        intent.putExtra("category_id", "favorites")
        intent.putExtra("entry_type", "PT,KT")
        intent.putExtra("name", resources.getString(R.string.products_categories))
        startActivity(intent)
    }

    // Open so subclasses can change the header; shows it, with a tinted logo, only when no user is
    // logged in.
    protected open fun renderSignInHeader() {
        val isLoggedIn = UserUtil(context).isUserLoggedIn()
        if (isLoggedIn) {
            signInHeader!!.visibility = View.GONE
        } else {
            signInHeader!!.visibility = View.VISIBLE
            cartScreenLoginIv.setImageDrawable(FoodieImageUtil.getTextColorTintedImage(context!!, R.drawable.s_logo))
        }
    }

    // Throws on null data. allowReplaceAll stays true only if every item allows replacement; an
    // empty item list leaves it true.
    override fun renderShoppingList(data: CartResponse?) {
        renderCartHeader(data!!)
        showShoppingList(true)
        var allowReplaceAll = true
        for (item: ShoppingItem in data.message.shoppingList.shoppingListItems) {
            if (item.allowReplace) {
                continue
            } else {
                allowReplaceAll = false
                break
            }
        }
        renderTotalPriceView(data)
        // The listener is cleared before setting isChecked so this programmatic change does not
        // reach checkboxClickListener and push a check-all to the view model;
        // renderShoppingListItems sets it again.
        shoppingCheckBox.setOnCheckedChangeListener(null)
        shoppingCheckBox.isChecked = allowReplaceAll
        renderShoppingListItems(data, CartAdapter.Companion.TYPE.ORDER)
        checkoutShoppingList.setOnClickListener { invokeCheckout() }
        saveShoppingList.setOnClickListener { saveShoppingList() }
        // The overflow captures this data, so the remove-bought option reflects the list as of
        // this render.
        shoppingListOverflow.setOnClickListener { showShoppingListOverflow(shoppingListOverflow, data) }

        shoppingListOverflow.setImageDrawable(FoodieImageUtil.getTextColorTintedImage(context!!, R.drawable.ic_action_overflow))

        updateView()
    }

    override fun renderEmptyList() {
        showShoppingList(false)
        // Hardcoded Finnish text rather than a string resource.
        shoppingListShortcutsTitle.text = "Tai aloita näistä"
        updateView()
    }

    private fun renderCartHeader(data: CartResponse) {
        // Header shows the item count, the total amount in parentheses and the formatted total
        // price.
        cartNumOfItems.text = "${data.message.shoppingList.numItems} tuotetta"
        cartTotalAmount.text = " (${data.message.shoppingList.totalAmount})"
        cartTotalPrice.text = PriceUtil.getDisplayableTotalPrice(data.message.shoppingList)
        shoppingListHeaderCartIv.setImageDrawable(FoodieImageUtil.getTextColorTintedImage(context!!, R.drawable.ic_cart))
    }

    private fun renderTotalPriceView(data: CartResponse) {
        totalCostTv.text = PriceUtil.getDisplayableTotalPrice(data.message.shoppingList)
    }

    // Always stops the refresh spinner; true shows the list and its save/checkout bar, false shows
    // the empty layout and recolors its buttons.
    protected fun showShoppingList(value: Boolean) {
        swipeRefreshLayout.isRefreshing = false
        if (value) {
            emptyCartLayout.visibility = View.GONE
            shoppingListLayout.visibility = View.VISIBLE
            shoppingListSaveCheckoutView.visibility = View.VISIBLE
        } else {
            emptyCartLayout.visibility = View.VISIBLE
            shoppingListLayout.visibility = View.GONE
            shoppingListSaveCheckoutView.visibility = View.GONE
            setButtonsTheme()
        }
    }

    protected fun renderShoppingListItems(data: CartResponse, type: CartAdapter.Companion.TYPE) {
        // Adapter and layout manager are cleared so each render builds a fresh adapter from the
        // new data.
        shoppingListRview.adapter = null
        shoppingListRview.layoutManager = null

        // ORDER type keeps items sorted by order; any other type uses the context-aware sort.
        val adapter =
            if (type == CartAdapter.Companion.TYPE.ORDER) {
                CartAdapter(activity!!, CartSorter.sortCartByOrder(data.message.shoppingList.shoppingListItems), type)
            } else {
                CartAdapter(activity!!, CartSorter.sortCart(activity!!, data.message.shoppingList.shoppingListItems), type)
            }

        shoppingListRview.adapter = adapter
        shoppingListRview.layoutManager = androidx.recyclerview.widget.LinearLayoutManager(activity)
        renderAgeWarning(data)
        // Set after the adapter exists so the listener can refresh that same adapter.
        shoppingCheckBox.setOnCheckedChangeListener { _, isChecked -> checkboxClickListener(isChecked, adapter) }

        adapter.notifyDataSetChanged()
    }

    protected open fun renderAgeWarning(data: CartResponse) {
        if (data.message.shoppingList.containsAlcohol) {
            ageRestrictionLabel.visibility = View.VISIBLE
        } else {
            ageRestrictionLabel.visibility = View.GONE
        }
    }

    // Open for subclasses: updates all items through the view model, stores the tick in prefs,
    // then redraws the list.
    protected open fun checkboxClickListener(isChecked: Boolean, adapter: CartAdapter) {
        viewModel.checkAllCartItems(isChecked)
        SharedPrefsUtil(context!!).setAllowReplaceAllTick(isChecked)
        adapter.notifyDataSetChanged()
    }

    protected fun invokeCheckout() {
        // Anonymous users go to login instead of checkout.
        if (userUtil.isAnonymous()) {
            ActionUtil(context!!).startLogin()
        } else {
            val checkoutIntent = Intent(activity, OrderActivity::class.java)
            startActivity(checkoutIntent)
        }
    }

    protected fun saveShoppingList() {
        shoppingListAction.show()
    }

    private fun initSaveCartDialog() {
        shoppingListAction = Dialog(requireContext())
        shoppingListAction.setContentView(R.layout.shoppinglist_dialog_box)
        shoppingListAction.window!!.setLayout(MATCH_PARENT, WRAP_CONTENT)
        shoppingListAction.findViewById<Button>(R.id.actionButton).setOnClickListener(saveCartOnClickListener)
    }

    fun showShoppingListOverflow(v: View, data: CartResponse) {
        // A new popup is built on each tap, so menu visibility is recomputed every time.
        val pop = PopupMenu(context, v)
        pop.inflate(R.menu.shopping_list_overflow)
        setRemoveBoughtMenuOptionVisibility(pop, data)
        pop.setOnMenuItemClickListener { menuItem -> menuClick(menuItem) }
        pop.show()
    }

    private fun setRemoveBoughtMenuOptionVisibility(pop: PopupMenu, data: CartResponse?) {
        // A null anywhere in the chain counts as 0 bought items, so the option is shown only with
        // at least one bought item.
        val boughtItems = data?.message?.shoppingList?.shoppingListItems?.count { it.bought }

        pop.menu.findItem(R.id.shoppingMenuRemoveBoughtItems).isVisible = (boughtItems ?: 0) > 0
    }

    // Returns true for every item, including unknown ids, so the click is always consumed.
    private fun menuClick(item: MenuItem): Boolean {
        when (item.itemId) {
            R.id.sharebysms -> {
                // This uses isUserLoggedIn, not the isAnonymous check used by the shortcut
                // buttons.
                val isLoggedIn = UserUtil(context).isUserLoggedIn()
                if (isLoggedIn)
                    invokeShareDialog()
                else
                    Toast.makeText(activity, "Sinun täytyy rekisteröityä lähettääksesi ostoslistan", Toast.LENGTH_SHORT).show()
            }

            R.id.shoppingMenuRemove -> viewModel.clearShoppingList()
            R.id.shoppingMenuRemoveBoughtItems -> viewModel.clearBoughtShoppingListItems()
        }
        return true
    }

    private fun invokeShareDialog() {
        sharingOptions.show()
    }

    override fun onDestroy() {
        super.onDestroy()
        // Detached in onDestroy, not onDestroyView, so the view model keeps its reference while
        // the view is gone.
        viewModel.detachView()
    }

    private fun displayMessage(data: List<Entry>) {
        // Sizes above 1 use the plural text; 0 and 1 both use the other text.
        val message: String =
            if (data.size > 1) {
                "${data.size} tuotetta lisätty koriin"
            } else {
                "${data.size} tuotte lisätty koriin"
            }
        Toast.makeText(activity, message, Toast.LENGTH_SHORT).show()
    }

    override fun showLoadingIndicator() {
        fetchingDialog.setMessage(resources.getString(R.string.loading))
        // Not cancelable, so Back cannot dismiss it; only hideLoadingIndicator closes it.
        fetchingDialog.setCancelable(false)
        fetchingDialog.show()
    }

    override fun hideLoadingIndicator() {
        fetchingDialog.dismiss()
    }

    // Posted to the layout so it runs after the view is attached; the view is looked up again
    // inside because it may be gone by then.
    private fun initialRefresh() {
        // Make sure we're running on UI thread
        view?.findViewById<SwipeRefreshLayout>(R.id.swipeRefreshLayout)?.post {
            view?.findViewById<SwipeRefreshLayout>(R.id.swipeRefreshLayout)?.isRefreshing = true
            if (this::viewModel.isInitialized) {
                viewModel.initialRefresh()
            }
        }
    }
}
