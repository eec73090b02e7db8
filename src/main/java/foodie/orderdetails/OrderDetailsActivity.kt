/*
 * Shows one order and lets the user edit it, acting as the view that FoodieOrderDetailsViewModel
 * drives. onCreate reads the order id from the intent and starts a fetch. The view model then
 * calls back into the show methods, which fill the header, the product list and the stacked info
 * and message blocks. Slot, message and payment edits open dialogs that refetch the order when
 * they finish. Product edits go through the view model and notify single adapter rows, and the
 * apply or cancel bar guards pending edits. Child activities and new intents return an updated
 * Order under "order_key", and leaving returns the local order to the caller.
 */
package foodie.orderdetails

import android.app.Activity
import android.content.BroadcastReceiver
import android.content.Intent
import android.graphics.PorterDuff
import android.os.Bundle
import android.view.MenuItem
import android.view.MotionEvent
import android.view.View
import android.view.View.GONE
import android.view.View.VISIBLE
import android.widget.Button
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.RelativeLayout
import android.widget.TextView
import android.widget.Toast
import android.widget.Toast.LENGTH_SHORT

import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.AppCompatButton
import androidx.appcompat.widget.Toolbar
import androidx.core.content.ContextCompat
import androidx.drawerlayout.widget.DrawerLayout
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.flipboard.bottomsheet.BottomSheetLayout
import com.lordalio.Foodie.R
import com.google.android.material.appbar.AppBarLayout
import com.google.android.material.snackbar.Snackbar

import foodie.activityInterfaces.NetworkMonitorInterface
import foodie.apiresponses.cart.ShoppingItem
import foodie.apiresponses.foodieCheckout.PickupLocation
import foodie.apiresponses.order.Order
import foodie.apiresponses.store.PlaceTheme
import foodie.category.CategoryActivity
import foodie.checkout.FoodiePaymentOptions
import foodie.extensions.toViewVisibility
import foodie.generics.GenericAdapter
import foodie.navigation.NavigationInterface
import foodie.navigation.NavigationViewModel
import foodie.orderdetails.notavailable.NotAvailableProductsDialog
import foodie.orderediting.messages.EditMessagesDialogFragment
import foodie.orderediting.payment.EditPaymentMethodDialogFragment
import foodie.orderediting.slots.SlotEditDialogFragment
import foodie.orderhistory.OrderItemViewModel
import foodie.productdetails.ProductDetailActivity
import foodie.searchbar.SearchBarInterface
import foodie.shoppinglist.NoteDialog
import foodie.theme.ThemeInterface
import foodie.util.FoodieApiUtil
import foodie.util.PickupStoresUtil
import foodie.util.PlaceUtil
import foodie.util.PriceUtil.Companion.getDisplayablePrice

import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers

