/*
 * Drives the order-editing slot dialog. getDeliverySlots fetches the open slots, groups them into
 * day headers, expands the first three days and passes the list to the view. saveSlotChange posts
 * the chosen slot and routes the result to a confirmation, a repayment dialog or an error. Both
 * requests run on the io scheduler, report on the main thread and are held in one
 * CompositeDisposable that detachView clears. attachView must come first because view is lateinit.
 */
package foodie.orderediting.slots

import android.content.Context

import foodie.api.FoodieApiInterface
import foodie.apiresponses.foodieCheckout.DeliverySlotObject
import foodie.apiresponses.foodieCheckout.OrderDeliverySlotsResponse
import foodie.apiresponses.foodieCheckout.Slot
import foodie.apiresponses.order.Order
import foodie.apiresponses.order.OrderEditResponse
import foodie.checkout.FoodieDeliveryMethod
import foodie.checkout.FoodiePaymentOptions
import foodie.util.RetryWithDelayObservable
import foodie.util.SharedPrefsUtil

import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.schedulers.Schedulers

import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale
import java.util.TimeZone

class SlotEditViewModel(val context: Context, private val foodieApi: FoodieApiInterface): SlotEditInterface.ViewModel {


	lateinit var view: SlotEditInterface.View
	private val subscription = CompositeDisposable()

	val sharedPrefsUtil = SharedPrefsUtil(context)

	override fun timeSlotSelected(obj: DeliverySlotObject) {
	}

	override fun attachView(view: SlotEditInterface.View) {
		this.view = view
	}

	override fun detachView() {
		subscription.clear()
	}

	override fun getDeliverySlots(order: Order) {
		// Pickup orders send their pickup location id, and home delivery sends an empty string.
		val pickupId = if (order.deliverySlot.deliveryType != FoodieDeliveryMethod.DELIVERY.id)
			order.deliverySlot.pickupLocationId.toString() else ""

		view.showLoader(true)
		subscription.add(foodieApi.getOrderEditDeliverySlots(
			storeGuid = order.storeGuid, onActiveDelivery = pickupId, orderId = order.orderId)
			.subscribeOn(Schedulers.io())
			.observeOn(AndroidSchedulers.mainThread())
			.retryWhen(RetryWithDelayObservable(3, 3000))
			.subscribe({ it ->
				view.showLoader(false)
				// A non-200 status is handled like a failed request: the error is shown and the
				// dialog closes.
				if (it.status == 200) {
					view.renderSlots(slots = expandThreeDays(parseSlots(it, order)))
				} else {
					view.showError()
					view.dismissDialog()
				}
			}, {
				view.showLoader(false)
				view.showError()
				view.dismissDialog()
			}))
	}

	override fun saveSlotChange(selectedSlot: Slot?, order: Order) {
		// With no slot chosen there is nothing to save, so the dialog just closes.
		if( selectedSlot == null ) {
			view.dismissDialog()
		} else {
			view.showLoader(true)
			subscription.add(foodieApi.changeOrderEditDeliverySlot(order, selectedSlot)
				.subscribeOn(Schedulers.io())
				.observeOn(AndroidSchedulers.mainThread())
				.retryWhen(RetryWithDelayObservable(3, 3000))
				.subscribe({ it ->
					view.showLoader(false)
					if (it.status == 200) {
						// Sets the shared-preferences flag that asks for the order list to be
						// refreshed.
						sharedPrefsUtil.setRefreshOrderList(true)

						// A non-empty checkoutUrl opens the repayment dialog instead of the
						// confirmation. On a non-200 status the dialog stays open and shows an
						// error.
						if (it.message.checkoutUrl != null && it.message.checkoutUrl.isNotEmpty()) {
							view.showRepaymentDialog(it.message.order, it.message.checkoutUrl)
							view.dismissDialog()
						} else {
							view.showSlotChanged()
							view.refreshOrderView()
							view.dismissDialog()
						}

					} else
						view.showError()
				}, {
					view.showLoader(false)
					view.showError()
				}))
		}
	}

	// Groups the slots, sorted by start time, into one entry per day (Helsinki time)
	private fun parseSlots(response: OrderDeliverySlotsResponse, order: Order): MutableList<DeliverySlotObject> {
		val sdf = SimpleDateFormat("yyyy-MM-dd HH:mm:ss Z", Locale("fi", "Fi"))

		val deliverySlotList = mutableListOf<DeliverySlotObject>()
		var prevCal = Calendar.getInstance()
		// A starting day in 1995, so the first slot cannot match the previous day and always opens
		// a new group.
		prevCal.time = Date(95, 1, 1)
		response.message.delivery.slots.sortedBy {
			it.startTime
		}.forEach { slot ->
			val slotDate = sdf.parse(slot.startTime)
			val maxDatetime = Calendar.getInstance().apply {
				add(Calendar.DAY_OF_YEAR, 7)
			}.time

			// Orders paid online are offered only slots that start within seven days from now.
			if (order.paymentMethod == FoodiePaymentOptions.ONLINE.id && slotDate.after(maxDatetime)) {
				return@forEach
			}

			val calendar = Calendar.getInstance().apply {
				time = sdf.parse(slot.startTime)
				timeZone = TimeZone.getTimeZone("Europe/Helsinki")
			}
			// Days are compared in Helsinki time. Because the slots are sorted, slots from the
			// same day sit next to each other, so only the last group needs checking.
			val isSameDay =
				calendar[Calendar.DAY_OF_YEAR] == prevCal[Calendar.DAY_OF_YEAR] &&
						calendar[Calendar.YEAR] == prevCal[Calendar.YEAR]
			if (isSameDay) {
				deliverySlotList[deliverySlotList.lastIndex].slots.add(slot)
			} else {
				val model = DeliverySlotObject(mutableListOf(), slot.startTime)
				model.slots.add(slot)
				deliverySlotList.add(model)
			}
			prevCal = calendar
		}
		return deliverySlotList
	}
 
	// Expands the first three days and inserts their time slots right after each day
 	private fun expandThreeDays(deliverySlotList: MutableList<DeliverySlotObject>): MutableList<DeliverySlotObject> {
		var count = 0
		// take(3) copies the first three headers, so inserting rows does not disturb this loop,
		// and count holds the next header's index. For days A (2 slots), B (1 slot) and C: A is at
		// 0 with its slots at 1–2, B is at 3 with its slot at 4, and C moves to 5 and stays
		// collapsed.
		for (deliverySlotObject in deliverySlotList.take(3)) {
			deliverySlotList[count].expanded = true
			count++
			deliverySlotObject.slots.forEach {
				deliverySlotList.add(count, DeliverySlotObject(mutableListOf(), "", false, it, false))
				count++
			}
		}
		return deliverySlotList
	}
}
