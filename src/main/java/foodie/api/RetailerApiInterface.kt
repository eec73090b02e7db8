/*
 * Declares the calls the app makes to the retailer backend for places, pickup and delivery
 * locations, opening times, time slots and orders, with no HTTP binding of its own. Every lookup
 * and create call returns an RxJava Observable of a typed response, so callers pick the threads
 * and chain the steps. Slots work as a round trip: a reserve call yields a
 * SlotReservationResponse, and that same object is what the matching delete call takes to release
 * it.
 */
package foodie.api

import com.google.android.gms.maps.model.LatLng

import foodie.apiresponses.checkout.OrchestrationPayload
import foodie.apiresponses.checkout.OrderListResponse
import foodie.apiresponses.checkout.OrderOrchestrationResponse
import foodie.apiresponses.checkout.OrderPayload
import foodie.apiresponses.checkout.OrderResponse
import foodie.apiresponses.checkout.PostiLocationResponse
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

import java.util.HashMap

import retrofit2.Response

interface RetailerApiInterface {

    fun getPlaces(): Observable<PlacesListResponse>

    fun getPlace(id: String): Observable<PlaceResponse>

    /**
     * The location is nullable, so an implementation must cope with having no coordinates.
     */
    fun getPlacesForPickup(location: LatLng?): Observable<PickupLocationListResponse>

    fun getPlacesForDeliveries(location: LatLng?): Observable<PlacesListResponse>

    fun getPostiPickupLocation(
        courierId: String,
        id: String,
        type: String,
        postcode: String
    ): Observable<PostiLocationResponse>

    fun createOrder(orderPayload: OrderPayload): Observable<OrderResponse>

    /**
     * Returns the raw Retrofit Response with a Void body, so the caller can judge success only by
     * the status code and headers.
     */
    fun finalizeOrder(id: String): Observable<Response<Void>>

    fun getOrder(id: String): Observable<OrderResponse>

    /**
     * Query options go in as string key and value pairs in a HashMap.
     */
    fun getOrders(options: HashMap<String, String>): Observable<OrderListResponse>

    fun getOrderOrchestration(orderOrchestrationPayload: OrchestrationPayload):
            Observable<OrderOrchestrationResponse>

    fun getPlaceOpeningTimes(id: String): Observable<OpeningTimesResponse>

    fun getPlaceWeeklyOpeningTimes(
        id: String,
        week: String
    ): Observable<OpeningTimesResponse>

    fun reservePickupSlot(
        id: String,
        slot: Slot
    ): Observable<SlotReservationResponse>

    fun getPickupLocation(
        id: String,
        pickupId: String
    ): Observable<PickupLocationResponse>

    fun getDeliverySlots(
        id: String,
        deliveryId: String
    ): Observable<SlotsResponse>

    fun getPickupSlots(
        id: String,
        pickupId: String
    ): Observable<SlotsResponse>

    fun getDeliverySlot(
        id: String,
        deliveryId: String,
        slotId: String
    ): Observable<SlotResponse>

    fun getPickupSlot(
        id: String,
        pickupId: String,
        slotId: String
    ): Observable<SlotResponse>

    fun reserveDeliverySlot(
        id: String,
        slot: Slot
    ): Observable<SlotReservationResponse>

    /**
     * Completable signals only completion or failure, since a release returns no body.
     */
    fun deleteReservedDeliverySlot(
        id: String,
        slotReservationResponse: SlotReservationResponse
    ): Completable

    fun deleteReservedPickupSlot(
        id: String,
        slotReservationResponse: SlotReservationResponse
    ): Completable
}
