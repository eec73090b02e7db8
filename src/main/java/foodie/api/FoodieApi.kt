/*
 * Declares the Retrofit service for the Foodie backend and the factory that builds the single
 * OkHttp client every call goes through. Outgoing requests pass a stack of application
 * interceptors that rebuild the URL and attach fixed credential headers. Responses come back
 * through interceptors that reshape certain JSON bodies before Gson maps them onto the response
 * classes. entry/search2 bodies get object prices moved to pricehash and nested product_locations
 * lifted to the product, order/info bodies get string notes moved to notesStringList, and any body
 * whose JSON status is 401 or 440 starts a token refresh. Every endpoint returns an RxJava
 * Observable for a path resolved against the configured base URL.
 */
package foodie.api

import com.facebook.stetho.okhttp3.StethoInterceptor

import foodie.apiresponses.brand.BrandListResponse
import foodie.apiresponses.cart.CartResponse
import foodie.apiresponses.cart.CartStatusResponse
import foodie.apiresponses.cart.MessageResponse
import foodie.apiresponses.cart.SavedCartsResponse
import foodie.apiresponses.category.CategoryResponse
import foodie.apiresponses.checkout.DeliverySlotResponse
import foodie.apiresponses.customEntry.CustomEntrySetResponse
import foodie.apiresponses.entry.AlternativesResponse
import foodie.apiresponses.entry.EntryListResponse
import foodie.apiresponses.entry.EntryResponse
import foodie.apiresponses.entry.FavouriteResponse
import foodie.apiresponses.entry.ProductInventoryResponse
import foodie.apiresponses.entry.SuggestionResponse
import foodie.apiresponses.entry.Variants
import foodie.apiresponses.foodieCheckout.CheckAddressResponse
import foodie.apiresponses.foodieCheckout.CheckDiscountCodeResponse
import foodie.apiresponses.foodieCheckout.CollectionStoresResponse
import foodie.apiresponses.foodieCheckout.FoodieOrderPriceResponse
import foodie.apiresponses.foodieCheckout.NewOrderResponse
import foodie.apiresponses.foodieCheckout.OrderAvailabilityResponse
import foodie.apiresponses.foodieCheckout.OrderCheckoutResponse
import foodie.apiresponses.foodieCheckout.OrderDeliverySlotsResponse
import foodie.apiresponses.foodieCheckout.OrderStoreInfo
import foodie.apiresponses.foodieCheckout.SelectDeliverySlotResponse
import foodie.apiresponses.foodieCheckout.StorePaymentMethodFeesResponse
import foodie.apiresponses.order.FoodieOrder
import foodie.apiresponses.order.FoodieOrderCancelResponse
import foodie.apiresponses.order.FoodieOrderListResponse
import foodie.apiresponses.order.OrderEditResponse
import foodie.apiresponses.order.OrderReserveDeliverySlotResponse
import foodie.apiresponses.recipe.RecipeFiltersResponse
import foodie.apiresponses.recipe.RecipeIngredientsResponse
import foodie.apiresponses.recipe.RecipeListResponse
import foodie.apiresponses.recipe.RecipeRecommendationsList
import foodie.apiresponses.recipe.RecipeResponse
import foodie.apiresponses.reservation.CancelSlotReservationResponse
import foodie.apiresponses.reservation.DeliveryStoresResponse
import foodie.apiresponses.reservation.ExtendSlotReservationResponse
import foodie.apiresponses.reservation.PickupLocationsResponse
import foodie.apiresponses.search.Search2Response
import foodie.apiresponses.store.SelectedStoreResponse
import foodie.apiresponses.store.StoreListResponse
import foodie.apiresponses.store.StoreOwnerResponse
import foodie.apiresponses.store.TransitionedStoresResponse
import foodie.apiresponses.tenant.TenantListResponse
import foodie.apiresponses.user.LogUserPayload
import foodie.apiresponses.user.RegisterPayload
import foodie.apiresponses.user.RegisterResponse
import foodie.apiresponses.user.SmartCartResponse
import foodie.apiresponses.user.TransitionResponsePayload
import foodie.apiresponses.user.UserDeliveryAddressesResponse
import foodie.apiresponses.user.UserFamilyMembersInvitationResponse
import foodie.apiresponses.user.UserFamilyMembersResponse
import foodie.apiresponses.user.UserResponse
import foodie.apiresponses.wallet.DigitalWalletEditResponse
import foodie.apiresponses.wallet.DigitalWalletResponse
import foodie.util.ConfigUtil

