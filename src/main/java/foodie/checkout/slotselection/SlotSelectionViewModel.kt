/*
 * Loads delivery or pickup time slots for checkout, groups them into day headers and hands a flat
 * list to the view, in which the first days are expanded with one row per slot. getDeliverySlots
 * fetches the user profile first, so that the loyalty flag can be passed to the slot request. If a
 * reservation exists, its slot is marked as selected and copied into the shared
 * FoodieCheckoutState as the pickup slot. attachView must run before any other call, because view
 * is lateinit and every callback writes to it.
 */
package foodie.checkout.slotselection

import android.content.Context

import foodie.api.FoodieApiInterface
import foodie.apiresponses.foodieCheckout.DeliverySlotObject
import foodie.apiresponses.foodieCheckout.OrderDeliverySlotsResponse
import foodie.apiresponses.foodieCheckout.PaymentMethods
import foodie.apiresponses.user.UserResponse
import foodie.checkout.CheckoutSlot
import foodie.checkout.FoodieCheckoutState
import foodie.checkout.FoodieDeliveryMethod
import foodie.profile.ProfileDataUtil
import foodie.slots.reservation.slots.SlotReservation
import foodie.stores.PlaceDataUtil
import foodie.util.DateTimeUtil
import foodie.util.RetryWithDelayObservable
import foodie.util.reservation.ReservationUtil

import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.schedulers.Schedulers

import java.text.SimpleDateFormat
import java.util.ArrayList
import java.util.Calendar
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import java.util.concurrent.TimeUnit

import kotlin.math.min

