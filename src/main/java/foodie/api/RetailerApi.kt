/*
 * Describes a retail REST service as a Retrofit interface and builds a ready client for it through
 * the companion's create(baseURL). The calls cover places and their opening times, delivery and
 * pickup slots with reservation and release, courier pickup locations, and orders, including
 * orchestration, sub-orders, finalizing and search. create sets up OkHttp with body logging, a
 * header interceptor carrying the retail credentials, a Stetho network interceptor and fixed
 * timeouts. It then sets up Retrofit with Gson for bodies and the RxJava2 adapter, so each call
 * returns an Observable or a Completable. Slots are held with a POST and released with a DELETE
 * keyed by a token.
 */
package foodie.api

import com.facebook.stetho.okhttp3.StethoInterceptor
import com.google.gson.JsonObject

import foodie.apiresponses.checkout.OrchestrationPayload
import foodie.apiresponses.checkout.OrderListResponse
import foodie.apiresponses.checkout.OrderOrchestrationResponse
import foodie.apiresponses.checkout.OrderPayload
import foodie.apiresponses.checkout.OrderResponse
import foodie.apiresponses.checkout.PostiLocationResponse
import foodie.apiresponses.checkout.ReserveSlotPayload
import foodie.apiresponses.store.OpeningTimesResponse
import foodie.apiresponses.store.PickupLocationListResponse
import foodie.apiresponses.store.PickupLocationResponse
import foodie.apiresponses.store.PlaceResponse
import foodie.apiresponses.store.PlacesListResponse
import foodie.apiresponses.store.SlotReservationResponse
import foodie.apiresponses.store.SlotResponse
import foodie.apiresponses.store.SlotsResponse
import foodie.util.ConfigUtil

import io.reactivex.Completable
import io.reactivex.Observable

import java.util.concurrent.TimeUnit

import okhttp3.Interceptor
import okhttp3.OkHttpClient
import okhttp3.logging.HttpLoggingInterceptor

import retrofit2.Response
import retrofit2.Retrofit
import retrofit2.adapter.rxjava2.RxJava2CallAdapterFactory
import retrofit2.converter.gson.GsonConverterFactory
import retrofit2.http.Body
import retrofit2.http.DELETE
import retrofit2.http.GET
import retrofit2.http.PATCH
import retrofit2.http.POST
import retrofit2.http.Path
import retrofit2.http.QueryMap

/**
 * This interface contains all REST calls possible for the retail api
 */
interface RetailerApi {

    companion object {
        /**
         * baseURL must end in a slash, because Retrofit's build() rejects a base URL whose path
         * does not. Relative paths such as places/{id} are then appended to it.
         */
        fun create(baseURL: String): RetailerApi {
            val logging = HttpLoggingInterceptor()
            logging.level = HttpLoggingInterceptor.Level.BODY

            val httpClient = OkHttpClient.Builder()
            // Application interceptors run in the order they are added. The logger therefore sees
            // each request before the credential headers are attached and does not print them,
            // while the Stetho network interceptor runs after both and sees the final headers.
            httpClient.addInterceptor(logging)
            httpClient.addInterceptor(getInterceptor())
            httpClient.addNetworkInterceptor(StethoInterceptor())
            // Each call gets a 40 s connect timeout and a 50 s read timeout; the write timeout
            // keeps OkHttp's default.
            httpClient.connectTimeout(40, TimeUnit.SECONDS)
            httpClient.readTimeout(50, TimeUnit.SECONDS)

            val retrofit = Retrofit.Builder()
                    .addCallAdapterFactory(RxJava2CallAdapterFactory.create())
                    .addConverterFactory(GsonConverterFactory.create())
                    .client(httpClient.build())
                    .baseUrl(baseURL)
                    .build()

            // Retrofit backs the interface with a dynamic proxy. Each Observable method emits one
            // parsed body, or errors with HttpException on a non-2xx status.
            return retrofit.create(RetailerApi::class.java)
        }

        // Adds the retail API credentials to every request
        private fun getInterceptor(): Interceptor {
            // ConfigUtil is constructed anew for each header on each request, so the values are
            // read when the request is sent rather than fixed at create time. addHeader appends,
            // leaving any existing header of the same name in place.
            return Interceptor { chain ->
                val original = chain.request()
                val request = original.newBuilder()
                        .addHeader("DG-Auth-Token", ConfigUtil().getRetailClientSecret())
                        .addHeader("DG-Api-Key", ConfigUtil().getRetailClientId())
                        .addHeader("DG-Organization-Id", ConfigUtil().getRetailOrganizationId())
                        .build()
                chain.proceed(request)
            }
        }
    }