import io.reactivex.Observable

import java.util.concurrent.TimeUnit

import okhttp3.Interceptor
import okhttp3.OkHttpClient
import okhttp3.RequestBody
import okhttp3.ResponseBody
import okhttp3.logging.HttpLoggingInterceptor

import org.json.JSONObject

import retrofit2.Response
import retrofit2.Retrofit
import retrofit2.adapter.rxjava2.RxJava2CallAdapterFactory
import retrofit2.converter.gson.GsonConverterFactory
import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.POST
import retrofit2.http.QueryMap

/**
 * Retrofit generates the implementation from these annotated methods; obtain it only through
 * create(), because the body rewrites and auth headers live in the client built there.
 */
interface FoodieApi {
    companion object {
        /**
         * Each call builds a fresh OkHttpClient and Retrofit, so each returned service has its own
         * connection pool; keep and reuse one instance instead of calling this per request.
         */
        fun create(): FoodieApi {
            // Level NONE makes this interceptor pass traffic through without logging anything;
            // raising the level would log requests after the URL rebuild and auth headers, since
            // those interceptors sit below it.
            val logging = HttpLoggingInterceptor()
            logging.level = HttpLoggingInterceptor.Level.NONE

            // Application interceptors wrap each other in the order added. The request passes the
            // token check first and gains auth headers last, while the response unwinds in
            // reverse. productLocations therefore rewrites an entry/search2 body before priceHash
            // parses it, and the token check sees the final rewritten body. The Stetho network
            // interceptor sits below all of them. Connect timeout is 40 s and read timeout 50 s.
            val httpClient = OkHttpClient.Builder()
                    .addInterceptor(expiredTokenRefreshInterceptor())
                    .addInterceptor(priceHashModifyInterceptor())
                    .addInterceptor(entryNotesModifyInterceptor())
                    .addInterceptor(productLocationsModifyInterceptor())
                    .addInterceptor(logging)
                    .addInterceptor(urlEncodingInterceptor())
                    .addInterceptor(authenticationHeadersInterceptor())
                    .addNetworkInterceptor(StethoInterceptor())
                    .connectTimeout(40, TimeUnit.SECONDS)
                    .readTimeout(50, TimeUnit.SECONDS)

            // RxJava2CallAdapterFactory.create() yields synchronous Observables: the HTTP call
            // runs on whichever thread subscribes, so callers must pick their own scheduler with
            // subscribeOn. Gson converts the bodies only after the interceptors have rewritten
            // them.
            val retrofit = Retrofit.Builder()
                    .addCallAdapterFactory(RxJava2CallAdapterFactory.create())
                    .addConverterFactory(GsonConverterFactory.create())
                    .client(httpClient.build())
                    .baseUrl(ConfigUtil().getHttpBase())
                    .build()

            // Retrofit validates each annotated method lazily, the first time it is invoked, so a
            // bad annotation surfaces at call time rather than here.
            return retrofit.create(FoodieApi::class.java)
        }

        /**
         * Product prices in 'entry/search2' responses can be a double or an object; objects are moved to 'pricehash'
         */
        private fun priceHashModifyInterceptor(): Interceptor {
            return Interceptor { chain: Interceptor.Chain ->
                val request = chain.request()
                // proceed() runs before any check, so this interceptor never changes the request
                // and only acts on what comes back.
                val response = chain.proceed(request)
                // Matching uses contains() on the path, so any path that includes entry/search2 is
                // rewritten, not only an exact match.
                val path = request.url()
                        .url().path

                if (path.contains("entry/search2")) {
                    // string() reads the whole body into memory and consumes the stream, which is
                    // why a new body is built from the text rather than returning the original
                    // one.
                    val responseString = response
                            ?.body()
                            ?.string()

                    // Only HTTP 200 bodies are reshaped; any other code skips checkPriceHash.
                    val httpResponse = if (response.code() == 200) {
                        checkPriceHash(responseString, response)
                    } else {
                        response
                    }
                    httpResponse.body()?.close()

                    return@Interceptor httpResponse
                }
                return@Interceptor response
            }
        }

        /**
         * Rebuilds the request URL from its URI string
         */
        private fun urlEncodingInterceptor(): Interceptor {
            // Replacing the URL with its java.net.URI string rebuilds the HttpUrl after whatever
            // normalisation HttpUrl.uri() applies; newBuilder() keeps the method, headers and
            // body.
            return Interceptor { chain ->
                val originalRequest = chain.request()
                val newRequest = originalRequest.newBuilder()
                        .url(originalRequest.url().uri().toString())
                        .build()
                chain.proceed(newRequest)
            }
        }

        /**
         * Expects the text to be a JSON object whose "message" object may hold a "products" array,
         * then serialises the whole tree again. Example: a product {"price":{...}} becomes
         * {"pricehash":{...}}, while {"price":2.5} stays, so price can keep a numeric type and
         * pricehash an object type.
         */
        private fun checkPriceHash(result: String?, response: okhttp3.Response): okhttp3.Response {
            val jsonResult = JSONObject(result)
            val responseBody = jsonResult.optJSONObject("message")

            // Without a products key nothing is moved, but the JSON is still serialised again and
            // given a new body.
            if (responseBody.has("products")) {
                val productArray = responseBody.getJSONArray("products")
                val size = productArray.length()

                if (size > 0)
                    for (i in 0 until size) {
                        val json = productArray.getJSONObject(i)
                        // opt() returns the raw value, so only an object-valued price is moved; a
                        // number, a string or a missing price is left untouched.
                        if (json.opt("price") is JSONObject) {
                            json.put("pricehash", json.getJSONObject("price"))
                            json.remove("price")
                        }
                    }
            }

            // The new body keeps the original content type, but its bytes come from the rebuilt
            // JSON, so its length can differ from what the server sent.
            val thisresponseBody = ResponseBody.create(response
                    .body()
                    ?.contentType(), jsonResult.toString())

            // newBuilder() keeps the code, headers and request of the original response; only the
            // body is swapped.
            return response
                    .newBuilder()
                    .body(thisresponseBody)
                    .build()
        }

        /**
         * If the response status is 401 or 440 then we should fetch a new token
         */
        private fun expiredTokenRefreshInterceptor(): Interceptor = Interceptor { chain ->
            val request = chain.request()
            val response = chain.proceed(request)
            // peekBody copies up to Long.MAX_VALUE bytes (in practice the whole body) into memory
            // without consuming it, so the response returned below still has a readable body for
            // Gson.
            val body = response.peekBody(Long.MAX_VALUE)
            // runCatching turns a non-JSON or empty body into null, and both null and a missing
            // status fall back to Int.MIN_VALUE, which never matches the refresh codes.
            val resp = runCatching { JSONObject(body?.string()) }.getOrNull()
            val status = resp?.optInt("status", Int.MIN_VALUE) ?: Int.MIN_VALUE
            // The check reads the status field inside the JSON body, not the HTTP code. Example:
            // an HTTP 200 with body {"status":440} starts a refresh, while an HTTP 401 whose body
            // has no status field does not.
            if (status == 401 || status == 440) {
                // The refresh is only started here. This request is not retried, so the caller
                // still receives the response that carried the expired status.
                TokenJob.refreshAccessTokenJob()
            }
            return@Interceptor response
        }

        /**
         * Added last among the application interceptors, so every request reaches the network with
         * these headers. addHeader appends, so a header a caller already set is sent twice rather
         * than replaced. A new ConfigUtil is created for each value on every request.
         */
        private fun authenticationHeadersInterceptor(): Interceptor = Interceptor { chain ->
            val original = chain.request()

            val request = original.newBuilder()
                    .addHeader("Accept", "application/json")
                    .addHeader("DG-Auth-Token", ConfigUtil().getRetailClientSecret())
                    .addHeader("DG-Api-Key", ConfigUtil().getRetailClientId())
                    .addHeader("DG-Organization-Id", ConfigUtil().getRetailOrganizationId())
                    .build()

            return@Interceptor chain.proceed(request)
        }

        /**
         * This interceptor moves string notes to 'notesStringList' in entry objects of
         * following path 'order/info' response body
         */
        private fun entryNotesModifyInterceptor(): Interceptor {
            return Interceptor { chain: Interceptor.Chain ->
                val request = chain.request()
                // As in the search2 interceptors, the response is obtained first and the request
                // passes through unchanged.
                val response = chain.proceed(request)
                val path = request.url()
                        .url().path

                // Any path containing order/info is rewritten; getOrderDetails is the endpoint
                // below that uses it.
                if (path.contains("order/info")) {
                    val responseString = response
                            ?.body()
                            ?.string()

                    // Non-200 responses skip checkEntryNotes.
                    val httpResponse = if (response.code() == 200) {
                        checkEntryNotes(responseString, response)
                    } else {
                        response
                    }
                    httpResponse.body()?.close()
                    return@Interceptor httpResponse
                }
                return@Interceptor response
            }
        }

        /**
         * The notes for some entities can be in either id list or they can be string notes
         */
        private fun checkEntryNotes(result: String?, response: okhttp3.Response): okhttp3.Response {
            // Walks the "entries" array inside "message". Example: ["a","b"] moves to
            // notesStringList and notes is removed, [3,7] stays under notes. An empty array, or a
            // notes value that is not an array (where optJSONArray gives null), is left as it is.
            val jsonResult = JSONObject(result)
            val responseBody = jsonResult.optJSONObject("message")

            if (responseBody.has("entries")) {
                val entries = responseBody.getJSONArray("entries")
                val size = entries.length()

                if (size > 0) {
                    for (i in 0 until size) {
                        val json = entries.getJSONObject(i)

                        if(json.has("notes")){
                            val notes = json.optJSONArray("notes")

                            if(notes != null && notes.length() > 0){
                                // The type is decided by the first element only, so a mixed array
                                // such as ["a",4] is moved whole.
                                if(notes.get(0) is String){
                                    json.put("notesStringList", json.getJSONArray("notes"))
                                    json.remove("notes")
                                }
                            }
                        }
                    }
                }
            }

            val thisresponseBody = ResponseBody.create(response
                    .body()
                    ?.contentType(), jsonResult.toString())

            return response
                    .newBuilder()
                    .body(thisresponseBody)
                    .build()
        }

        /**
         * This interceptor moves the product_locations list out of the store_product object in json response body of
         * following path 'entry/search2'
         */
        private fun productLocationsModifyInterceptor(): Interceptor {
            return Interceptor { chain: Interceptor.Chain ->
                val request = chain.request()
                val response = chain.proceed(request)
                val path = request.url()
                        .url().path

                // Handles the same entry/search2 responses as priceHashModifyInterceptor. Because
                // it was added later, it rewrites the body before that interceptor parses it, so
                // both changes end up in the final JSON.
                if (path.contains("entry/search2")) {
                    val responseString = response
                            ?.body()
                            ?.string()

                    val httpResponse = if (response.code() == 200) {
                        checkProductLocations(responseString, response)
                    } else {
                        response
                    }
                    httpResponse.body()?.close()
                    return@Interceptor httpResponse
                }
                return@Interceptor response
            }
        }

        /**
         * The product locations field for some entities can be in two different json ways as it is sometimes inside
         * store_product object
         */
        private fun checkProductLocations(result: String?, response: okhttp3.Response): okhttp3.Response {
            // Example: {"store_product":{"product_locations":[L]}} becomes
            // {"store_product":{},"product_locations":[L]}. A top-level product_locations the
            // product already had is overwritten by the nested one. Products without
            // store_product, or whose store_product lacks the key, are unchanged.
            val jsonResult = JSONObject(result)
            val responseBody = jsonResult.optJSONObject("message")

            if (responseBody.has("products")) {
                val products = responseBody.getJSONArray("products")
                val size = products.length()

                if (size > 0) {
                    for (i in 0 until size) {
                        val json = products.getJSONObject(i)

                        if(json.has("store_product")){
                            val storeObject = json.getJSONObject("store_product")
                            if(storeObject.has("product_locations")){
                                json.put("product_locations", storeObject.getJSONArray("product_locations"))
                                storeObject.remove("product_locations");
                            }
                        }
                    }
                }
            }

            val thisresponseBody = ResponseBody.create(response
                    .body()
                    ?.contentType(), jsonResult.toString())

            return response
                    .newBuilder()
                    .body(thisresponseBody)
                    .build()
        }
    }

