/*
 * Renders the checkout order summary step and keeps a FoodieCheckoutState up to date with the
 * user's choices. In init the view hands itself to an OrderSummaryViewModel and inflates its
 * layout. On refresh it starts that model with the new state and fills the item list, slot, terms,
 * pickup and message sections. The other interface methods display payment methods, fees, prices,
 * loyalty and discount results. Each user choice of payment type, loyalty flag or discount code is
 * written into the state, pushed through a ReplaySubject exposed as observer, and followed by a
 * new order price request to the model.
 */
package foodie.checkout.orderSummary

import android.app.Activity
import android.content.Context
import android.text.method.LinkMovementMethod
import android.view.LayoutInflater
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast

import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.LinearLayoutManager

import com.arlib.floatingsearchview.util.Util
import com.lordalio.Foodie.R
import com.google.android.material.snackbar.Snackbar

import foodie.apiresponses.cart.ShoppingItem
import foodie.apiresponses.foodieCheckout.OrderPriceResponse
import foodie.apiresponses.foodieCheckout.PaymentMethods
import foodie.apiresponses.foodieCheckout.StorePaymentMethodFeesResponse
import foodie.apiresponses.user.DeliveryAddress
import foodie.cart.CartSorter
import foodie.checkout.FoodieCheckoutMainInterface
import foodie.checkout.FoodieCheckoutState
import foodie.checkout.FoodieCheckoutViewInterface
import foodie.checkout.FoodieDeliveryMethod
import foodie.checkout.FoodiePaymentOptions
import foodie.extensions.afterTextChanged
import foodie.extensions.toViewVisibility
import foodie.shoppinglist.OrderSummaryCartAdapter
import foodie.util.DateTimeUtil
import foodie.util.FoodieApiUtil
import foodie.util.PriceUtil.Companion.getDisplayablePrice
import foodie.util.SharedPrefsUtil
import foodie.util.StringUtil

import io.reactivex.subjects.ReplaySubject

import kotlinx.android.synthetic.main.foodie_checkout_order_summary.view.*
import kotlinx.android.synthetic.main.foodie_checkout_payment_method_row.view.*
import kotlinx.android.synthetic.main.foodie_checkout_summary_price_row.view.*