// Order Details Activity
class OrderDetailsActivity : AppCompatActivity(), OrderDetailsInterface.View,
    NetworkMonitorInterface, ThemeInterface, NavigationInterface.View, SearchBarInterface {

    /**
     * Created lazily on first access with this activity as both context and view. attachView in
     * onCreate binds this activity so the view model's callbacks land in the show and notify
     * methods below.
     */
    internal val orderDetailsViewModel by lazy { FoodieOrderDetailsViewModel(FoodieApiUtil(this), this) }
    /**
     * Built when the activity object is constructed, not lazily; onCreate attaches the view and
     * starts its observers, and onDestroy clears them.
     */
    override val navigationViewModel= NavigationViewModel(this)
    override var drawerLayout: DrawerLayout? = null
    val placeUtil by lazy { PlaceUtil(this) }
    /**
     * Assigned in showOrderInfo. The slot, message, payment and repayment dialogs all read it, so
     * they must not open before showOrderInfo has run for the current order, or reading it throws
     * UninitializedPropertyAccessException.
     */
    lateinit var placeTheme: PlaceTheme

    /**
     * onStop unregisters this receiver, pairing with initNetworkMonitor in onStart.
     */
    override var broadcastReceiver: BroadcastReceiver? = null
    override var connectionSnackbar: Snackbar? = null


    /**
     * Set only when an editable order's picker message block is built, so that showOrderModified
     * can hide the button while edits are pending; null otherwise, which the safe calls there
     * allow.
     */
    private var pickerNoteButton: View? = null
    /**
     * Driver counterpart of pickerNoteButton, set in showMessageToDriver under the same editable
     * condition.
     */
    private var driverNoteButton: View? = null

    companion object {
        /**
         * Intent extra key for the id of the order to show, read in onCreate.
         */
        const val ORDER_ID = "orderId"
    }

    /**
     * checkTheme runs before super.onCreate and setContentView, the point before which a theme has
     * to be applied to affect inflated views.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        checkTheme()
        super.onCreate(savedInstanceState)
        // init bottom sheet
        setContentView(R.layout.blank_bottom_sheet)
        val sheetContainer = findViewById<BottomSheetLayout>(R.id.bottomSheet)
        // The order details layout goes inside the bottom sheet container. setupSearch below
        // dereferences drawerLayout with !!, so it must be non-null by that line.
        initNavigation(sheetContainer, R.layout.foodie_order_details_layout)
        navigationViewModel.attachView(this)
        navigationViewModel.initiateObservers()
        // init search bar
        setupSearch(this, findViewById(R.id.toolbar), findViewById(R.id.floatingSearchView), drawerLayout!!)

        orderDetailsViewModel.attachView(this)

        // Without an order id there is nothing to load, so the activity leaves through the
        // framework's back handling. That skips this class's onBackPressed, so there is no discard
        // prompt, no store revert and no result.
        val orderId = intent.getStringExtra(ORDER_ID)
        if (orderId == null) {
            super.onBackPressed()
        } else {
            fetchOrderDetails(orderId)
        }
        // Feedback handling is left entirely to the view model.
        findViewById<AppCompatButton>(R.id.feedbackButton).setOnClickListener {
            orderDetailsViewModel.handleFeedbackButtonClick()
        }

        // The toolbar and app bar are hidden right after setupSearch has been given the toolbar.
        findViewById<Toolbar>(R.id.toolbar).visibility = GONE
        findViewById<AppBarLayout>(R.id.appBar).visibility = GONE

        // The availability notice can be dismissed through the icon at its right. On ACTION_DOWN,
        // a touch counts when rawX is at least the view's right edge minus the width of
        // compoundDrawables[2], the right-hand drawable. For example, with right = 1000 and a
        // 60-wide icon, rawX 940 or more dismisses it. The touch is then consumed by returning
        // true, and every other touch returns false.
        if (orderDetailsViewModel.showOrderEditingAvailabilityView()) {
            findViewById<TextView>(R.id.orderEditingAvailabilityTv).visibility = VISIBLE
            findViewById<TextView>(R.id.orderEditingAvailabilityTv).setOnTouchListener({ _, motionEvent ->
                if (motionEvent.action == MotionEvent.ACTION_DOWN) {
                    if (motionEvent.rawX >= findViewById<TextView>(R.id.orderEditingAvailabilityTv).right -
                            findViewById<TextView>(R.id.orderEditingAvailabilityTv).compoundDrawables[2].bounds.width()) {
                        // The dismissal is recorded in the view model, not only applied to the
                        // view.
                        orderDetailsViewModel.setOrderEditingInfoViewVisibility(false)
                        findViewById<TextView>(R.id.orderEditingAvailabilityTv).visibility = GONE

                        return@setOnTouchListener true
                    }
                }
                false
            })
        } else {
            findViewById<TextView>(R.id.orderEditingAvailabilityTv).visibility = GONE
        }
    }

    /**
     * The status bar and app bar take the store's main colour, while the cancel button and loader
     * are tinted with the selected place's text colour. selectedPlace must be non-null here.
     * MULTIPLY blends the colour into the button background, and SRC_IN repaints the spinner in
     * that colour while keeping its alpha.
     */
    override fun changeTheme(placeTheme: PlaceTheme, order: Order) {
        checkTheme()
        val textColor = placeUtil.getTextColor(placeUtil.selectedPlace!!)
        window.statusBarColor = placeTheme.mainColor
        findViewById<AppBarLayout>(R.id.appBar).setBackgroundColor(placeTheme.mainColor)
        findViewById<ImageView>(R.id.serviceLogo).setImageDrawable(OrderItemViewModel.getServiceLogo(this, order))
        findViewById<ImageView>(R.id.imagePaymentType).setImageDrawable(orderDetailsViewModel.getPaymentLogo(order))
        findViewById<AppCompatButton>(R.id.cancelButton).background.setColorFilter(textColor, PorterDuff.Mode.MULTIPLY)
        findViewById<ProgressBar>(R.id.progressloaderbar).indeterminateDrawable.setColorFilter(
            textColor, PorterDuff.Mode.SRC_IN)
    }

    /**
     * Pairs with the attach and observer setup in onCreate.
     */
    override fun onDestroy() {
        super.onDestroy()
        navigationViewModel.clearObservers()
        orderDetailsViewModel.detachView()
    }

    override fun showLoader(isLoading: Boolean) {
        if (isLoading) {
            findViewById<View>(R.id.orderDetailsLoader).visibility = VISIBLE
        } else {
            findViewById<View>(R.id.orderDetailsLoader).visibility = GONE
        }
    }

    /**
     * Empties the same two containers that fetchOrderDetails clears. The info and message blocks
     * are appended, so they have to be removed before they are drawn again.
     */
    override fun clearViews() {
        findViewById<LinearLayout>(R.id.infoBlocksLayout).removeAllViews()
        findViewById<LinearLayout>(R.id.messagesLayout).removeAllViews()
    }

    /**
     * While edits are pending, the apply or cancel bar is shown and the payment, note and slot
     * edit buttons are hidden, so the only choices are to apply or to discard. Passing false
     * reverses every one of these. Apply goes straight to saveChanges, while cancel asks for
     * confirmation first.
     */
    override fun showOrderModified(show: Boolean) {
        findViewById<View>(R.id.orderModifyDialog).visibility = show.toViewVisibility()
        findViewById<Button>(R.id.changePaymentTypeBtn).visibility = (!show).toViewVisibility()
        driverNoteButton?.visibility = (!show).toViewVisibility()
        pickerNoteButton?.visibility = (!show).toViewVisibility()
        findViewById<Button>(R.id.changeSlotBtn).visibility = (!show).toViewVisibility()
        findViewById<AppCompatButton>(R.id.cancelChanges).setOnClickListener { showEditCancelConfirmation() }
        findViewById<AppCompatButton>(R.id.applyChanges).setOnClickListener { orderDetailsViewModel.saveChanges() }
    }

    /**
     * Because the dialog is not cancelable, back presses and outside taps do not close it; only
     * OK, which discards the edits through cancelChanges, or Back closes it. The button colours
     * are set after show() because AlertDialog creates its buttons only when shown, and getButton
     * returns null before that.
     */
    private fun showEditCancelConfirmation() {
        val builder = AlertDialog.Builder(this)
        builder.setMessage(R.string.order_edit_discard_changes)
            .setCancelable(false)
            .setPositiveButton(R.string.ok) { dialog, _ ->
                dialog.cancel()
                orderDetailsViewModel.cancelChanges()
            }
            .setNegativeButton(R.string.back) { dialog, _ ->
                dialog.cancel()
            }
        val alert = builder.create()
        alert.show()
        alert.getButton(AlertDialog.BUTTON_POSITIVE)
            .setTextColor(ContextCompat.getColor(this, R.color.design_default_color_primary))
        alert.getButton(AlertDialog.BUTTON_NEGATIVE)
            .setTextColor(ContextCompat.getColor(this, R.color.design_default_color_primary))
    }

    /**
     * Same dialog pattern as the discard prompt. OK hands the order to cancelUserOrder, and the
     * result comes back through updateView.
     */
    override fun showCancelOrderConfirmation(order: Order) {
        val builder = AlertDialog.Builder(this)
        builder.setMessage(R.string.order_history_cancel_confirm_text)
            .setCancelable(false)
            .setPositiveButton(R.string.ok) { dialog, _ ->
                dialog.cancel()
                orderDetailsViewModel.cancelUserOrder(order) }
            .setNegativeButton(R.string.back) { dialog, _ ->
                dialog.cancel()
            }
        val alert = builder.create()
        alert.show()
        alert.getButton(AlertDialog.BUTTON_POSITIVE)
            .setTextColor(ContextCompat.getColor(this, R.color.design_default_color_primary))
        alert.getButton(AlertDialog.BUTTON_NEGATIVE)
            .setTextColor(ContextCompat.getColor(this, R.color.design_default_color_primary))
    }

    override fun showOrderInfo(order: Order) {
        // The theme is resolved first because the slot dialog opened from this method passes
        // placeTheme along.
        placeTheme = placeUtil.getStoreTheme(order.store)
        findViewById<RelativeLayout>(R.id.orderHeaderLayout).visibility = GONE

        // Set the title
        if (order.failed) {
            // A failed order gets the cancelled title. Both titles are followed by a space and the
            // vendor id, for example title, space, 12345.
            findViewById<TextView>(R.id.orderDetailsTitle).text = resources.getString(R.string.order_title_cancelled) + " " + order.vendorId
        } else {
            findViewById<TextView>(R.id.orderDetailsTitle).text = resources.getString(R.string.order_title) + " " + order.vendorId
        }
        findViewById<TextView>(R.id.servicePrice).text = getDisplayablePrice(order.totalPrice)
        val serviceTitle = findViewById<TextView>(R.id.serviceTitle)
        serviceTitle.text = OrderItemViewModel.getServiceTitle(this, order)
        findViewById<ImageView>(R.id.serviceLogo).setImageDrawable(OrderItemViewModel.getServiceLogo(this, order))
        // getQuantityString chooses the plural form by numItems and also formats numItems into it,
        // so 1 takes the singular form and 3 the plural one.
        findViewById<TextView>(R.id.productCount).text = resources.getQuantityString(R.plurals.product, order.numItems, order.numItems)
        findViewById<TextView>(R.id.dateText).text = OrderItemViewModel.getDateString(this, order)
        findViewById<TextView>(R.id.orderStatus).text = OrderItemViewModel.getOrderStatusString(this, order)
        findViewById<TextView>(R.id.orderId).text = order.vendorId.toString()
        // Besides setting the location title, this call hides the loader.
        getServiceStoreTitle(order)

        // The slot button appears only for editable orders. When the dialog completes, the order
        // is fetched again so the new slot shows.
        if (order.editable) {
            findViewById<Button>(R.id.changeSlotBtn).visibility = VISIBLE
            findViewById<Button>(R.id.changeSlotBtn).setOnClickListener {
                SlotEditDialogFragment.newInstance(order, placeTheme, { fetchOrderDetails(order.orderId.toString()) })
                    .show(supportFragmentManager, "EditMessagesDialogFragment")
            }
        } else {
            findViewById<Button>(R.id.changeSlotBtn).visibility = GONE
        }
    }

    /**
     * The add products link and the row controls depend on order.editable. A new adapter is built
     * over order.entries on each call, and every row uses the same layout.
     */
    override fun showProductsInfo(order: Order) {

        if (order.editable) {
            findViewById<TextView>(R.id.addProductsTv).visibility = VISIBLE
            findViewById<TextView>(R.id.addProductsTv).setOnClickListener { handleAddProductAction() }
        } else { findViewById<TextView>(R.id.addProductsTv).visibility = GONE }

        val layoutList = order.entries
        val adapter = object : GenericAdapter<Any>(layoutList) {
            // Each row holder gets the editable flag and four callbacks: replaceability toggle,
            // amount increment or decrement, opening product details, and editing the row's note.
            override fun getViewHolder(v: View, viewType: Int): RecyclerView.ViewHolder =
                OrderDetailsProductItemHolder(this@OrderDetailsActivity,
                    v,
                    order.editable,
                    onReplaceableClick = { shoppingItem, replaceAble ->
                        replaceabilityClickListener(
                            shoppingItem,
                            replaceAble)
                    },
                    { item, isIncrement ->
                        orderDetailsViewModel.updateProductAmount(
                                    order,
                                    item,
                                    isIncrement)
                    },
                    { item ->
                        launchProductDetailActivity(item)
                    },
                    { item ->
                        showEditNoteDialog(order, item)
                    }
                )
            override fun getLayoutId(position: Int, obj: Any): Int =
                R.layout.order_edit_product_row
        }

        findViewById<RecyclerView>(R.id.entryListRecyclerView).apply {
            layoutManager = LinearLayoutManager(
                this@OrderDetailsActivity,
                LinearLayoutManager.VERTICAL,
                false)
            // Rows can be removed or change size, so the list's size is not treated as fixed.
            setHasFixedSize(false)
            this.adapter = adapter
        }


    }

    /**
     * The note dialog gets a save callback and a remove callback, forwarded to changeNote and
     * removeNote for the same order and item.
     */
    internal fun showEditNoteDialog(order: Order, item: ShoppingItem) {
        NoteDialog().show(this, item, { note ->
            orderDetailsViewModel.changeNote(order, item, note)
        }, {
            orderDetailsViewModel.removeNote(order, item)
        })
    }

    /**
     * The entry always travels to product details. The local order is added under "order_key" only
     * when one exists and is editable. Request code 100 routes the returned order to
     * onActivityResult.
     */
    internal fun launchProductDetailActivity(item: ShoppingItem) {
        val entry = item.entry
        val productDetailIntent = Intent(this, ProductDetailActivity::class.java)
        productDetailIntent.putExtra("entry", entry)
        orderDetailsViewModel.localOrder?.let { order ->
            if (order.editable) {
                productDetailIntent.putExtra("order_key", orderDetailsViewModel.localOrder)
            }
        }
        startActivityForResult(productDetailIntent, 100)
    }

    /**
     * The local order is changed first, then only the affected row is redrawn. localOrder must be
     * non-null, and the row index is found by equality among its entries.
     */
    internal fun replaceabilityClickListener(shoppingItem: ShoppingItem, replaceAble: Boolean) {
        orderDetailsViewModel.modifyProductReplaceabilityLocal(shoppingItem, replaceAble)
        val adapter = findViewById<RecyclerView>(R.id.entryListRecyclerView).adapter
        adapter?.let {
            val localOrder = orderDetailsViewModel.localOrder
            it.notifyItemChanged(localOrder!!.entries.indexOf(shoppingItem))
        }
    }

    /**
     * Each info method inflates a new sub block and appends it to infoBlocksLayout, so calling one
     * twice without clearViews or fetchOrderDetails in between shows the block twice.
     */
    override fun showServiceStoreInfo(order: Order) {
        val subBlockLayout = layoutInflater.inflate(R.layout.foodie_order_details_sub_block, null)
        subBlockLayout.findViewById<TextView>(R.id.textSubHeader).text = resources.getString(R.string.store_information)
        subBlockLayout.findViewById<TextView>(R.id.textInfoFirst).text = order.store.name
        subBlockLayout.findViewById<TextView>(R.id.textInfoSecond).text = order.store.streetAddress
        // Postcode and post area share the third line, separated by a space.
        subBlockLayout.findViewById<TextView>(R.id.textInfoThird).text = order.store.postCode + " " + order.store.postArea
        findViewById<LinearLayout>(R.id.infoBlocksLayout).addView(subBlockLayout)
    }

    override fun showUserInfo(order: Order) {
        val subBlockLayout = layoutInflater.inflate(R.layout.foodie_order_details_sub_block, null)
        subBlockLayout.findViewById<TextView>(R.id.textSubHeader).text = resources.getString(R.string.customer_information)
        subBlockLayout.findViewById<TextView>(R.id.textInfoFirst).text = order.name
        subBlockLayout.findViewById<TextView>(R.id.textInfoSecond).text = order.email
        subBlockLayout.findViewById<TextView>(R.id.textInfoThird).text = order.phone
        findViewById<LinearLayout>(R.id.infoBlocksLayout).addView(subBlockLayout)
    }

    override fun showDeliveryAddressInfo(order: Order) {
        val subBlockLayout = layoutInflater.inflate(R.layout.foodie_order_details_sub_block, null)
        subBlockLayout.findViewById<TextView>(R.id.textSubHeader).text = resources.getString(R.string.delivery_address_title)
        subBlockLayout.findViewById<TextView>(R.id.textInfoFirst).text = order.streetAddress
        subBlockLayout.findViewById<TextView>(R.id.textInfoSecond).text = order.zip + " " + order.city
        // The address needs only two lines, so the third is hidden.
        subBlockLayout.findViewById<TextView>(R.id.textInfoThird).visibility = GONE
        findViewById<LinearLayout>(R.id.infoBlocksLayout).addView(subBlockLayout)
    }

    /**
     * A null or empty picker message shows the hint in place of text. The block is appended to
     * messagesLayout rather than to the info blocks.
     */
    override fun showMessageToPicker(order: Order) {
        val subBlockLayout = layoutInflater.inflate(R.layout.foodie_order_details_sub_block, null)
        subBlockLayout.findViewById<TextView>(R.id.textSubHeader).text = resources.getString(R.string.note_to_picker)
        if (order.collectorMessage.isNullOrEmpty()) {
            subBlockLayout.findViewById<TextView>(R.id.textInfoFirst).hint = getString(R.string.note_to_picker_hint)
        } else {
            subBlockLayout.findViewById<TextView>(R.id.textInfoFirst).text = order.collectorMessage
        }
        subBlockLayout.findViewById<TextView>(R.id.textInfoSecond).visibility = GONE
        subBlockLayout.findViewById<TextView>(R.id.textInfoThird).visibility = GONE
        findViewById<LinearLayout>(R.id.messagesLayout).addView(subBlockLayout)
        // Editable orders keep a reference to the edit button for showOrderModified and open the
        // message dialog in picker mode (true).
        if (order.editable) {
            pickerNoteButton = subBlockLayout.findViewById<Button>(R.id.changeInfoBtn)
            subBlockLayout.findViewById<Button>(R.id.changeInfoBtn).visibility = VISIBLE
            subBlockLayout.findViewById<Button>(R.id.changeInfoBtn).setOnClickListener {
                showEditMessageDialog(order, true)
            }
        }
    }

    /**
     * Called with true for the picker message and false for the driver message. The dialog is not
     * cancelable, so it closes only through its own controls, and when it completes it refetches
     * the order.
     */
    private fun showEditMessageDialog(order: Order, isCollector: Boolean) {
        val dialogFragment = EditMessagesDialogFragment
            .newInstance(order, isCollector, placeTheme, { fetchOrderDetails(order.orderId.toString()) })
        dialogFragment.isCancelable = false
        dialogFragment.show(supportFragmentManager, "EditMessagesDialogFragment")
    }

    /**
     * The adapter is null until showProductsInfo has run, and then the notification is skipped.
     */
    override fun notifyAdapterItemRemoved(position: Int) {
        val adapter = findViewById<RecyclerView>(R.id.entryListRecyclerView).adapter
        adapter?.let { it.notifyItemRemoved(position) }
    }

    override fun notifyAdapterItemChanged(position: Int) {
        val adapter = findViewById<RecyclerView>(R.id.entryListRecyclerView).adapter
        adapter?.let { it.notifyItemChanged(position) }
    }

    /**
     * Same structure as showMessageToPicker, using the driver message, the driver hint and false
     * for the dialog mode.
     */
    override fun showMessageToDriver(order: Order) {
        val subBlockLayout = layoutInflater.inflate(R.layout.foodie_order_details_sub_block, null)
        subBlockLayout.findViewById<TextView>(R.id.textSubHeader).text = resources.getString(R.string.note_to_driver)
        if (order.driverMessage.isNullOrEmpty()) {
            subBlockLayout.findViewById<TextView>(R.id.textInfoFirst).hint = getString(R.string.note_to_driver_hint)
        } else {
            subBlockLayout.findViewById<TextView>(R.id.textInfoFirst).text = order.driverMessage
        }
        subBlockLayout.findViewById<TextView>(R.id.textInfoSecond).visibility = GONE
        subBlockLayout.findViewById<TextView>(R.id.textInfoThird).visibility = GONE
        findViewById<LinearLayout>(R.id.messagesLayout).addView(subBlockLayout)
        if (order.editable) {
            driverNoteButton = subBlockLayout.findViewById<Button>(R.id.changeInfoBtn)
            subBlockLayout.findViewById<Button>(R.id.changeInfoBtn).visibility = VISIBLE
            subBlockLayout.findViewById<Button>(R.id.changeInfoBtn).setOnClickListener {
                showEditMessageDialog(order, false)
            }
        }
    }

    /**
     * Comes from a PickupLocation the view model supplies rather than from the order. Its postcode
     * and city share the third line.
     */
    override fun showPickUpStoreInfo(loc: PickupLocation) {
        val subBlockLayout = layoutInflater.inflate(R.layout.foodie_order_details_sub_block, null)
        subBlockLayout.findViewById<TextView>(R.id.textSubHeader).text = resources.getString(R.string.pickup_location_title)
        subBlockLayout.findViewById<TextView>(R.id.textInfoFirst).text = loc.name
        subBlockLayout.findViewById<TextView>(R.id.textInfoSecond).text = loc.street
        subBlockLayout.findViewById<TextView>(R.id.textInfoThird).text = loc.zip + " " + loc.city
        findViewById<LinearLayout>(R.id.infoBlocksLayout).addView(subBlockLayout)
    }

    /**
     * Only the loyalty customer id is shown; the other two lines are hidden.
     */
    override fun showBonusCardInfo(order: Order) {
        val subBlockLayout = layoutInflater.inflate(R.layout.foodie_order_details_sub_block, null)
        subBlockLayout.findViewById<TextView>(R.id.textSubHeader).text = resources.getString(R.string.bonus_card_title)
        subBlockLayout.findViewById<TextView>(R.id.textInfoFirst).text = order.loyaltyCustomerId
        subBlockLayout.findViewById<TextView>(R.id.textInfoSecond).visibility = GONE
        subBlockLayout.findViewById<TextView>(R.id.textInfoThird).visibility = GONE
        findViewById<LinearLayout>(R.id.infoBlocksLayout).addView(subBlockLayout)
    }

    override fun showPaymentInfo(order: Order) {
        findViewById<ImageView>(R.id.imagePaymentType).setImageDrawable(orderDetailsViewModel.getPaymentLogo(order))
        findViewById<TextView>(R.id.textPaymentMethod).text = orderDetailsViewModel.getPaymentTypeTitle(order)
        // The extra payment line is shown only for the online method. Text is set only when both
        // the method name and the card number are present, giving name, space, card number. If
        // either is missing, the view is visible but its text is left as it was.
        if (order.paymentMethod == FoodiePaymentOptions.ONLINE.id) {
            findViewById<TextView>(R.id.textPaymentInfo).visibility = VISIBLE
            if (order.payment.method?.let { it.name } != null && order.payment.info?.let { it.cardNumber } != null) {
                findViewById<TextView>(R.id.textPaymentInfo).text =
                    order.payment.method!!.name + " " + order.payment.info!!.cardNumber
            }
        } else {
            findViewById<TextView>(R.id.textPaymentInfo).visibility = GONE
        }
        // Payment can be changed only on editable orders that have not failed. Here the dialog
        // gets a null checkout URL, unlike showRepaymentDialog.
        if (order.editable && !order.failed) {
            findViewById<Button>(R.id.changePaymentTypeBtn).visibility = VISIBLE
            findViewById<Button>(R.id.changePaymentTypeBtn).setOnClickListener {
                val dialogFragment = EditPaymentMethodDialogFragment
                    .newInstance(order,null,placeTheme, { fetchOrderDetails(order.orderId.toString()) })
                dialogFragment.isCancelable = false
                dialogFragment.show(supportFragmentManager, "EditPaymentMethodDialogFragment")
            }
        } else {
            findViewById<Button>(R.id.changePaymentTypeBtn).visibility = GONE
        }
    }

    /**
     * Entry point for every refresh, from onCreate and from each edit dialog's completion
     * callback. The appended info and message blocks are cleared first so the view model's show
     * calls do not stack duplicates.
     */
    internal fun fetchOrderDetails(orderId: String) {
        findViewById<LinearLayout>(R.id.infoBlocksLayout).removeAllViews()
        findViewById<LinearLayout>(R.id.messagesLayout).removeAllViews()
        orderDetailsViewModel.fetchOrderDetails(orderId)
    }

    /**
     * The checkout URL is passed to the payment dialog. When it finishes, the pending edit bar is
     * dropped and the order is fetched again.
     */
    override fun showRepaymentDialog(order: Order, checkoutUrl: String) {
        val dialogFragment = EditPaymentMethodDialogFragment
            .newInstance(order, checkoutUrl, placeTheme, {
                showOrderModified(false)
                fetchOrderDetails(order.orderId.toString()) })
        dialogFragment.isCancelable = false
        dialogFragment.show(supportFragmentManager, "EditPaymentMethodDialogFragment")
    }

    /**
     * The order price is always set. The additional fee and total rows show only when the method
     * is not invoice and extraFee is exactly nonzero. For example, an online order with a fee of
     * 2.5 shows the fee, its description, its title and the total, while an invoice order or a fee
     * of 0.0 hides all three parts.
     */
    override fun showPriceInfo(order: Order, extraFee: Double) {
        findViewById<TextView>(R.id.textOrderPrice).text = orderDetailsViewModel.getOrderPrice(order, extraFee)

        // No total price for invoice orders or for orders without additional price
        if (order.paymentMethod != FoodiePaymentOptions.INVOICE.id && extraFee != 0.0) {
            findViewById<TextView>(R.id.textAdditionalPrice).text = getDisplayablePrice(extraFee)
            findViewById<TextView>(R.id.textAdditionalCostDesc).text = orderDetailsViewModel.getExtraFeeDesc(order.paymentMethod, extraFee)
            findViewById<TextView>(R.id.textAdditionalCostTitle).text = orderDetailsViewModel.getExtraFeeTitle(order.paymentMethod)
            findViewById<TextView>(R.id.textTotalPrice).text = orderDetailsViewModel.getTotalPrice(order)
        } else {
            findViewById<RelativeLayout>(R.id.layoutAdditionalPrice).visibility = GONE
            findViewById<RelativeLayout>(R.id.layoutTotalPrice).visibility = GONE
            findViewById<TextView>(R.id.textAdditionalCostDesc).visibility = GONE
        }
    }

    /**
     * Looked up again on each access, not cached.
     */
    override val cartIconBadge: TextView get() {
        return findViewById(R.id.cartBadge)
    }

    private fun getServiceStoreTitle(order: Order) {
        // A pickupLocationId of 0 is treated as no pickup location, and then the store's place
        // name is used as the title.
        val hasPickupLocation = order.deliverySlot.pickupLocationId != 0

        if (hasPickupLocation) {
            val pickupStoresUtil = PickupStoresUtil(this)
            val pickupStoresResponse = pickupStoresUtil.pickupStoresResponse

            // The title is set only when the pickup stores response exists with status 200. All
            // pickup locations of every collection store are flattened and searched by id. With no
            // match, the title is left unchanged.
            if (pickupStoresResponse != null && pickupStoresResponse.status == 200) {
                val location = pickupStoresResponse.message.collectionStores
                    .flatMap { it.pickupLocations }
                    .find { it.id == order.deliverySlot.pickupLocationId }

                location?.let { loc ->
                    findViewById<TextView>(R.id.locationTitle).text = loc.name
                }
            }
        }

        if (!hasPickupLocation) {
            // Places load on the io scheduler and the title is set on the main thread. Ids match
            // after hyphens are removed from both sides, so "ab-cd" matches "abcd".
            PlaceUtil(this)
                .getPlaces()
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe { places ->
                    val place = places.find { it.uuid.replace("-", "") == order.storeGuid.replace("-", "") }
                    place?.let {
                        findViewById<TextView>(R.id.locationTitle).text = it.name
                    }
                }
        }
        // This runs synchronously, so the loader can hide before the asynchronous place title
        // arrives.
        showLoader(false)
    }


    /**
     * A null list shows nothing. The dialog returns the items to remove and the items to add, and
     * changeItemsAndSave applies and saves both.
     */
    override fun showUnAvailableProductsView(unavailableProducts: List<ShoppingItem>?) {
        unavailableProducts?.let {
            NotAvailableProductsDialog
                .newInstance(unavailableProducts) { itemsToRemove, itemsToAdd ->
                    orderDetailsViewModel.changeItemsAndSave(itemsToRemove, itemsToAdd)
                }
                .show(supportFragmentManager, "notAvailableProductsDialog")
        }
    }


    /**
     * The button is shown and tinted with the given colour, and a tap asks for confirmation before
     * cancelling this order.
     */
    override fun setCancelOrderButton(order: Order, color: Int) {
        findViewById<AppCompatButton>(R.id.cancelButton).visibility = VISIBLE
        findViewById<AppCompatButton>(R.id.cancelButton).background.setColorFilter(color, PorterDuff.Mode.MULTIPLY)
        findViewById<AppCompatButton>(R.id.cancelButton).setOnClickListener { this@OrderDetailsActivity.showCancelOrderConfirmation(order) }
    }

    override fun removeCancelOrderButton() {
        findViewById<AppCompatButton>(R.id.cancelButton).visibility = GONE
    }

    /**
     * Runs after a cancellation. It sets the cancelled status text, refreshes the logo for the
     * order and hides the cancel button.
     */
    override fun updateView(order: Order) {
        this.findViewById<TextView>(R.id.orderStatus).text = resources.getString(R.string.cancelled_order)
        findViewById<ImageView>(R.id.serviceLogo).setImageDrawable(OrderItemViewModel.getServiceLogo(this, order))
        // remove cancel button
        findViewById<AppCompatButton>(R.id.cancelButton).visibility = GONE
    }

    /**
     * The network monitor starts with the visible lifecycle; onStop unregisters its receiver.
     */
    override fun onStart() {
        super.onStart()
        initNetworkMonitor()
    }

    override fun onStop() {
        super.onStop()
        unregisterReceiver(broadcastReceiver)
    }

    override fun showError() {
        Toast.makeText(this, R.string.error_perform_action, LENGTH_SHORT).show()
    }

    override fun showOrderNotEditableError() {
        Toast.makeText(this, R.string.order_editing_changes_not_allowed_error, LENGTH_SHORT).show()
    }

    override fun showOrderUpdated() {
        Toast.makeText(this, R.string.order_updated, LENGTH_SHORT).show()
    }

    /**
     * A visible edit bar means there are unsaved changes, so back asks whether to discard them.
     * Otherwise the view model reverts the store, and only its callback exits.
     */
    override fun onBackPressed() {
        if (findViewById<View>(R.id.orderModifyDialog).visibility == VISIBLE) {
            showEditCancelConfirmation()
        } else {
            orderDetailsViewModel.revertToPreviousStore({
                exit()
            })
        }
    }

    /**
     * The list position is echoed from the launching intent (-1 if it was absent) together with
     * the local order, returned as RESULT_OK.
     */
    private fun exit() {
        val data = Intent()
        data.putExtra("order_position_key", intent.getIntExtra("order_position_key", -1))
        data.putExtra("order_key", orderDetailsViewModel.localOrder)

        setResult(Activity.RESULT_OK, data)
        finish()
    }

    /**
     * The home button uses the same back handling, including the discard prompt. The superclass
     * result is still returned.
     */
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            android.R.id.home -> {
                onBackPressed()
            }
        }
        return super.onOptionsItemSelected(item)
    }

    /**
     * Opens the category browser with the local order so products can be added to it. Like product
     * details, it uses request code 100.
     */
    private fun handleAddProductAction() {
        val categoryIntent = Intent(this, CategoryActivity::class.java)
        categoryIntent.putExtra("order_key", orderDetailsViewModel.localOrder)
        startActivityForResult(categoryIntent, 100)
    }

    /**
     * Request code 100 is shared by product details and the category browser. Only RESULT_OK with
     * an Order under "order_key" updates the view model; other results are ignored.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (requestCode == 100 && resultCode == Activity.RESULT_OK) {
            val order = data?.getSerializableExtra("order_key") as Order?
            order?.let { orderDetailsViewModel.updateOrder(it) }
        }
    }

    /**
     * An order under "order_key" is applied first. Then, only when "order_save_key" is present,
     * true saves the pending changes and false discards them; without the key neither happens.
     */
    override fun onNewIntent(intent: Intent?) {
        super.onNewIntent(intent)
        val order = intent?.getSerializableExtra("order_key") as Order?
        order?.let {
            orderDetailsViewModel.updateOrder(it)
        }
        intent?.let {
            if (it.hasExtra("order_save_key")) {
                intent.getBooleanExtra("order_save_key", false).let { isSaving ->
                    if (isSaving)
                        orderDetailsViewModel.saveChanges()
                    else
                        orderDetailsViewModel.cancelChanges()
                }
            }
        }
    }
}