    /**
     * getEntry and getEntryList call the same path; only the query map the caller sends and the
     * type Gson maps onto differ.
     */
    @GET("entry")
    fun getEntry(@QueryMap options: Map<String, String>): Observable<EntryResponse>

    @GET("entry")
    fun getEntryList(@QueryMap options: Map<String, String>): Observable<EntryListResponse>

    @GET("entry/stock_level")
    fun getInventory(@QueryMap options: Map<String, String>): Observable<ProductInventoryResponse>

    /**
     * The POST body is sent as given. The response passes both search2 rewrites, so
     * Search2Response receives pricehash and top-level product_locations.
     */
    @POST("entry/search2")
    fun getSearchEntries(@Body options: RequestBody): Observable<Search2Response>

    /**
     * Maps onto the same Search2Response type, but this path does not contain entry/search2, so
     * its body reaches Gson without the price or product_locations rewrite.
     */
    @GET("assortment/filter_with_eans")
    fun getMultipleEntry(@QueryMap options: Map<String, String>): Observable<Search2Response>

    @GET("entry/favourites")
    fun getFavouriteEntries(@QueryMap options: Map<String, String>): Observable<SuggestionResponse>

    @GET("entry/alternatives")
    fun getAlternatives(@QueryMap options: Map<String, String>): Observable<AlternativesResponse>