class OrderSummaryView(
		context: Context,
		val checkoutState: FoodieCheckoutState,
		private val foodieCheckoutMainViewModel: FoodieCheckoutMainInterface.ViewModel
) : LinearLayout(context), FoodieCheckoutViewInterface, OrderSummaryInterface.View {

	// Created once per view and bound to it in init, so every call below goes to the same model
	// instance.
	private val viewModel = OrderSummaryViewModel(context, FoodieApiUtil(context))
	// A ReplaySubject hands every state emitted so far to late subscribers as well as live ones.
	// Each emit pushes the same state object, so earlier entries reflect later changes too.
	private val notifier: ReplaySubject<FoodieCheckoutState> = ReplaySubject.create()

	// Starts as the constructor state and is swapped for the argument on each refresh. Every
	// method below reads and changes this field, not the constructor value.
	private var state = checkoutState

	// The model is attached before the layout is inflated, and both happen before any refresh can
	// reach the synthetic view references.
	init {
		viewModel.attachView(this)
		inflate()
	}

	// Exposes the replaying subject so the checkout container can follow state changes from this
	// step.
	override val observer
		get() = notifier

	// Expects availableProducts to be non-null, or the `!!` throws. The model is started first,
	// then each section redraws from the new state.
	override fun refresh(checkoutState: FoodieCheckoutState) {
		state = checkoutState
		viewModel.start(checkoutState)
		showShoppingItems(state.availableProducts!!)
		showSelectedSlotView()
		setupTosText()
		showPickupLocation()
		showDriverAndCollectorMessages()
	}

	// The layout is inflated with attachToRoot set to true, so its children become children of
	// this LinearLayout. The kotlinx synthetic references used later resolve against them.
	override fun inflate() {
		LayoutInflater.from(context).inflate(R.layout.foodie_checkout_order_summary, this, true)

		// Listeners
		buttonCheckDiscount.setOnClickListener {
			// Needs state.delivery to be set when the button is tapped, because its id goes to the
			// discount check together with the typed code.
			viewModel.checkOrderDiscountCode(state.delivery!!.id, discountCodeEt.text.toString())
			// Casts context to Activity, so this view must be created with an Activity context.
			Util.closeSoftKeyboard(context as Activity)
		}
	}

	// Sends the current state object to every subscriber of observer. It is called after each
	// change that matters to the rest of checkout.
	override fun emit() {
		notifier.onNext(state)
	}

	// Rebuilds all three payment groups from scratch on each call, so repeated calls do not stack
	// rows. Each non-empty group gets one row per method and is shown; an empty group is hidden.
	override fun showPaymentMethods(paymentMethods: PaymentMethods, deliveryAddress: DeliveryAddress) {
		onlinePaymentLlt.removeAllViews()
		cashOnDeliveryLlt.removeAllViews()
		invoicePaymentLlt.removeAllViews()

		if (paymentMethods.online.isNotEmpty()) {
			for (online in paymentMethods.online) {
				val view = LayoutInflater.from(context).inflate(R.layout.foodie_checkout_payment_method_row, null, true)

				view.paymentMethodName.text = online.name
				view.paymentTypeIv.setImageResource(viewModel.getPaymentTypeImage(online.name))

				onlinePaymentLlt.addView(view)
			}

			// The whole online group is one click target. Slots more than seven days away cannot
			// select it and get a warning instead.
			onlinePaymentLlt.setOnClickListener {
				if (!viewModel.isSlotMoreThanSevenDaysInFuture(state.pickupSlot!!)) {
					updatePaymentOptions(FoodiePaymentOptions.ONLINE)
				} else {
					showDayLimitation()
				}
			}

			// Preselects online for slots within seven days. The on-delivery block uses the
			// opposite test, so at most one of these two preselects runs on each pass.
			if (!viewModel.isSlotMoreThanSevenDaysInFuture(state.pickupSlot!!)) {
				updatePaymentOptions(FoodiePaymentOptions.ONLINE)
			}

			onlinePaymentCv.visibility = View.VISIBLE
		} else {
			onlinePaymentCv.visibility = View.GONE
		}

		if (paymentMethods.onDelivery.isNotEmpty()) {
			for (paymentMethod in paymentMethods.onDelivery) {
				val view = LayoutInflater.from(context).inflate(R.layout.foodie_checkout_payment_method_row, null, true)

				view.paymentTypeIv.setImageResource(viewModel.getPaymentTypeImage(paymentMethod.type))
				view.paymentMethodName.text = viewModel.getPaymentTypeString(paymentMethod, deliveryAddress)

				cashOnDeliveryLlt.addView(view)
			}

			cashOnDeliveryLlt.setOnClickListener {
				updatePaymentOptions(FoodiePaymentOptions.PAY_ON_DELIVERY)
			}

			if (viewModel.isSlotMoreThanSevenDaysInFuture(state.pickupSlot!!)) {
				updatePaymentOptions(FoodiePaymentOptions.PAY_ON_DELIVERY)
			}

			// The fee lookup only runs when a store guid is known. It happens again in the invoice
			// block if invoice methods also exist.
			state.storeGuid?.let {
				viewModel.getStorePaymentMethodFees(it)
			}

			cashOnDeliveryCv.visibility = View.VISIBLE
		} else {
			cashOnDeliveryCv.visibility = View.GONE
		}

		// isNullOrEmpty lets invoice be null. The inner null check is repeated, and the loop only
		// runs on a non-null list.
		if (!paymentMethods.invoice.isNullOrEmpty()) {
			val invoiceMethods = paymentMethods.invoice

			if (invoiceMethods != null) {
				for (paymentMethod in invoiceMethods) {
					val view = LayoutInflater.from(context).inflate(R.layout.foodie_checkout_payment_method_row, null, true)

					view.paymentTypeIv.setImageResource(viewModel.getPaymentTypeImage(paymentMethod.type))
					view.paymentMethodName.text = viewModel.getPaymentTypeString(paymentMethod, deliveryAddress)

					invoicePaymentLlt.addView(view)
				}
			}

			// This block runs last, so a non-empty invoice list always leaves INVOICE selected,
			// overriding any earlier preselect. Each updatePaymentOptions call emits and requests
			// a price, so one pass can trigger two price requests.
			updatePaymentOptions(FoodiePaymentOptions.INVOICE)

			state.storeGuid?.let {
				viewModel.getStorePaymentMethodFees(it)
			}

			invoicePaymentCv.visibility = View.VISIBLE
		} else {
			invoicePaymentCv.visibility = View.GONE
		}
	}

	// The snackbar needs a view with id snackBarContainer in the hosting Activity. It stays up
	// until the user taps close.
	override fun showDayLimitation() {
		val snackbar = Snackbar.make(
				(context as Activity).findViewById(R.id.snackBarContainer),
				context.getString(R.string.online_days_limitation_warning),
				Snackbar.LENGTH_INDEFINITE
		)
		snackbar.setAction(R.string.close) {
			snackbar.dismiss()
		}

		val textView = snackbar.view.findViewById<View>(com.google.android.material.R.id.snackbar_text) as TextView
		// Lets the warning wrap to four lines instead of the snackbar's shorter default.
		textView.maxLines = 4
		snackbar.show()
	}

	// The on-delivery label is only replaced when the response reports a COD fee. Otherwise its
	// current text stays.
	override fun setPaymentMethodFees(response: StorePaymentMethodFeesResponse) {
		if (response.message.hasCodFee) {
			cashOnDeliveryTv.text = String.format(
					context.getString(R.string.payment_pay_on_delivery_fee),
					response.message.codFee
			)
		}
	}

	// Highlights the chosen card, records the choice in state, then emits and reprices. Every
	// price shown afterwards therefore uses the new payment type.
	private fun updatePaymentOptions(paymentType: FoodiePaymentOptions) {
		// Each card gets its own getDrawable result because a Drawable instance is bound to a
		// single view as its callback.
		val selectedBackground = {
			ContextCompat.getDrawable(context, R.drawable.pink_border_white)
		}

		val unselectedBackground = {
			ContextCompat.getDrawable(context, R.drawable.white_drawable)
		}

		onlinePaymentCv.background = if (paymentType == FoodiePaymentOptions.ONLINE)
			selectedBackground.invoke()
		else
			unselectedBackground.invoke()

		cashOnDeliveryCv.background = if (paymentType == FoodiePaymentOptions.PAY_ON_DELIVERY)
			selectedBackground.invoke()
		else
			unselectedBackground.invoke()

		invoicePaymentCv.background = if (paymentType == FoodiePaymentOptions.INVOICE)
			selectedBackground.invoke()
		else
			unselectedBackground.invoke()

		// paymentOnline is true only for ONLINE. showPriceBreakdownView relies on it being set
		// before prices are shown.
		state.paymentOnline = paymentType == FoodiePaymentOptions.ONLINE
		state.paymentMethod = paymentType.id
		showOnlinePaymentNotification(paymentType)

		emit()
		viewModel.getOrderPrice(state)
	}

	// The banner, with a clickable link in its HTML text, is shown only for online payment and
	// hidden for every other option.
	private fun showOnlinePaymentNotification(paymentType: FoodiePaymentOptions) {
		if (paymentType == FoodiePaymentOptions.ONLINE) {
			bannerLayout.visibility = View.VISIBLE
			// LinkMovementMethod makes the links in the HTML text respond to taps.
			textInfo.movementMethod = LinkMovementMethod.getInstance()
			val stringWithUrl = resources.getString(
					R.string.online_payment_notification,
					"https://www.grocer.example/blog/post/tilauksen-maksaminen"
			)
			val html = StringUtil.fromHtml(stringWithUrl)
			textInfo.text = html
		} else {
			bannerLayout.visibility = View.GONE
		}
	}

	// When delivery is null the terms text is left unchanged.
	override fun setupTosText() {
		if (state.delivery != null) {
			val stringWithUrl = resources.getString(
					R.string.tos_checkbox_agree_to_terms_text,
					state.delivery!!.deliveryTermsUrl
			)
			val html = StringUtil.fromHtml(stringWithUrl)
			textTos.text = html
			textTos.movementMethod = LinkMovementMethod.getInstance()
		}
	}

	// Stores the loyalty flag, updates the badge, then emits and reprices so any member pricing is
	// requested.
	override fun setCustomerLoyaltyFlag(isLoyal: Boolean) {
		state.bonusCard = isLoyal
		showUserLoyaltyInfo(isLoyal)
		emit()
		viewModel.getOrderPrice(state)
	}

	// Stores the card id without emitting or repricing. Subscribers see it through the shared
	// state object or on the next emit.
	override fun setCustomerLoyaltyCardNumber(cardId: String?) {
		state.loyaltyCustomerId = cardId
	}

	private fun showUserLoyaltyInfo(loyal: Boolean) = if (loyal) {
		loyalUserIv.setImageResource(R.drawable.icn_loyalty_true)
		loyalUserTv.text = context.getString(R.string.im_coop_member)
	} else {
		loyalUserIv.setImageResource(R.drawable.icn_loyalty_false)
		loyalUserTv.text = context.getString(R.string.im_not_coop_member)
	}

	// Each field's row is made visible only when that field has content. Rows are never hidden
	// again here, so a later address with fewer fields leaves older rows showing.
	override fun showUserAddress(deliveryAddress: DeliveryAddress) = with(deliveryAddress) {
		if (!name.isBlank()) {
			addressUserNameTv.text = deliveryAddress.name
			addressUserNameTv.visibility = View.VISIBLE
		}

		if (!partStreet.isBlank()) {
			// Building number is appended to the street with a space; it is not checked for blank.
			addressStreetTv.text = deliveryAddress.partStreet + " " + deliveryAddress.partBuilding
			addressStreetTv.visibility = View.VISIBLE
		}

		if (!zip.isBlank() && !city.isBlank()) {
			addressPostCodeCityTv.text = "${deliveryAddress.zip} ${deliveryAddress.city}"
			addressPostCodeCityTv.visibility = View.VISIBLE
		}

		if (!phone.isBlank()) {
			addressPhoneTv.text = deliveryAddress.phone
			addressPhoneTv.visibility = View.VISIBLE
		}

		// Addresses containing the anonymous placeholder domain do not show their email.
		if (!email.contains("@anonymous.grocer.example")) {
			addressEmailTv.text = deliveryAddress.email
			addressEmailTv.visibility = View.VISIBLE
		}

		if (deliveryAddress.isCompanyCustomer) {
			showCompanyInformation(deliveryAddress)
		}
	}

	@Suppress("all")
	override fun showShoppingItems(shoppingItems: List<ShoppingItem>) {
		// The listener is removed before isChecked is set, so setting the value here does not run
		// the replace-all handler or write preferences.
		shoppingCheckBox.setOnCheckedChangeListener(null)
		// The box starts checked only when the model reports that every item is replaceable.
		shoppingCheckBox.isChecked = viewModel.getAreAllItemsReplaceable(shoppingItems)
		val cartAdapter = OrderSummaryCartAdapter(
				context,
				CartSorter.sortCartByOrder(shoppingItems)
		)
		cartItemRv.adapter = cartAdapter
		cartItemRv.layoutManager = LinearLayoutManager(context)

		// A user toggle updates every cart item through the model, saves the choice in shared
		// preferences and redraws the list.
		shoppingCheckBox.setOnCheckedChangeListener { _, isChecked ->
			viewModel.checkAllCartItems(isChecked)
			SharedPrefsUtil(context).setAllowReplaceAllTick(isChecked)
			cartAdapter.notifyDataSetChanged()
		}

		cartAdapter.notifyDataSetChanged()
	}

	// Stores and emits the price before filling the rows, so subscribers get the response even if
	// a later step throws.
	override fun showPriceBreakdownView(orderPriceResponse: OrderPriceResponse) {
		state.price = orderPriceResponse
		emit()

		var onlineBookingFee = 0.0

		orderPriceTv.text = getDisplayablePrice(orderPriceResponse.orderPrice)
		orderCollectionPriceTv.text = getDisplayablePrice(
				orderPriceResponse.collectionPrice
		)
		// The delivery-fee total adds collection and delivery. For example, 3.90 plus 5.00 shows
		// 8.90.
		orderTotalDeliveryFeeTv.text = getDisplayablePrice(
				orderPriceResponse.collectionPrice + orderPriceResponse.deliveryPrice
		)

		// The delivery price row appears for every delivery type except click and collect,
		// including when no type is set.
		if (state.deliveryType == null || state.deliveryType != FoodieDeliveryMethod.CLICK_AND_COLLECT.id) {
			orderDeliveryPriceRlt.visibility = View.VISIBLE
			orderDeliveryPriceTv.text = getDisplayablePrice(
					orderPriceResponse.deliveryPrice
			)
		} else {
			orderDeliveryPriceRlt.visibility = View.GONE
		}

		// Requires paymentOnline to be set, which updatePaymentOptions does. For example, a total
		// of 40.00 with a plastic bag of 0.50 gives a fee of (40.00 + 0.50) × 0.15 = 6.075.
		if (state.paymentOnline!!) {
			onlineBookingFee = if (state.extraFees != null) {
				(orderPriceResponse.totalPrice + state.extraFees!!.plasticBag) * 0.15
			} else {
				orderPriceResponse.totalPrice * 0.15
			}

			// Online payment carries a fee of 15% of the total price
			orderOnlineBookingPriceRlt.visibility = View.VISIBLE
			orderOnlineBookingPriceTv.text = getDisplayablePrice(onlineBookingFee)
			orderCashExtraChargesRlt.visibility = View.GONE
		} else {
			// For payment on delivery, the server's codExtraFee is shown instead and the booking
			// fee stays 0.0.
			orderCashExtraChargesRlt.visibility = View.VISIBLE
			orderCashExtraChargesTv.text = getDisplayablePrice(
					orderPriceResponse.codExtraFee
			)
			orderOnlineBookingPriceRlt.visibility = View.GONE
		}

		if (state.extraFees != null) {
			orderPlasticBagPriceTv.text = getDisplayablePrice(
					state.extraFees!!.plasticBag
			)

			// The grand total is only written when extraFees exist. With the figures above it is
			// 40.00 + 6.075 + 0.50 = 46.575.
			orderTotalPriceTv.text = getDisplayablePrice(
					orderPriceResponse.totalPrice + onlineBookingFee + state.extraFees!!.plasticBag
			)
		}

		// Discount rows are cleared before each rebuild, so a response without discounts leaves
		// the list empty.
		discountLlt.removeAllViews()

		if (!orderPriceResponse.discounts.isNullOrEmpty()) {
			for (discount in orderPriceResponse.discounts!!) {
				val view = LayoutInflater.from(context).inflate(R.layout.foodie_checkout_summary_price_row, null, true)

				view.orderPriceNameTv.text = discount.name
				view.orderPriceRowValueTv.text = String.format(
						context.getString(R.string.discount_value),
						discount.value
				)

				discountLlt.addView(view)
			}
		}
	}

	// A confirmed code is saved, marked valid, emitted, and priced again.
	override fun setDiscountCode(discountCode: String) {
		state.discountCode = discountCode
		setDiscountCodeStatusView(true)
		emit()
		viewModel.getOrderPrice(state)
	}

	// An invalid code is cleared from state before repricing, so the new price request carries no
	// code.
	override fun setInvalidDiscountCode() {
		setDiscountCodeStatusView(false)
		state.discountCode = null
		emit()
		viewModel.getOrderPrice(state)
	}

	private fun setDiscountCodeStatusView(valid: Boolean) {
		discountCodeStatusTv.visibility = View.VISIBLE

		if (valid) {
			discountCodeStatusTv.text = context.getString(R.string.valid_discount_code)
			discountCodeStatusTv.setTextColor(context.resources.getColor(R.color.green_text))
		} else {
			discountCodeStatusTv.text = context.getString(R.string.invalid_discount_code)
			discountCodeStatusTv.setTextColor(context.resources.getColor(R.color.red))
		}
	}

	// With no slot chosen, the day and time texts are left unchanged.
	override fun showSelectedSlotView() {
		if (state.pickupSlot != null) {
			orderSlotDayTv.text = DateTimeUtil.getFormattedSlotDate(state.pickupSlot!!.startTime)
			orderSlotTimeTv.text = DateTimeUtil.getFormattedSlotTime(
					state.pickupSlot!!.startTime,
					state.pickupSlot!!.endTime
			)
		}
	}

	// Pickup details show only for click and collect with a known location; every other case hides
	// the section.
	override fun showPickupLocation() {
		if (state.deliveryType == null ||
				state.deliveryType != FoodieDeliveryMethod.CLICK_AND_COLLECT.id ||
				state.pickupLocation == null) {
			pickupSummaryLlt.visibility = View.GONE
			return
		}

		pickupSummaryLlt.visibility = View.VISIBLE
		pickLocationNameTv.text = state.pickupLocation!!.name
		pickupLocationAddressTv.text = state.pickupLocation!!.address
	}

	// The driver note is hidden for click and collect. The collector note is always bound. Each
	// call attaches fresh text watchers that copy typed text into state as it changes.
	override fun showDriverAndCollectorMessages() {
		if (state.deliveryType == null ||
				state.deliveryType != FoodieDeliveryMethod.CLICK_AND_COLLECT.id) {
			driverMessageLlt.visibility = View.VISIBLE
		} else {
			driverMessageLlt.visibility = View.GONE
		}

		editDriverMessage.afterTextChanged {
			state.driverMessage = it
		}

		editCollectorMessage.afterTextChanged {
			state.collectorMessage = it
		}
	}

	private fun showCompanyInformation(deliveryAddress: DeliveryAddress) {
		companyInfoLlt.visibility = View.VISIBLE
		companyInfoNameTv.text = deliveryAddress.companyName
		companyInfoBusinessIdTv.text = deliveryAddress.businessId
	}

	override fun showLoader(show: Boolean) {
		progressloader.visibility = show.toViewVisibility()
	}

	// A null error falls back to a generic message.
	override fun showError(error: String?) {
		val errorMessage = error
				?: context.getString(R.string.error_perform_action)

		Toast.makeText(
				context,
				errorMessage,
				Toast.LENGTH_LONG
		).show()
	}
}
