/*
 * Implements RetailerApiInterface by forwarding each call to a RetailerApi client built for
 * baseUrl, and returns the client's Rx streams unchanged. Many methods pass straight through. The
 * others first build a string query map or a request body, such as a page size, a geographic
 * filter, a date window or a slot payload. Slots follow a fixed order: list them, reserve one
 * using a Slot from that list, then release it with the SlotReservationResponse that the
 * reservation returned. No state is kept apart from the shared client.
 */
package foodie.util

import com.google.android.gms.maps.model.LatLng

import foodie.InternalConfig
import foodie.api.RetailerApi
import foodie.api.RetailerApiInterface
import foodie.apiresponses.checkout.OrchestrationPayload
import foodie.apiresponses.checkout.OrderListResponse
import foodie.apiresponses.checkout.OrderOrchestrationResponse
import foodie.apiresponses.checkout.OrderPayload
import foodie.apiresponses.checkout.OrderResponse
import foodie.apiresponses.checkout.PostiLocationResponse
import foodie.apiresponses.checkout.ReserveSlotPayload
import foodie.apiresponses.checkout.SlotPayload
import foodie.apiresponses.store.OpeningTimesResponse
import foodie.apiresponses.store.PickupLocationListResponse
import foodie.apiresponses.store.PickupLocationResponse
import foodie.apiresponses.store.PlaceResponse
import foodie.apiresponses.store.PlacesListResponse
import foodie.apiresponses.store.Slot
import foodie.apiresponses.store.SlotReservationResponse
import foodie.apiresponses.store.SlotResponse
import foodie.apiresponses.store.SlotsResponse

import io.reactivex.Completable
import io.reactivex.Observable

import retrofit2.Response

class RetailerApiUtil(private val baseUrl: String) : RetailerApiInterface {

    /**
     * The client is built on the first API call rather than at construction, and every method then
     * reuses it. Kotlin's default lazy is synchronized, so concurrent first calls still create
     * only one client.
     */
    private val retailerApiServe: RetailerApi by lazy { RetailerApi.create(baseUrl) }

    override fun createOrder(orderPayload: OrderPayload): Observable<OrderResponse> {
        return retailerApiServe.createOrder(orderPayload)
    }

    override fun getOrderOrchestration(orderOrchestrationPayload: OrchestrationPayload): Observable<OrderOrchestrationResponse> {
        return retailerApiServe.getOrderOrchestration(orderOrchestrationPayload)
    }

    override fun getOrder(id: String): Observable<OrderResponse> {
        return retailerApiServe.getOrder(id)
    }

    override fun finalizeOrder(id: String): Observable<Response<Void>> {
        return retailerApiServe.finalizeOrder(id)
    }

    override fun getOrders(options: HashMap<String, String>): Observable<OrderListResponse> {
        return retailerApiServe.getOrders(options)
    }

    /**
     * Only page_size is always sent, so a null location means the request has no geographic
     * filter. With a location, the coordinates go out in their Double string form, e.g. latitude
     * 60.17 becomes "60.17". The radius is read from InternalConfig at call time.
     */
    override fun getPlacesForPickup(location: LatLng?): Observable<PickupLocationListResponse> {
        val options = HashMap<String, String>()
        options["page_size"] = "1000"
        if (location != null) {
            options["longitude"] = "" + location.longitude
            options["latitude"] = "" + location.latitude
            options["radius"] = "" + InternalConfig.storeSearchDistance
        }
        return retailerApiServe.getPlacesForPickup(options)
    }

    /**
     * Builds the same query as getPlacesForPickup but calls the delivery places endpoint.
     */
    override fun getPlacesForDeliveries(location: LatLng?): Observable<PlacesListResponse> {
        val options = HashMap<String, String>()
        options["page_size"] = "1000"
        if (location != null) {
            options["longitude"] = "" + location.longitude
            options["latitude"] = "" + location.latitude
            options["radius"] = "" + InternalConfig.storeSearchDistance
        }
        return retailerApiServe.getPlacesForDeliveries(options)
    }

    /**
     * Unlike the location searches, this asks for up to 3000 places per page, limits results to
     * the grocery chain type and applies no location filter.
     */
    override fun getPlaces(): Observable<PlacesListResponse> {
        val options = HashMap<String, String>()
        options["page_size"] = "3000"
        options["chain_type"] = "grocery"
        return retailerApiServe.getPlaces(options)
    }