    /**
     * Favourite changes, like the cart and store changes below, are sent as GET with every
     * parameter in the query string.
     */
    @GET("entry/add_favourite")
    fun addFavorite(@QueryMap options: Map<String, String>): Observable<FavouriteResponse>

    @GET("entry/remove_favourite")
    fun removeFavorite(@QueryMap options: Map<String, String>): Observable<FavouriteResponse>

    @GET("entry/suggestions")
    fun getSuggestionEntries(@QueryMap options: Map<String, String>): Observable<SuggestionResponse>

    @GET("entry/neighbours")
    fun getRecommendations(@QueryMap options: Map<String, String>): Observable<AlternativesResponse>

    @GET("user/profile")
    fun getProfile(@QueryMap options: Map<String, String>): Observable<UserResponse>

    /**
     * Same path as getProfile, told apart only by POST and a caller-built body.
     */
    @POST("user/profile")
    fun updateProfile(@Body options: RequestBody): Observable<UserResponse>

    @POST("user/edit_delivery_address")
    fun editDeliveryAddresses(@Body options: RequestBody): Observable<UserDeliveryAddressesResponse>

    @GET("user/smart_cart")
    fun getUserSmartCart(@QueryMap options: Map<String, String>): Observable<SmartCartResponse>

    @GET("user/delivery_addresses")
    fun getProfileDeliveryAddresses(@QueryMap options: Map<String, String>): Observable<UserDeliveryAddressesResponse>