class SlotSelectionViewModel(val context: Context, private val foodieApi: FoodieApiInterface,
                             private val state: FoodieCheckoutState,
                             private val reservationUtil: ReservationUtil) : SlotSelectionInterface.ViewModel {

    /**
     * Set only by attachView; detachView leaves it in place, so callbacks that run later still
     * reach the old view.
     */
    lateinit var view: SlotSelectionInterface.View
    val profileDataUtil by lazy { ProfileDataUtil(context) }

    private val placeDataUtil by lazy { PlaceDataUtil(context) }

    /**
     * Holds the profile, slot and store requests so detachView can drop them; the reservation
     * cancel request is not added here.
     */
    private val subscription = CompositeDisposable()

    override fun attachView(view: SlotSelectionInterface.View) {
        this.view = view
    }

    override fun detachView() {
        subscription.clear()
    }

    /**
     * The profile result only decides the loyalty flag: a non-200 profile still loads slots with
     * isLoyal false, while a profile error stops the flow and shows an error. The title is set
     * before the slot status is checked, so it also changes when the slot response fails.
     */
    override fun getDeliverySlots(deliveryId: Int) {
        view.showLoader(true)
        subscription.add(foodieApi.userProfile.subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .retryWhen(RetryWithDelayObservable(3, 3000))
                .subscribe({ response ->
                    var isLoyal = false
                    if (response.status == 200) {
                        profileDataUtil.userResponse = response
                        isLoyal = isLoyal(response)
                    }
                    subscription.add(foodieApi.getOrderDeliverySlots(deliveryId, isLoyal).subscribeOn(Schedulers.io())
                            .observeOn(AndroidSchedulers.mainThread())
                            .retryWhen(RetryWithDelayObservable(3, 3000))
                            .subscribe({ obj ->
                                view.showLoader(false)
                                if (state.deliveryType != FoodieDeliveryMethod.DELIVERY.id) {
                                    view.setTitlePickup()
                                } else {
                                    view.setTitleDelivery()
                                }
                                if (obj.status == 200) {
                                    val list = parseSlots(obj)
                                    val reservation = reservationUtil.reservation
                                    if (reservation == null) {
                                        // Without a reservation, only the first three day headers
                                        // are opened.
                                        view.renderSlots(expandDays(list, 3))
                                    } else {
                                        renderSlotsWithReservation(reservation, list, state)
                                    }
                                } else {
                                    view.showError()
                                }
                            }, { error ->
                                view.showLoader(false)
                                view.showError()
                            }))
                }, { error ->
                    view.showLoader(false)
                    view.showError()
                }))
    }

    /**
     * Only warns and does not reject the choice. TimeUnit.convert truncates, so a slot 6 days 23
     * hours ahead gives 6 and no warning, while one 7 days ahead warns.
     */
    override fun timeSlotSelected(obj: DeliverySlotObject) {
        val format = SimpleDateFormat("yyyy-MM-dd HH:mm:ss Z", Locale("fi", "Fi"))
        val date = format.parse(obj.slot!!.startTime)
        val currentDate = Date(System.currentTimeMillis())
        val diff = date.time - currentDate.time
        val daysSelection = TimeUnit.DAYS.convert(diff, TimeUnit.MILLISECONDS)
        if (daysSelection >= 7) {
            view.showDayLimitation()
        }
    }

    override fun removeReservation() {
        val reservation = reservationUtil.reservation ?: return
        // The cancel request runs without waiting and its result and errors are ignored, and the
        // local reservation is cleared at once.
        foodieApi.cancelSlotReservation(reservation.token)
                .retryWhen(RetryWithDelayObservable(3, 3000))
                .subscribeOn(Schedulers.io())
                .subscribe({ obj ->
                }, { error ->
                })
        reservationUtil.cancel()
    }

    private fun renderSlotsWithReservation(reservation: SlotReservation, headersList: MutableList<DeliverySlotObject>, checkoutState: FoodieCheckoutState) {
        val reservedSlotIndicesPair = getReservedSlotIndices(headersList, reservation.slotId)
        // Expands at least through the reserved day's header, so every header before it is open
        // too and the position from getReservedSlotIndices matches the expanded list.
        val list = expandDays(headersList, maxOf(3, (reservedSlotIndicesPair?.first ?: 0) + 1))
        if (reservedSlotIndicesPair != null && reservedSlotIndicesPair.second < list.size) {
            val selectedSlot: DeliverySlotObject = list[reservedSlotIndicesPair.second]
            selectedSlot.selected = true
            selectedSlot.slot?.let { checkoutState.pickupSlot = CheckoutSlot(it.id, it.startTime, it.endTime) }
        }
        view.renderSlots(list, reservedSlotIndicesPair?.second)
    }

    // Returns the day header index and the position of the reserved slot in the expanded list
    private fun getReservedSlotIndices(headersList: List<DeliverySlotObject>, slotId: String): Pair<Int, Int>? {
        // Counts each header as one row plus one row per slot, which matches the layout only if
        // every earlier header is expanded. Example: header A with 2 slots and header B with 3
        // slots, with B's second slot reserved: listIndex becomes 3 after A, and the result is (1,
        // 3 + 1 + 1 = 5), which is row 5 in A, a1, a2, B, b1, b2.
        var listIndex = 0
        headersList.forEachIndexed { headerListIndex, slotObject ->
            slotObject.slots.withIndex().find { it.value.id == slotId }?.also {
                return Pair(headerListIndex, listIndex + it.index + 1)
            }
            listIndex += slotObject.slots.size + 1
        }
        return null
    }

    private fun parseSlots(obj: OrderDeliverySlotsResponse): MutableList<DeliverySlotObject> {
        val format = SimpleDateFormat("yyyy-MM-dd HH:mm:ss Z", Locale("fi", "Fi"))
        val list = ArrayList<DeliverySlotObject>()
        // Starts at a fixed past date so that the first slot normally opens a new header, since
        // the list is still empty.
        var compareDate = Calendar.getInstance()
        compareDate.time = Date(95, 1, 1)
        obj.message.delivery.slots.sortedWith(DateTimeUtil.orderDeliverySlotTimeComparator()).forEach { slot ->
            val date = format.parse(slot.startTime)
            // Rebuilt for each slot as now plus seven days. Later slots are dropped only when no
            // on-delivery payment exists.
            val maxDate = Calendar.getInstance().apply {
                add(Calendar.DAY_OF_YEAR, 7)
            }.time
            if (hasOnlyOnlinePayment() && date.after(maxDate)) {
                return@forEach
            }
            val calendar = Calendar.getInstance()
            calendar.time = date
            val timeZone = TimeZone.getTimeZone("Europe/Helsinki")
            // The day and year are read in this zone. Slots are sorted first, so a slot on the
            // same day as the previous one joins the last header.
            calendar.timeZone = timeZone
            calendar.compareTo(compareDate)
            if (calendar[Calendar.DAY_OF_YEAR] == compareDate[Calendar.DAY_OF_YEAR]
                    && calendar[Calendar.YEAR] == compareDate[Calendar.YEAR]) {
                list[list.lastIndex].slots.add(slot)
            } else {
                val deliverySlotObject = DeliverySlotObject(ArrayList(), slot.startTime)
                deliverySlotObject.slots.add(slot)
                list.add(deliverySlotObject)
            }
            compareDate = calendar
        }
        return list
    }

    private fun isLoyal(userProfileResponse: UserResponse): Boolean {
        // A null loyalty list counts as not loyal. Otherwise the first entry whose retail chain
        // equals the fixed name, ignoring case, makes the user loyal.
        val loyalties = userProfileResponse.message.profile.loyalties ?: return false
        for (loyaltyObject in loyalties) {
            if (loyaltyObject.loyalty.retailChain.equals("S-Etukortti", ignoreCase = true)) {
                return true
            }
        }
        return false
    }

    // Expands the first days by inserting an entry for each of their slots right after the day header
    private fun expandDays(deliverySlotList: MutableList<DeliverySlotObject>, days: Int? = null): MutableList<DeliverySlotObject> {
        // Tracks the absolute position in the list while rows are inserted in place. Example: days
        // 3 with 5 headers gives index min(2, 4) = 2; header 0 stays at 0, its 2 slots are placed
        // at 1 and 2, and the next header then sits at 3. An empty list gives the range 0..-1, and
        // nothing changes.
        var headersUnwrapped = -1
        val index = if (days == null) {
            deliverySlotList.size - 1
        } else {
            min(days - 1, deliverySlotList.size - 1)
        }
        for (headerCount in 0..index) {
            headersUnwrapped += 1
            deliverySlotList[headersUnwrapped].expanded = true
            deliverySlotList[headersUnwrapped].slots.forEach { slot ->
                headersUnwrapped += 1
                // Inserts a row that holds a single slot and an empty list of slots. The caller's
                // list is changed in place and returned.
                val deliverySlotObject = DeliverySlotObject(ArrayList(), "", false, slot, false)
                deliverySlotList.add(headersUnwrapped, deliverySlotObject)
            }
        }
        return deliverySlotList
    }

    private fun hasOnlyOnlinePayment(): Boolean {
        // Needs storeInfo for delivery and pickupLocation for click and collect, or the !! throws.
        // Any other type counts as not online-only.
        val paymentMethods: PaymentMethods = when (state.deliveryType) {
            FoodieDeliveryMethod.DELIVERY.id -> state.storeInfo!!.paymentMethods
            FoodieDeliveryMethod.CLICK_AND_COLLECT.id -> state.pickupLocation!!.paymentMethods
            else -> return false
        }
        return paymentMethods.onDelivery.isNullOrEmpty()
    }

    override fun fetchTransitionData() {
        // Does nothing without a selected place uuid. Only a 200 store response updates the view,
        // while other statuses and errors are ignored and the request is not retried.
        placeDataUtil.selectedPlace?.uuid?.run {
            subscription.add(foodieApi.getStore(this).subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe({ obj ->
                        when (obj.status) {
                            200 -> {
                                val storeObj = obj.message.store
                                view.setupTransitionPopup(storeObj.transitioned)
                            }
                        }
                    }, { error ->
                    }))
        }
    }
}