    override fun getPlace(id: String): Observable<PlaceResponse> {
        return retailerApiServe.getPlace(id)
    }

    override fun getPlaceOpeningTimes(id: String): Observable<OpeningTimesResponse> {
        return retailerApiServe.getPlaceOpeningTimes(id)
    }

    /**
     * The week string is sent unchanged as the week query parameter and is not checked here.
     */
    override fun getPlaceWeeklyOpeningTimes(id: String, week: String): Observable<OpeningTimesResponse> {
        val datesParam = HashMap<String, String>()
        datesParam["week"] = week
        return retailerApiServe.getPlaceWeeklyOpeningTimes(id, datesParam)
    }

    /**
     * The window runs from the current date to one month ahead, as Util computes them at call
     * time, so any later slot is not returned. getPickupSlots uses the same window.
     */
    override fun getDeliverySlots(id: String, deliveryId: String): Observable<SlotsResponse> {
        val options = HashMap<String, String>()
        options["page_size"] = "1000"
        options["starts_at"] = Util.getCurrentDate()
        options["ends_at"] = Util.getOneMonthFromNow()
        return retailerApiServe.getDeliverySlots(id, deliveryId, options)
    }

    override fun getDeliverySlot(id: String, deliveryId: String, slotId: String): Observable<SlotResponse> {
        return retailerApiServe.getDeliverySlot(id, deliveryId, slotId)
    }

    /**
     * The body carries only the slot's date, while deliveryAreaGroupId and the slot id go into the
     * call as strings. The Slot must therefore come from a delivery slot listing that fills
     * deliveryAreaGroupId.
     */
    override fun reserveDeliverySlot(id: String, slot: Slot): Observable<SlotReservationResponse> {
        val reserveSlotPayload = ReserveSlotPayload(SlotPayload(slot.date))
        return retailerApiServe.reserveDeliverySlot(id,slot.deliveryAreaGroupId.toString(), slot.id.toString(), reserveSlotPayload)
    }

    /**
     * Releasing a slot needs the reservation token, so this takes the whole response from
     * reserveDeliverySlot and reads both the slot's ids and the token from its data.
     */
    override fun deleteReservedDeliverySlot(id: String, slotReservationResponse: SlotReservationResponse): Completable {
        return slotReservationResponse.data.slot.let { slot -> retailerApiServe.deleteReservedDeliverySlot(id,slot.deliveryAreaGroupId.toString(), slot.id.toString(), slotReservationResponse.data.token) }
    }

    override fun getPickupLocation(id: String, pickupId: String): Observable<PickupLocationResponse> {
        return retailerApiServe.getPickupLocation(id, pickupId)
    }

    override fun getPickupSlots(id: String, pickupId: String): Observable<SlotsResponse> {
        val options = HashMap<String, String>()
        options["page_size"] = "1000"
        options["starts_at"] = Util.getCurrentDate()
        options["ends_at"] = Util.getOneMonthFromNow()
        return retailerApiServe.getPickupSlots(id, pickupId, options)
    }

    override fun getPickupSlot(id: String, pickupId: String, slotId: String): Observable<SlotResponse> {
        return retailerApiServe.getPickupSlot(id, pickupId, slotId)
    }

    /**
     * Works like reserveDeliverySlot, but the slot is addressed by its pickupLocationId instead of
     * a delivery area group.
     */
    override fun reservePickupSlot(id: String, slot: Slot): Observable<SlotReservationResponse> {
        val reserveSlotPayload = ReserveSlotPayload(SlotPayload(slot.date))
        return retailerApiServe.reservePickupSlot(id,slot.pickupLocationId.toString(), slot.id.toString(), reserveSlotPayload)
    }

    override fun deleteReservedPickupSlot(id: String, slotReservationResponse: SlotReservationResponse): Completable {
        return slotReservationResponse.data.slot.let { slot ->
            retailerApiServe.deleteReservedPickupSlot(
                id,
                slot.pickupLocationId.toString(),
                slot.id.toString(),
                slotReservationResponse.data.token
            )
        }
    }

    /**
     * type and postcode become the types and postcode query parameters, while courierId and id are
     * passed through as given.
     */
    override fun getPostiPickupLocation(courierId: String, id: String, type: String, postcode: String): Observable<PostiLocationResponse> {
        val options = HashMap<String, String>()
        options["types"] = type
        options["postcode"] = postcode
        return retailerApiServe.getPostiPickupLocation(courierId, id, options)
    }
}