    @GET("user/remove_delivery_address")
    fun removeDeliveryAddress(@QueryMap options: Map<String, String>): Observable<UserDeliveryAddressesResponse>

    @POST("user/add_delivery_address")
    fun addDeliveryAddress(@Body options: RequestBody): Observable<UserDeliveryAddressesResponse>

    @GET("entry/category_children")
    fun getCategories(@QueryMap options: Map<String, String>): Observable<CategoryResponse>

    @GET("pickup_location/in_range")
    fun getPickupLocations(@QueryMap queryMap: Map<String, String?>): Observable<PickupLocationsResponse>

    @GET("shopping_list")
    fun getCart(@QueryMap options: Map<String, String>): Observable<CartResponse>

    /**
     * getUserOrderList and getProcessingOrderList both call order/list; only the query map decides
     * which orders come back.
     */
    @GET("order/list")
    fun getUserOrderList(@QueryMap queryMap: Map<String, String?>): Observable<FoodieOrderListResponse>

    @GET("order/list")
    fun getProcessingOrderList(@QueryMap queryMap: Map<String, String?>): Observable<FoodieOrderListResponse>

    /**
     * order/info bodies pass through the notes rewrite, so FoodieOrder sees string notes under
     * notesStringList and id notes under notes.
     */
    @GET("order/info")
    fun getOrderDetails(@QueryMap queryMap: Map<String, String?>): Observable<FoodieOrder>

