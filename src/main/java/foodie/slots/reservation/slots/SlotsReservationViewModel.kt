/*
 * Drives a delivery-slot picker: it loads the user profile, uses its loyalty flag to fetch slots
 * for the selected place, groups them by day into collapsible headers and rows, and reserves the
 * chosen slot. Each network call runs on the io scheduler and delivers on the Android main thread,
 * and every disposable is kept in one CompositeDisposable that detachView clears. The view is
 * lateinit, so attachView must come before fetchSlots, selectSlot or reserveSlot. A successful
 * slot load then triggers a store lookup that may show a transition popup.
 */
package foodie.slots.reservation.slots

import foodie.apiresponses.checkout.DeliverySlotPayload
import foodie.apiresponses.checkout.Slot
import foodie.apiresponses.foodieCheckout.PaymentMethods
import foodie.apiresponses.order.DeliverySlotReservation
import foodie.profile.ProfileDataUtil
import foodie.slots.reservation.DeliveryType
import foodie.slots.reservation.places.Place
import foodie.slots.reservation.places.SelectedPlace
import foodie.util.DateTimeUtil
import foodie.util.FoodieApiUtil
import foodie.util.PlaceUtil
import foodie.util.RetryWithDelayObservable
import foodie.util.reservation.ReservationUtil

import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.schedulers.Schedulers

import java.net.HttpURLConnection
import java.util.Calendar