    @GET("dts/places/{place_id}/delivery-area-groups/{id}/delivery-slots")
    fun getDeliverySlots(@Path("place_id", encoded = true) shoppingAddressGuid: String, @Path("id", encoded = true) deliveryAreaId: String,
                         @QueryMap options: Map<String, String>): Observable<SlotsResponse>

    @GET("dts/places/{place_id}/delivery-area-groups/{delivery-area-group_id}/delivery-slots/{id}")
    fun getDeliverySlot(@Path("place_id", encoded = true) shoppingAddressGuid: String, @Path("delivery-area-group_id", encoded = true) deliveryAreaId: String,
                        @Path("id", encoded = true) deliverySlotId: String): Observable<SlotResponse>

    @POST("dts/places/{place_id}/delivery-area-groups/{delivery-area-group_id}/delivery-slots/{id}/reservation")
    fun reserveDeliverySlot(@Path("place_id", encoded = true) shoppingAddressGuid: String, @Path("delivery-area-group_id", encoded = true) deliveryAreaId: String,
                            @Path("id", encoded = true) deliverySlotId: String, @Body reserveSlotPayload: ReserveSlotPayload): Observable<SlotReservationResponse>

    /**
     * The Completable only signals success or failure; any response body is discarded.
     */
    @DELETE("dts/places/{place_id}/delivery-area-groups/{delivery-area-group_id}/delivery-slots/{id}/reservation/{token}")
    fun deleteReservedDeliverySlot(@Path("place_id", encoded = true) shoppingAddressGuid: String, @Path("delivery-area-group_id", encoded = true) deliveryAreaId: String,
                                   @Path("id", encoded = true) deliverySlotId: String, @Path("token", encoded = true) token: String): Completable

    @GET("dts/places/{id}/pickup-locations")
    fun getPickupLocationForPlace(@Path("id", encoded = true) shoppingAddressGuid: String, @QueryMap options: Map<String, String>): Observable<PickupLocationListResponse>

    @GET("places/{id}")
    fun getPlace(@Path("id", encoded = true) shoppingAddressGuid: String): Observable<PlaceResponse>

    /**
     * The leading slash makes this path absolute. With a base URL whose path is /api/, the call
     * goes to /v1/couriers/... on the same host, dropping the base path that every other call
     * keeps.
     */
    @GET("/v1/couriers/{courier_id}/services/{id}/locations")
    fun getPostiPickupLocation(@Path("courier_id", encoded = true) courierId: String, @Path("id", encoded = true) serviceId: String,
                               @QueryMap options: Map<String, String>): Observable<PostiLocationResponse>

    @GET("places/{id}/opening-times")
    fun getPlaceOpeningTimes(@Path("id", encoded = true) shoppingAddressGuid: String): Observable<OpeningTimesResponse>

    /**
     * Hits the same endpoint as getPlaceOpeningTimes; the two differ only in the query map sent.
     */
    @GET("places/{id}/opening-times")
    fun getPlaceWeeklyOpeningTimes(@Path("id", encoded = true) shoppingAddressGuid: String, @QueryMap options: Map<String, String>): Observable<OpeningTimesResponse>