    /**
     * The add, update and remove item calls all map onto CartStatusResponse rather than the full
     * CartResponse.
     */
    @GET("shopping_list/add_item")
    fun addCartItem(@QueryMap options: Map<String, String>): Observable<CartStatusResponse>

    @GET("shopping_list/update_item")
    fun updateCartItem(@QueryMap options: Map<String, String>): Observable<CartStatusResponse>

    @GET("shopping_list/remove_item")
    fun removeCartItem(@QueryMap options: Map<String, String>): Observable<CartStatusResponse>

    @GET("shopping_list/status")
    fun getCartStatus(@QueryMap options: Map<String, String>): Observable<CartStatusResponse>

    @GET("order/availability")
    fun getOrderAvailability(@QueryMap options: Map<String, String>): Observable<OrderAvailabilityResponse>

    @GET("order/delivery_slots")
    fun getOrderDeliverySlots(@QueryMap options: Map<String, String>): Observable<OrderDeliverySlotsResponse>

    /**
     * Shares store/delivery_slots with getDeliverySlots but maps onto OrderDeliverySlotsResponse,
     * so the two methods read the same endpoint through different models.
     */
    @GET("store/delivery_slots")
    fun getOrderEditDeliverySlots(@QueryMap options: Map<String, String>): Observable<OrderDeliverySlotsResponse>

    @GET("order/store_info")
    fun getOrderStoreInfo(@QueryMap options: Map<String, String>): Observable<OrderStoreInfo>

    @GET("message/email")
    fun shareShoppingListByEmail(@QueryMap options: Map<String, String>): Observable<MessageResponse>

    @GET("message/sms")
    fun shareShoppingListBySms(@QueryMap options: Map<String, String>): Observable<MessageResponse>

    /**
     * Takes a typed payload rather than a RequestBody, so GsonConverterFactory serialises it to
     * JSON for the request.
     */
    @POST("auth/login")
    fun logUser(@Body options: LogUserPayload): Observable<RegisterResponse>

    @GET("shopping_list/create")
    fun getCartCreate(@QueryMap options: Map<String, String>): Observable<CartResponse>

    @POST("auth/register_anonymous")
    fun registerUser(@Body options: RegisterPayload): Observable<RegisterResponse>

    /**
     * The JSONObject result is produced by the Gson converter, not by org.json parsing.
     */
    @GET("auth/logout")
    fun logoutUser(@QueryMap options: Map<String, String>): Observable<JSONObject>

    @POST("user/ext_transition_email")
    fun transitionUser(@Body options: RequestBody): Observable<TransitionResponsePayload>

    @GET("shopping_list/add_recipe")
    fun addRecipe(@QueryMap options: Map<String, String>): Observable<CartStatusResponse>

    @GET("recipe/search_filters")
    fun getRecipeFilters(@QueryMap options: Map<String, String>): Observable<RecipeFiltersResponse>

    /**
     * getSearchRecipes and getRecipe share the recipe path; the query map and the result type tell
     * them apart.
     */
    @GET("recipe")
    fun getSearchRecipes(@QueryMap options: Map<String, String>): Observable<RecipeListResponse>