class SlotsReservationViewModel(
    private val selectedPlace: SelectedPlace,
    private val foodieApiUtil: FoodieApiUtil,
    private val profileDataUtil: ProfileDataUtil,
    private val reservationUtil: ReservationUtil,
    private val placeUtil: PlaceUtil
) : SlotsReservationInterface.ViewModel {

    /**
     * Set only by attachView; any use before that throws UninitializedPropertyAccessException.
     */
    private lateinit var view: SlotsReservationInterface.View
    /**
     * Filled by selectSlot; reserveSlot returns without doing anything while it is null.
     */
    private var selectedSlot: Slot? = null
    private val subscription = CompositeDisposable()
    /**
     * Linked map so headers keep the day order they were built in; toggleExpand flips the expanded
     * flag on these same header objects in place.
     */
    private var headerToSlots: LinkedHashMap<SlotHeader, List<SlotRow>> = linkedMapOf()

    override fun attachView(view: SlotsReservationInterface.View) {
        this.view = view
    }

    override fun detachView() {
        // clear disposes pending calls but leaves the container usable, so a later attach and
        // fetch can add new subscriptions.
        subscription.clear()
    }

    override fun fetchSlots() {
        // The loader is hidden either by showError or by the slot response in the private
        // fetchSlots.
        view.showLoader(true)
        subscription.add(
            foodieApiUtil
                .userProfile
                .retryWhen(RetryWithDelayObservable(RETRY_COUNT, TIME_TO_RETRY))
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({ response ->
                    if (response.status != HttpURLConnection.HTTP_OK) {
                        showError()
                        return@subscribe
                    }

                    // The profile is stored before slots are requested, and its loyalty flag goes
                    // into the slot payload.
                    profileDataUtil.userResponse = response
                    fetchSlots(selectedPlace.place, response.message.profile.isLoyal)
                }, { showError() })
        )
    }

    override fun toggleExpand(header: SlotHeader) {
        header.expanded = !header.expanded
        // Rebuilds the whole flat list from headerToSlots, so rows of collapsed headers drop out.
        view.showSlots(getSlotItems(headerToSlots))
    }

    override fun selectSlot(item: SlotRow) {
        selectedSlot = item.slot
        // The warning is only shown; the selection is still kept and can be reserved.
        if (isSlotFurtherThanMaxOnlinePaymentPeriod(item.slot)) {
            view.showOnlinePaymentWarning()
        }
    }

    override fun reserveSlot() {
        // Local copy lets the null check smart-cast and fixes the slot captured by the callbacks,
        // even if selectSlot runs again before the response.
        val selectedSlot = selectedSlot
        if (selectedSlot == null) {
            return
        }

        view.showLoader(true)
        subscription.add(
            foodieApiUtil
                .reserveDeliverySlot(selectedSlot.id)
                .retryWhen(RetryWithDelayObservable(RETRY_COUNT, TIME_TO_RETRY))
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(
                    { response ->
                        if (response.status != HttpURLConnection.HTTP_OK) {
                            showError()
                            return@subscribe
                        }

                        // The reservation is saved locally before the store change starts.
                        saveReservationLocally(selectedPlace, response.message.reservation, selectedSlot)
                        placeUtil
                            .changeStore(selectedPlace.place.storeGuid)
                            .subscribeOn(Schedulers.io())
                            .observeOn(AndroidSchedulers.mainThread())
                            .subscribe({ view.onReserved() }, { view.onReserved() }, { view.onReserved() })
                    },
                    { showError() }
                )
        )
    }

    private fun fetchSlots(place: Place, isLoyal: Boolean) {
        // The store guid is sent only when there is no pickup location id; a pickup request
        // carries just the location id.
        val payload = DeliverySlotPayload(
            place.storeGuid.takeIf { place.pickupLocationId == null },
            place.pickupLocationId,
            place.latitude,
            place.longitude,
            isLoyal
        )

        subscription.add(
            foodieApiUtil
                .getDeliverySlots(payload)
                .retryWhen(RetryWithDelayObservable(RETRY_COUNT, TIME_TO_RETRY))
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({ response ->
                    view.showLoader(false)
                    // The loader was already hidden above, so only the error is shown here.
                    if (response.status != HttpURLConnection.HTTP_OK) {
                        view.showError()
                        return@subscribe
                    }

                    // Grouping relies on this sort, because buildHeaderToSlots starts a new group
                    // only when a slot falls on a later day than the current one.
                    headerToSlots = buildHeaderToSlots(
                        place,
                        response.message.delivery.slots.sortedWith(DateTimeUtil.deliverySlotTimeComparator())
                    )

                    // The first two days start expanded
                    headerToSlots.keys.toList().take(2).forEach { it.expanded = true }
                    view.showSlots(getSlotItems(headerToSlots))
                    // The transition lookup starts only after slots were shown successfully.
                    fetchTransitionData()
                }, { showError() })
        )
    }

    /**
     * Flattens headers and rows for the list; headers A (expanded, rows r1, r2) and B (collapsed)
     * give [A, r1, r2, B].
     */
    private fun getSlotItems(headerToSlots: LinkedHashMap<SlotHeader, List<SlotRow>>): List<SlotItem> {
        return buildList {
            for ((header, slots) in headerToSlots) {
                addAll(listOf(header) + (if (header.expanded) slots else emptyList()))
            }
        }
    }

    private fun saveReservationLocally(place: SelectedPlace, reservation: DeliverySlotReservation, slot: Slot) {
        reservationUtil.reserve(place, SlotReservation(
            slotId = slot.id,
            storeGuid = reservation.pickupLocation?.storeGuid ?: reservation.store?.guid ?: "",
            name = reservation.pickupLocation?.name ?: reservation.store?.name ?: "",
            pickupLocationId = reservation.slot.pickupLocationId,
            pickupLocationAddress = reservation.pickupLocation?.address,
            deliveryType = if (reservation.slot.deliveryType == PlaceUtil.DELIVERY) DeliveryType.DELIVERY else DeliveryType.PICKUP,
            deliveryDate = reservation.deliveryDate,
            startTime = slot.startTime,
            endTime = slot.endTime,
            token = reservation.token,
            expirationTime = reservation.expirationTime,
            price = slot.price + slot.collectionPrice,
            payment = reservation.pickupLocation?.paymentMethods ?: reservation.store?.paymentMethods
                    ?: PaymentMethods.empty(),
        ))
    }

    // Groups the sorted slots by day; for places with only online payment the grouping
    // stops at the first new day beyond the online payment period.
    private fun buildHeaderToSlots(place: Place, slots: List<Slot>): LinkedHashMap<SlotHeader, List<SlotRow>> {
        // One week in milliseconds: 7 * 24 * 60 * 60 * 1000 = 604,800,000, which fits in an Int.
        val maxDateAllowToShow = System.currentTimeMillis() + MAX_ALLOWED_TIME_PERIOD
        // Acts as the current day; it starts at now and is moved to the first slot of each new
        // day.
        val today = DateTimeUtil.now()
        val result = linkedMapOf<SlotHeader, List<SlotRow>>()
        var slotsPerDay: MutableList<Slot> = mutableListOf()

        for (slot in slots) {
            val slotCalendar = DateTimeUtil.getCalendar(slot.startTime)
            // The first slot of a new day is taken without the window check; later slots of the
            // same day fall to the else branch and are kept only within the window.
            if (isLaterDay(slotCalendar, today)) {
                if (slotsPerDay.isNotEmpty()) {
                    result[SlotHeader(slotsPerDay[0].startTime, false)] = slotsPerDay.map { SlotRow(it) }
                    if (place.hasOnlyOnlinePayment) {
                        // The previous day was already stored above; clearing slotsPerDay before
                        // the break keeps this later day out of the final flush.
                        if (slotCalendar.time.time > maxDateAllowToShow) {
                            slotsPerDay = mutableListOf()
                            break
                        }
                    }
                }

                slotsPerDay = mutableListOf(slot)
                // Moving the reference to this day makes further slots of the same day fail
                // isLaterDay.
                today.timeInMillis = slotCalendar.timeInMillis
            } else {
                if (slotCalendar.time.time <= maxDateAllowToShow) {
                    slotsPerDay.add(slot)
                }
            }
        }

        // Flushes the last day, which no later slot triggered.
        if (slotsPerDay.isNotEmpty()) {
            result[SlotHeader(slotsPerDay[0].startTime, false)] = slotsPerDay.map { SlotRow(it) }
        }

        return result
    }

    /**
     * Compares year first, then day of year; Jan 1 against Dec 31 of the year before is true
     * through the year test.
     */
    private fun isLaterDay(day: Calendar, reference: Calendar): Boolean {
        val dayYear = day.get(Calendar.YEAR)
        val referenceYear = reference.get(Calendar.YEAR)
        return dayYear > referenceYear ||
            (dayYear == referenceYear && day.get(Calendar.DAY_OF_YEAR) > reference.get(Calendar.DAY_OF_YEAR))
    }

    /**
     * Uses the same one-week window as buildHeaderToSlots, measured from the moment of selection.
     */
    private fun isSlotFurtherThanMaxOnlinePaymentPeriod(slot: Slot): Boolean {
        return DateTimeUtil.getCalendar(slot.startTime).time.time >
            (System.currentTimeMillis() + MAX_ALLOWED_TIME_PERIOD)
    }

    /**
     * No retry here; a non-OK status or an error is ignored, and the popup shows only for a
     * transitioned store with a config.
     */
    private fun fetchTransitionData() {
        subscription.add(
            foodieApiUtil
                .getStore(selectedPlace.place.storeGuid)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({ response ->
                    if (response.status != HttpURLConnection.HTTP_OK) {
                        return@subscribe
                    }

                    val store = response.message.store
                    if (store.transitioned) {
                        val transitionConfig = store.transitionConfig
                        if (transitionConfig != null) {
                            view.showTransitionPopup(transitionConfig)
                        }
                    }
                }, { })
        )
    }

    private fun showError() {
        // Hides the loader first so an error never leaves the spinner running.
        view.showLoader(false)
        view.showError()
    }

    companion object {
        private const val RETRY_COUNT = 3
        /**
         * Passed with RETRY_COUNT to RetryWithDelayObservable for each retried call.
         */
        private const val TIME_TO_RETRY = 3000
        /**
         * Milliseconds, since it is added to System.currentTimeMillis.
         */
        private const val MAX_ALLOWED_TIME_PERIOD = 7 * 24 * 60 * 60 * 1000
    }
}