    @GET("dts/places/{place_id}/pickup-locations/{pickup_location_id}/pickup-slots/{id}")
    fun getPickupSlot(@Path("place_id", encoded = true) shoppingAddressGuid: String, @Path("pickup_location_id", encoded = true) pickupLocationGuid: String,
                      @Path("id", encoded = true) pickupSlotId: String): Observable<SlotResponse>

    @POST("dts/places/{place_id}/pickup-locations/{pickup_location_id}/pickup-slots/{id}/reservation")
    fun reservePickupSlot(@Path("place_id", encoded = true) shoppingAddressGuid: String, @Path("pickup_location_id", encoded = true) pickupLocationGuid: String,
                          @Path("id", encoded = true) pickupSlotId: String, @Body reserveSlotPayload: ReserveSlotPayload): Observable<SlotReservationResponse>

    @DELETE("dts/places/{place_id}/pickup-locations/{pickup_location_id}/pickup-slots/{id}/reservation/{token}")
    fun deleteReservedPickupSlot(@Path("place_id", encoded = true) shoppingAddressGuid: String, @Path("pickup_location_id", encoded = true) pickupLocationGuid: String,
                                 @Path("id", encoded = true) pickupSlotId: String, @Path("token", encoded = true) token: String): Completable

    @GET("dts/places/{place_id}/pickup-locations/{id}")
    fun getPickupLocation(@Path("place_id", encoded = true) shoppingAddressGuid: String, @Path("id", encoded = true) pickupLocationId: String): Observable<PickupLocationResponse>

    @GET("dts/places/{place_id}/pickup-locations/{id}/pickup-slots")
    fun getPickupSlots(@Path("place_id", encoded = true) shoppingAddressGuid: String, @Path("id", encoded = true) pickupLocationId: String, @QueryMap options: Map<String, String>): Observable<SlotsResponse>

    @GET("places")
    fun getPlaces(@QueryMap options: Map<String, String>): Observable<PlacesListResponse>

    @GET("dts/places/for/deliveries")
    fun getPlacesForDeliveries(@QueryMap options: Map<String, String>): Observable<PlacesListResponse>

    @GET("dts/places/for/pickup")
    fun getPlacesForPickup(@QueryMap options: Map<String, String>): Observable<PickupLocationListResponse>

    @POST("orders/orchestration")
    fun getOrderOrchestration(@Body orderOrchestrationPayload: OrchestrationPayload): Observable<OrderOrchestrationResponse>

    @POST("orders")
    fun createOrder(@Body orderPayload: OrderPayload): Observable<OrderResponse>

    @GET("orders/{id}")
    fun getOrder(@Path("id", encoded = true) orderId: String): Observable<OrderResponse>

    /**
     * Sends a whole OrderResponse as the PATCH body. Gson writes every non-null field of it, so
     * unchanged fields are sent as well.
     */
    @PATCH("orders/{id}")
    fun modifyOrder(@Path("id", encoded = true) orderId: String, @Body order: OrderResponse): Observable<OrderResponse>

    /**
     * Response<Void> makes the Observable emit for any HTTP status, so callers must check
     * isSuccessful themselves; only network or I/O failures arrive as errors.
     */
    @PATCH("orders/{id}/finalize")
    fun finalizeOrder(@Path("id", encoded = true) orderId: String): Observable<Response<Void>>


    @DELETE("orders/{id}")
    fun deleteOrder(@Path("id", encoded = true) orderId: String): Observable<OrderResponse>

    /**
     * The body is a raw Gson JsonObject written out as it stands, with no typed payload class.
     */
    @POST("orders/{id}/suborders")
    fun createSubOrder(@Path("id", encoded = true) orderId: String, @Body options: JsonObject): Observable<OrderResponse>

    @GET("orders/search")
    fun searchOrders(@QueryMap options: Map<String, String>): Observable<OrderResponse>

    @GET("orders")
    fun getOrders(@QueryMap options: Map<String, String>): Observable<OrderListResponse>

}