    @GET("recipe/suggestions")
    fun getSuggestedRecipes(@QueryMap options: Map<String, String>): Observable<RecipeListResponse>

    @GET("recipe")
    fun getRecipe(@QueryMap options: Map<String, String>): Observable<RecipeResponse>

    @GET("recipe/with_items")
    fun getRecommendedRecipesForEntry(@QueryMap options: Map<String, String>): Observable<RecipeRecommendationsList>

    @GET("recipe/add_favourite")
    fun addFavoriteRecipe(@QueryMap options: Map<String, String>): Observable<FavouriteResponse>

    @GET("recipe/remove_favourite")
    fun removeFavoriteRecipe(@QueryMap options: Map<String, String>): Observable<FavouriteResponse>

    /**
     * Slot reservation here works with cancelSlotReservation and extendSlotReservation, which call
     * their own order paths.
     */
    @GET("order/reserve_delivery_slot")
    fun reserveDeliverySlot(@QueryMap options: Map<String, String>): Observable<OrderReserveDeliverySlotResponse>

    @GET("order/cancel_slot_reservation")
    fun cancelSlotReservation(@QueryMap options: Map<String, String>): Observable<CancelSlotReservationResponse>

    @GET("order/new")
    fun newOrder(@QueryMap options: Map<String, String>): Observable<NewOrderResponse>

    @GET("order/checkout")
    fun orderCheckout(@QueryMap queryMap: Map<String, String?>): Observable<OrderCheckoutResponse>

    @GET("shopping_list/activate_saved")
    fun activateSavedCart(@QueryMap options: Map<String, String>): Observable<CartResponse>

    @GET("shopping_list/remove_saved")
    fun removeSavedCart(@QueryMap options: Map<String, String>): Observable<MessageResponse>

    @GET("shopping_list/saved")
    fun getSavedCarts(@QueryMap options: Map<String, String>): Observable<SavedCartsResponse>

    @GET("shopping_list/save")
    fun saveCart(@QueryMap options: Map<String, String>): Observable<CartResponse>

    @POST("order/cancel")
    fun cancelOrder(@Body options: RequestBody): Observable<FoodieOrderCancelResponse>

    @GET("order/price")
    fun orderPrice(@QueryMap options: Map<String, String>): Observable<FoodieOrderPriceResponse>

    /**
     * orderEdit and changeOrderEditDeliverySlot post to the same order/update path; only the body
     * the caller builds differs.
     */
    @POST("order/update")
    fun orderEdit(@Body options: RequestBody): Observable<OrderEditResponse>

    @POST("order/update")
    fun changeOrderEditDeliverySlot(@Body options: RequestBody): Observable<OrderEditResponse>

    @GET("order/select_delivery_slot")
    fun selectDeliverySlot(@QueryMap options: Map<String, String>): Observable<SelectDeliverySlotResponse>

    @GET("order/check_address")
    fun checkOrderAddress(@QueryMap options: Map<String, String>): Observable<CheckAddressResponse>

    @GET("order/check_discount_code")
    fun checkOrderDiscountCode(@QueryMap options: Map<String, String>): Observable<CheckDiscountCodeResponse>

    @GET("store")
    fun getStore(@QueryMap options: Map<String, String>): Observable<SelectedStoreResponse>

    @GET("store/add_favourite")
    fun addStoreFavourite(@QueryMap options: Map<String, String>): Observable<SelectedStoreResponse>

    @GET("store/remove_favourite")
    fun removeStoreFavourite(@QueryMap options: Map<String, String>): Observable<SelectedStoreResponse>

    @GET("store/add_rating")
    fun addStoreRating(@QueryMap options: Map<String, String>): Observable<SelectedStoreResponse>

    @GET("store/list")
    fun getStoreList(@QueryMap options: Map<String, String>): Observable<StoreListResponse>

    @GET("store/favourites")
    fun getFavouriteStores(@QueryMap options: Map<String, String>): Observable<StoreListResponse>

    /**
     * Response<Void> exposes the HTTP status and headers with no body to convert. Non-2xx codes
     * arrive as values rather than through onError, so callers check isSuccessful themselves.
     */
    @GET("order/finalize")
    fun orderFinalize(@QueryMap options: Map<String, String>): Observable<Response<Void>>

    @GET("user/group_remove")
    fun removeGroupMember(@QueryMap options: Map<String, String>): Observable<MessageResponse>

    @GET("user/group_invite")
    fun sendGroupInvite(@QueryMap options: Map<String, String>): Observable<MessageResponse>

    /**
     * getFamilyMembers and getFamilyInvitations call the same user/invitations path and map the
     * body onto different types.
     */
    @GET("user/invitations")
    fun getFamilyMembers(@QueryMap options: Map<String, String>): Observable<UserFamilyMembersResponse>

    @POST("user/invitation")
    fun respondToInvite(@Body options: RequestBody): Observable<MessageResponse>

    @GET("user/invitations")
    fun getFamilyInvitations(@QueryMap options: Map<String, String>): Observable<UserFamilyMembersInvitationResponse>

    @GET("shopping_list/update_item_multi")
    fun updateMultipleCartItems(@QueryMap options: Map<String, String>): Observable<CartResponse>

    @GET("shopping_list/preview_saved")
    fun previewSavedCart(@QueryMap options: Map<String, String>): Observable<CartResponse>

    @GET("assortment/brands")
    fun getBrandList(@QueryMap options: Map<String, String>): Observable<BrandListResponse>

    @GET("custom_entry_set/entries")
    fun getCustomEntrySet(@QueryMap options: Map<String, String>): Observable<CustomEntrySetResponse>

    @GET("store/delivery_slots")
    fun getDeliverySlots(@QueryMap options: Map<String, String>): Observable<DeliverySlotResponse>

    /**
     * The only endpoint that sends no query parameters or body.
     */
    @GET("order/collection_stores")
    fun getCollectionStores(): Observable<CollectionStoresResponse>

    @GET("tenant/list")
    fun getTenantList(@QueryMap options: Map<String, String>): Observable<TenantListResponse>

    @GET("store/transitioned")
    fun getTransitionedStores(@QueryMap options: Map<String, String>): Observable<TransitionedStoresResponse>

    @GET("entry/variants")
    fun getVariants(@QueryMap options: Map<String, String>): Observable<Variants>

    @GET("recipe/ingredients")
    fun getIngredients(@QueryMap options: Map<String, String>): Observable<RecipeIngredientsResponse>

    /**
     * Wallet edits go out as a caller-built POST body, while getSyncWallet reads through query
     * parameters.
     */
    @POST("payment/edit_wallet")
    fun postEditWallet(@Body options: RequestBody): Observable<DigitalWalletEditResponse>

    @GET("payment/sync_wallet")
    fun getSyncWallet(@QueryMap options: Map<String, String>): Observable<DigitalWalletResponse>

    @GET("order/refresh_slot_reservation")
    fun extendSlotReservation(@QueryMap options: Map<String, String>): Observable<ExtendSlotReservationResponse>

    @GET("store/delivery_stores")
    fun getDeliveryStores(@QueryMap options: Map<String, String>): Observable<DeliveryStoresResponse>

    /**
     * Returns OrderCheckoutResponse, the same type as orderCheckout, so both calls share one
     * result model.
     */
    @POST("order/change_payment_method")
    fun orderChangePaymentMethod(@Body options: RequestBody): Observable<OrderCheckoutResponse>

    /**
     * Takes a nullable-valued map like the other String? endpoints, with the same non-null rule at
     * call time.
     */
    @GET("store/payment_method_fees")
    fun getStorePaymentMethodFees(@QueryMap queryMap: Map<String, String?>): Observable<StorePaymentMethodFeesResponse>

    /**
     * The method name differs from its path; the endpoint called is store/cooperative_groups.
     */
    @GET("store/cooperative_groups")
    fun getStoreOwner(@QueryMap options: Map<String, String>): Observable<StoreOwnerResponse>
}
