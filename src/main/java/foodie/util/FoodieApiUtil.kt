/*
 * Adapts the app's calls on FoodieApiInterface into requests on the FoodieApi service and returns
 * each result as an RxJava Observable. Most methods follow one path: they collect string
 * parameters in a HashMap and pass them to FoodieApiDataUtil.createQueryMap together with
 * apiPrefix plus an action path from the companion object. The resulting map then goes to the
 * matching foodieApiServe call. The other methods build a JSONObject, wrap it through createBody
 * and send it as an application/json RequestBody. The body and queryMap fields are shared by every
 * method and overwritten on each call, so they only ever hold the request built most recently. The
 * FoodieApi instance is created lazily on the first request.
 */
package foodie.util

import android.content.Context
import android.os.Bundle

import com.evernote.android.job.util.support.PersistableBundleCompat
import com.google.gson.GsonBuilder
import com.google.gson.JsonObject

import foodie.InternalConfig
import foodie.api.FoodieApi
import foodie.api.FoodieApiInterface
import foodie.apiresponses.brand.BrandListResponse
import foodie.apiresponses.cart.CartResponse
import foodie.apiresponses.cart.CartStatusResponse
import foodie.apiresponses.cart.MessageResponse
import foodie.apiresponses.cart.SavedCartsResponse
import foodie.apiresponses.category.CategoryResponse
import foodie.apiresponses.checkout.DeliverySlotPayload
import foodie.apiresponses.checkout.DeliverySlotResponse
import foodie.apiresponses.customEntry.CustomEntrySetResponse
import foodie.apiresponses.entry.AlternativesResponse
import foodie.apiresponses.entry.Entry
import foodie.apiresponses.entry.EntryListResponse
import foodie.apiresponses.entry.EntryResponse
import foodie.apiresponses.entry.FavouriteResponse
import foodie.apiresponses.entry.ProductInventoryResponse
import foodie.apiresponses.entry.SuggestionResponse
import foodie.apiresponses.entry.Variants
import foodie.apiresponses.foodieCheckout.CheckAddressResponse
import foodie.apiresponses.foodieCheckout.CheckDiscountCodeResponse
import foodie.apiresponses.foodieCheckout.CollectionStoresResponse
import foodie.apiresponses.foodieCheckout.DeliveryAddressPayload
import foodie.apiresponses.foodieCheckout.FoodieOrderCheckoutPayload
import foodie.apiresponses.foodieCheckout.FoodieOrderPayload
import foodie.apiresponses.foodieCheckout.FoodieOrderPricePayload
import foodie.apiresponses.foodieCheckout.FoodieOrderPriceResponse
import foodie.apiresponses.foodieCheckout.NewOrderResponse
import foodie.apiresponses.foodieCheckout.OrderAvailabilityResponse
import foodie.apiresponses.foodieCheckout.OrderCheckoutResponse
import foodie.apiresponses.foodieCheckout.OrderDeliverySlotsResponse
import foodie.apiresponses.foodieCheckout.OrderStoreInfo
import foodie.apiresponses.foodieCheckout.SelectDeliverySlotResponse
import foodie.apiresponses.foodieCheckout.Slot
import foodie.apiresponses.foodieCheckout.StorePaymentMethodFeesResponse
import foodie.apiresponses.order.FoodieOrder
import foodie.apiresponses.order.FoodieOrderCancelResponse
import foodie.apiresponses.order.FoodieOrderListResponse
import foodie.apiresponses.order.Order
import foodie.apiresponses.order.OrderEditResponse
import foodie.apiresponses.order.OrderReserveDeliverySlotResponse
import foodie.apiresponses.order.Product
import foodie.apiresponses.recipe.Recipe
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
import foodie.apiresponses.user.LogPayload
import foodie.apiresponses.user.LogPayloadMessage
import foodie.apiresponses.user.LogUserPayload
import foodie.apiresponses.user.RegisterResponse
import foodie.apiresponses.user.SmartCartResponse
import foodie.apiresponses.user.TransitionResponsePayload
import foodie.apiresponses.user.UserDeliveryAddressesResponse
import foodie.apiresponses.user.UserFamilyMembersInvitationResponse
import foodie.apiresponses.user.UserFamilyMembersResponse
import foodie.apiresponses.user.UserResponse
import foodie.apiresponses.wallet.DigitalWalletEditResponse
import foodie.apiresponses.wallet.DigitalWalletResponse
import foodie.profile.DigitalWalletPayload

import io.reactivex.Observable

import okhttp3.MediaType
import okhttp3.RequestBody

import org.json.JSONException
import org.json.JSONObject

import retrofit2.Response

/**
 * Needs a Context only to construct FoodieApiDataUtil and SharedPrefsUtil. All per-request state
 * lives in the two mutable fields body and queryMap, which every method shares, so one instance
 * builds its requests one after another into the same slots.
 */
class FoodieApiUtil(val context: Context) : FoodieApiInterface {

    /**
     * Holds the JSONObject most recently returned by createBody. Every body-based method assigns
     * it and then serializes it into the RequestBody, so the assignment has to come before the
     * RequestBody.create line in each of them.
     */
    private var body: JSONObject? = null
    /**
     * Holds the map most recently returned by createQueryMap. Query-based methods assign it and
     * then read it back with !!, so within a method the assignment always comes before the service
     * call. transitionedStores is the one method that uses a local map instead and leaves this
     * field as it was.
     */
    private var queryMap: Map<String, String>? = null
    /**
     * Joined in front of each companion action path to form the first argument of createQueryMap.
     * For example, apiPrefix + cartAddItem gives "/api/shopping_list/add_item", and the template
     * "$apiPrefix$deliveryStores" gives "/api/store/delivery_stores".
     */
    private val apiPrefix = "/api/"

    /**
     * The key constants from here on are the literal parameter names the server receives. Renaming
     * a val only changes the Kotlin name, while editing its string changes what goes on the wire
     * for every method that uses it.
     */
    private val crcKey = "crc"
    private val eanKey = "ean"
    private val customEntrySetStaticId = "custom_entry_set_static_id"
    private val pageKey = "page"
    private val filterKey = "filters"
    private val nameKey = "name"
    private val eansKey = "eans"
    private val idKey = "id"
    private val amountKey = "amount"
    private val recipeGuidKey = "recipe_guid"
    private val uiNameKey = "ui_name"
    private val boughtKey = "bought"
    private val allowReplaceKey = "allow_replace"
    private val attributesKey = "attributes"
    private val notesKey = "notes"
    private val guidKey = "guid"
    private val recipeKey = "recipe"
    private val itemsKey = "items"
    /**
     * Holds the same string as guidKey. The store methods, which use guiKey, and the cart and
     * recipe methods, which use guidKey, therefore send the identical parameter name.
     */
    private val guiKey = "guid"
    private val listAllKey = "list_all"
    private val assortmentKey = "assortment_groups"
    /**
     * Sent with assortmentKey only by the userProfile getter, which results in the query pair
     * assortment_groups=all.
     */
    private val assortmentValue = "all"
    private val accessTokenKey = "access_token"
    private val idTokenKey = "id_token"
    private val appIdKey = "appid"
    private val providerIdKey = "provider_id"
    private val payloadKey = "payload"
    /**
     * Placed as the provider id inside the LogPayloadMessage that logUser and logoutUser build,
     * next to the access token and InternalConfig.APP_ID.
     */
    private val providerIdValue = "S-ID"
    private val trIdKey = "trId"
    private val messageKey = "message"
    private val eventContextKey = "event_context"
    private val eventContextValue = "details"
    private val categoryIdKey = "category_id"
    private val entryTypeKey = "entry_type"
    /**
     * Sent unchanged as a single entry_type string by getFavouriteEntries and getCategories; the
     * comma is part of the value and is not split into separate parameters.
     */
    private val entryTypeValue = "PT,KT"
    private val languageKey = "language"
    private val itemListKey = "item_list"
    private val addressKey = "address"
    private val deliveryTypeKey = "delivery_type"
    private val deliveryKey = "delivery"
    private val deliverySlotKey = "delivery_slot"
    private val storeGuidKey = "store_guid"
    private val pickupLocationKey = "pickup_location_id"
    private val partStreetKey = "part_street"
    private val partBuildingKey = "part_building"
    private val sessionIdKey = "session_id"
    private val zipKey = "zip"
    private val cityKey = "city"
    private val emailKey = "email"
    private val paymentOnlineKey = "payment_online"
    private val bonusCardKey = "bonus_card"
    private val discountCodeKey = "discount_code"
    private val driverMessageKey = "driver_message"
    private val collectorMessageKey = "collector_message"
    private val loyaltyCustomerIdKey = "loyalty_customer_id"
    private val paymentMethodKey = "payment_method"
    private val redirectUrlKey = "redirect_url"
    private val usewalletKey = "use_wallet"
    private val transitionCallbackUriKey = "callback_uri"
    /**
     * Appended directly to InternalConfig.BASE_WEB_URL to form the callback_uri in
     * attemptUserTransition. No separator is inserted, so the base URL has to end with a slash for
     * the path to join correctly.
     */
    private val transitionCallBackEndpoint = "s_id/submit_reclaim_token"
    private val orderTypeKey = "type"
    /**
     * Value of type in processingOrderList. That is the only difference between its order/list
     * query and the one in getUserOrderList, which sends page instead.
     */
    private val orderTypeValue = "processing"
    private val orderIdKey = "order_id"
    private val pageSizeKey = "page_size"
    private val paymentTypeKey = "payment_type"
    private val paymentParamsKey = "payment_params"
    private val dateKey = "date"
    private val latitudeKey = "lat"
    /**
     * The longitude goes out under the key "lot". The server sees this string, not the name of the
     * val.
     */
    private val longitudeKey = "lot"
    private val tokenKey = "token"
    /**
     * Used only by sendOrderForProcessing, and only when the payload's reservation is non-null.
     */
    private val reservationKey = "reservation"

    /**
     * Builds every query map and JSON body in this class. Its createQueryMap always receives the
     * full prefixed action path plus the caller's parameters, and its createBody receives the
     * JSONObject to be wrapped.
     */
    private var apiDataUtil = FoodieApiDataUtil(context)
    private var sokApiUtil = SokApiUtil()
    private var sharedPrefsUtil = SharedPrefsUtil(context)
    /**
     * Built by FoodieApiServeFactory on first use. Kotlin's default lazy is synchronized, so concurrent
     * first calls still build it only once.
     */
    private val foodieApiServe: FoodieApi by lazy {
        FoodieApiServeFactory()
    }

    override fun getSearchEntries(params: JSONObject): Observable<Search2Response> {
        // Body-based pattern: createBody wraps the caller's JSONObject, the result is serialized
        // into an application/json RequestBody, and the service receives that body. If createBody
        // yields null, the Observable.just(null) branch is taken instead of the request.
        body = apiDataUtil.createBody(params)
        val jsonParams = RequestBody.create(MediaType.parse("application/json"), body.toString())
        if (body != null)
            return foodieApiServe.getSearchEntries(jsonParams)
        else
            return Observable.just(null)
    }

    override fun getSuggestionEntries(): Observable<SuggestionResponse> {
        // Suggestions take no arguments, so createQueryMap receives an empty HashMap; the action
        // path is still passed so the map is built for entry/suggestions.
        queryMap = apiDataUtil.createQueryMap(apiPrefix + getSuggestionEntries, HashMap<String, String>())
        if (queryMap != null)
            return foodieApiServe.getSuggestionEntries(
                queryMap!!
            )
        else
            return Observable.just(null)
    }

    override fun getFavouriteEntries(): Observable<SuggestionResponse> {
        val params = HashMap<String, String>()
        // Favourites are requested with entry_type=PT,KT, which is the same filter getCategories
        // sends.
        params.put(entryTypeKey, entryTypeValue)
        queryMap = apiDataUtil.createQueryMap(apiPrefix + getFavoriteEntries, params)
        if (queryMap != null)
            return foodieApiServe.getFavouriteEntries(
                queryMap!!
            )
        else
            return Observable.just(null)
    }

    /**
     * The eans string is passed exactly as given, so any list separator is up to the caller. The
     * request uses the same "entry" path as getEntryDetails but goes through a different service
     * method and returns a Search2Response.
     */
    override fun getMultipleEntry(eans: String): Observable<Search2Response> {
        val params = HashMap<String, String>()
        params.put(eansKey, eans)
        queryMap = apiDataUtil.createQueryMap(apiPrefix + getEntryDetails, params)
        if (queryMap != null)
            return foodieApiServe.getMultipleEntry(
                queryMap!!
            )
        else
            return Observable.just(null)
    }

    override fun registerAnonUser(username: String, password: String): Observable<RegisterResponse> {
        // Skips the query-map step and the null fallback entirely. The parameters from
        // getUserParams go straight to registerUser.
        return foodieApiServe.registerUser(apiDataUtil.getUserParams(username, password))
    }

    /**
     * Sends a typed LogUserPayload rather than a map. It is built from the app version parameter
     * supplied by apiDataUtil, a fresh transaction id from Util.trId() converted to a string, and
     * a LogPayload holding the access token, InternalConfig.APP_ID and providerIdValue.
     */
    override fun logUser(accessToken: String): Observable<RegisterResponse> {
        sharedPrefsUtil = SharedPrefsUtil(context)
        val payload = LogPayload(LogPayloadMessage(accessToken, InternalConfig.APP_ID, providerIdValue))
        val logUserPayload = LogUserPayload(
            apiDataUtil.getAndroidAppVersionParam(),
            Util.trId().toString(), payload
        )
        return foodieApiServe.logUser(logUserPayload)
    }

    /**
     * The query is built from the logout path and an empty parameter map only; the access token is
     * not added as an explicit query parameter here.
     */
    override fun logoutUser(accessToken: String): Observable<JSONObject> {
        sharedPrefsUtil = SharedPrefsUtil(context)
        val payload = LogPayload(LogPayloadMessage(accessToken, InternalConfig.APP_ID, providerIdValue))
        val params = HashMap<String, String>()
        queryMap = apiDataUtil.createQueryMap(apiPrefix + userLogoutAction, params)
        if (queryMap != null)
            return foodieApiServe.logoutUser(
                queryMap!!
            )
        else
            return Observable.just(null)
    }

    /**
     * Because this is a property getter, every read builds a new query map and returns a new
     * Observable. The request is user/profile with assortment_groups=all.
     */
    override val userProfile: Observable<UserResponse> get() {
        val params = HashMap<String, String>()
        params.put(assortmentKey, assortmentValue)
        queryMap = apiDataUtil.createQueryMap(apiPrefix + userProfileAction, params)
        if (queryMap != null)
            return foodieApiServe.getProfile(
                queryMap!!
            )
        else
            return Observable.just(null)
    }

    /**
     * Requests user/group with no extra parameters; the response lists the members of the user's
     * family group.
     */
    override fun getFamilyMembers(): Observable<UserFamilyMembersResponse> {
        val params = HashMap<String, String>()
        queryMap = apiDataUtil.createQueryMap(apiPrefix + userRetrieveFamilyMembersAction, params)
        if (queryMap != null)
            return foodieApiServe.getFamilyMembers(
                queryMap!!
            )
        else
            return Observable.just(null)
    }

    /**
     * The literal keys "email" and "name" hold the same strings as emailKey and nameKey. For
     * example, ("Ann", "a@x") produces email=a@x and name=Ann.
     */
    override fun sendGroupInvite(name: String, email: String): Observable<MessageResponse> {
        val params = HashMap<String, String>()
        params.put("email", email)
        params.put("name", name)
        queryMap = apiDataUtil.createQueryMap(apiPrefix + userSendGroupInviteAction, params)
        if (queryMap != null)
            return foodieApiServe.sendGroupInvite(
                queryMap!!
            )
        else
            return Observable.just(null)
    }

    /**
     * Uses the body-based pattern. The caller's JSONObject has to already hold whatever the
     * invitation response needs, because nothing is added to it here.
     */
    override fun respondToInvite(params: JSONObject): Observable<MessageResponse> {
        body = apiDataUtil.createBody(params)
        val jsonParams = RequestBody.create(MediaType.parse("application/json"), body.toString())
        if (body != null)
            return foodieApiServe.respondToInvite(jsonParams)
        else
            return Observable.just(null)
    }

    /**
     * Sends the member id under the literal key "id", which is the same string as idKey.
     */
    override fun removeGroupMember(id: String): Observable<MessageResponse> {
        val params = HashMap<String, String>()
        params.put("id", id)
        queryMap = apiDataUtil.createQueryMap(apiPrefix + userRemoveFamilyMemberAction, params)
        if (queryMap != null)
            return foodieApiServe.removeGroupMember(
                queryMap!!
            )
        else
            return Observable.just(null)
    }

    /**
     * Requests user/invitations with no extra parameters.
     */
    override fun getFamilyInvitations(): Observable<UserFamilyMembersInvitationResponse> {
        val params = HashMap<String, String>()
        queryMap = apiDataUtil.createQueryMap(apiPrefix + userRetreiveFamilyMmeberInvitationsAction, params)
        if (queryMap != null)
            return foodieApiServe.getFamilyInvitations(
                queryMap!!
            )
        else
            return Observable.just(null)
    }

    /**
     * Sends the caller's JSONObject through createBody to the service's updateProfile call. The
     * Observable emits the updated UserResponse.
     */
    override fun setUserProfile(params: JSONObject): Observable<UserResponse> {
        body = apiDataUtil.createBody(params)
        val jsonParams = RequestBody.create(MediaType.parse("application/json"), body.toString())
        if (body != null)
            return foodieApiServe.updateProfile(jsonParams)
        else
            return Observable.just(null)
    }

    /**
     * Requests tenant/list with an empty parameter map.
     */
    override fun getTenantList(): Observable<TenantListResponse> {
        val params = HashMap<String, String>()
        queryMap = apiDataUtil.createQueryMap(apiPrefix + tenantListAction, params)
        if (queryMap != null)
            return foodieApiServe.getTenantList(queryMap!!)
        else
            return Observable.just(null)
    }

    /**
     * Requests user/delivery_addresses with no parameters. removeDeliveryAddress,
     * addUserDeliveryAddresses and editDeliveryAddress return the same response type.
     */
    override fun getUserDeliveryAddresses(): Observable<UserDeliveryAddressesResponse> {
        val params = HashMap<String, String>()
        queryMap = apiDataUtil.createQueryMap(apiPrefix + userProfileDeliveryAddressAction, params)
        if (queryMap != null)
            return foodieApiServe.getProfileDeliveryAddresses(
                queryMap!!
            )
        else
            return Observable.just(null)
    }

    /**
     * Requests user/smart_cart with no parameters.
     */
    override fun getUserSmartCart(): Observable<SmartCartResponse> {
        val params = HashMap<String, String>()
        queryMap = apiDataUtil.createQueryMap(apiPrefix + userSmartCart, params)
        if (queryMap != null)
            return foodieApiServe.getUserSmartCart(queryMap!!)
        else
            return Observable.just(null)
    }

    /**
     * Nests the callback URI and the email under "message" before createBody wraps them. For
     * example, the email "a@x" gives
     * {"message":{"callback_uri":BASE_WEB_URL+"s_id/submit_reclaim_token","email":"a@x"}}. The
     * declared JSONException comes from the org.json put calls.
     */
    @Throws(JSONException::class)
    override fun attemptUserTransition(email: String): Observable<TransitionResponsePayload> {
        val params = JSONObject()
        val message = JSONObject()
        message.put(transitionCallbackUriKey, InternalConfig.BASE_WEB_URL + transitionCallBackEndpoint)
        message.put(emailKey, email)
        params.put(messageKey, message)
        body = apiDataUtil.createBody(params)
        val jsonParams = RequestBody.create(MediaType.parse("application/json"), body.toString())
        if (body != null)
            return foodieApiServe.transitionUser(jsonParams)
        else
            return Observable.just(null)
    }

    /**
     * Removes one delivery address by sending its id under id. The result is a list response of
     * the same type that getUserDeliveryAddresses returns.
     */
    override fun removeDeliveryAddress(id: String): Observable<UserDeliveryAddressesResponse> {
        val params = HashMap<String, String>()
        params.put(idKey, id)
        queryMap = apiDataUtil.createQueryMap(apiPrefix + userRemoveDeliveryAddressAction, params)
        if (queryMap != null)
            return foodieApiServe.removeDeliveryAddress(
                queryMap!!
            )
        else
            return Observable.just(null)
    }

    /**
     * Uses the body-based pattern; the caller's JSONObject describes the new address and is passed
     * to createBody unchanged.
     */
    override fun addUserDeliveryAddresses(params: JSONObject): Observable<UserDeliveryAddressesResponse> {
        body = apiDataUtil.createBody(params)
        val jsonParams = RequestBody.create(MediaType.parse("application/json"), body.toString())
        if (body != null)
            return foodieApiServe.addDeliveryAddress(jsonParams)
        else
            return Observable.just(null)
    }

    /**
     * Identical in shape to addUserDeliveryAddresses, but the body goes to editDeliveryAddresses,
     * so the caller's JSON has to identify which address it is editing.
     */
    override fun editDeliveryAddress(params: JSONObject): Observable<UserDeliveryAddressesResponse> {
        body = apiDataUtil.createBody(params)
        val jsonParams = RequestBody.create(MediaType.parse("application/json"), body.toString())
        if (body != null)
            return foodieApiServe.editDeliveryAddresses(jsonParams)
        else
            return Observable.just(null)
    }

    /**
     * Requests store/cooperative_groups with no parameters.
     */
    override fun getStoreOwner(): Observable<StoreOwnerResponse> {
        val params = HashMap<String, String>()
        queryMap = apiDataUtil.createQueryMap(apiPrefix + storeOwnerAction, params)
        if (queryMap != null)
            return foodieApiServe.getStoreOwner(queryMap!!)
        else
            return Observable.just(null)
    }

    /**
     * Always sends list_all=true, the same flag that checkOrderAddress sends.
     */
    override fun getStoreList(): Observable<StoreListResponse> {
        val params = HashMap<String, String>()
        params.put(listAllKey, "true")
        queryMap = apiDataUtil.createQueryMap(apiPrefix + storeListAction, params)
        if (queryMap != null)
            return foodieApiServe.getStoreList(queryMap!!)
        else
            return Observable.just(null)
    }

    /**
     * Builds the same query as getStore, because guidKey and guiKey are equal strings and both
     * methods use the store path and the getStore service call.
     */
    override fun getSelectedStore(guid: String): Observable<SelectedStoreResponse> {
        val params = HashMap<String, String>()
        params.put(guidKey, guid)
        queryMap = apiDataUtil.createQueryMap(apiPrefix + storeAction, params)
        if (queryMap != null)
            return foodieApiServe.getStore(queryMap!!)
        else
            return Observable.just(null)
    }

    /**
     * Sends guid=<guid> to /api/store; the request is indistinguishable from the one
     * getSelectedStore makes.
     */
    override fun getStore(guid: String): Observable<SelectedStoreResponse> {
        val params = HashMap<String, String>()
        params.put(guiKey, guid)
        queryMap = apiDataUtil.createQueryMap(apiPrefix + storeAction, params)
        if (queryMap != null)
            return foodieApiServe.getStore(queryMap!!)
        else
            return Observable.just(null)
    }

    /**
     * Uses a local queryMap, so the shared field is left untouched. The paging is fixed at page 0
     * with a limit of 3000, and 3000.toString() becomes the query value "3000". The result of
     * createQueryMap goes straight to the service without the null fallback the other methods use.
     */
    override val transitionedStores: Observable<TransitionedStoresResponse> get() {
        val queryMap =
            apiDataUtil.createQueryMap(
                "$apiPrefix$storeTransitioned",
                mapOf("page" to "0", "limit" to 3000.toString())
            )
        return foodieApiServe.getTransitionedStores(queryMap)
    }

    /**
     * Sends guid together with event_context=details. removeStoreFavourite sends the same two
     * pairs to the remove path.
     */
    override fun addStoreFavourite(guid: String): Observable<SelectedStoreResponse> {
        val params = HashMap<String, String>()
        params.put(guiKey, guid)
        params.put(eventContextKey, eventContextValue)
        queryMap = apiDataUtil.createQueryMap(apiPrefix + storeAddFavouriteAction, params)
        if (queryMap != null)
            return foodieApiServe.addStoreFavourite(queryMap!!)
        else
            return Observable.just(null)
    }

    /**
     * Mirror of addStoreFavourite: the same guid and event_context pair sent to
     * store/remove_favourite.
     */
    override fun removeStoreFavourite(guid: String): Observable<SelectedStoreResponse> {
        val params = HashMap<String, String>()
        params.put(guiKey, guid)
        params.put(eventContextKey, eventContextValue)
        queryMap = apiDataUtil.createQueryMap(apiPrefix + storeRemoveFavouriteAction, params)
        if (queryMap != null)
            return foodieApiServe.removeStoreFavourite(queryMap!!)
        else
            return Observable.just(null)
    }

    override fun getFavouriteStores(): Observable<StoreListResponse> {
        val params = HashMap<String, String>()
        queryMap = apiDataUtil.createQueryMap(apiPrefix + favouriteStoresAction, params)
        if (queryMap != null)
            return foodieApiServe.getFavouriteStores(queryMap!!)
        else
            return Observable.just(null)
    }

    /**
     * Missing guid or category keys default to an empty string, so the parameter is still sent,
     * just with an empty value. Bundle.getInt returns 0 for a missing rating, so such a bundle
     * sends rating=0 rather than leaving the key out.
     */
    override fun addStoreRating(params: Bundle): Observable<SelectedStoreResponse> {
        val parameters = HashMap<String, String>()
        parameters.put(guiKey, params.getString("guid", ""))
        parameters.put("category", params.getString("category", ""))
        parameters.put("rating", params.getInt("rating").toString())
        queryMap = apiDataUtil.createQueryMap(apiPrefix + storeAddRatingAction, parameters)
        if (queryMap != null)
            return foodieApiServe.addStoreRating(queryMap!!)
        else
            return Observable.just(null)
    }

    /**
     * Requests assortment/brands with an empty parameter map.
     */
    override fun getBrandList(): Observable<BrandListResponse> {
        val params = HashMap<String, String>()
        queryMap = apiDataUtil.createQueryMap(apiPrefix + brandListAction, params)
        if (queryMap != null)
            return foodieApiServe.getBrandList(queryMap!!)
        else
            return Observable.just(null)
    }

    /**
     * Builds the same brand list query and calls the same getBrandList service method as
     * getBrandList, so both return identical requests.
     */
    override fun getBrandItemProducts(): Observable<BrandListResponse> {
        val params = HashMap<String, String>()
        queryMap = apiDataUtil.createQueryMap(apiPrefix + brandListAction, params)
        if (queryMap != null)
            return foodieApiServe.getBrandList(queryMap!!)
        else
            return Observable.just(null)
    }

    /**
     * The eans argument is sent under the singular key ean to the "entry" path, the same path
     * getEntryDetails uses.
     */
    override fun getEntryList(eans: String): Observable<EntryListResponse> {
        val params = HashMap<String, String>()
        params.put(eanKey, eans)
        queryMap = apiDataUtil.createQueryMap(apiPrefix + entryListAction, params)
        if (queryMap != null)
            return foodieApiServe.getEntryList(queryMap!!)
        else
            return Observable.just(null)
    }

    /**
     * Queries shopping_list/status for the list identified by crc; the other cart item methods
     * also carry crc.
     */
    override fun getCartStatus(crc: String): Observable<CartStatusResponse> {
        val params = HashMap<String, String>()
        params.put(crcKey, crc)
        queryMap = apiDataUtil.createQueryMap(apiPrefix + cartStatusAction, params)
        if (queryMap != null)
            return foodieApiServe.getCartStatus(queryMap!!)
        else
            return Observable.just(null)
    }

    /**
     * This property getter starts a new shopping_list/create request on every read, with no
     * parameters.
     */
    override val cartCreate: Observable<CartResponse> get() {
        val params = HashMap<String, String>()
        queryMap = apiDataUtil.createQueryMap(apiPrefix + cartCreateAction, params)
        if (queryMap != null)
            return foodieApiServe.getCartCreate(queryMap!!)
        else
            return Observable.just(null)
    }

    /**
     * Reads the current shopping list from the bare shopping_list path with no parameters.
     */
    override val shoppingList: Observable<CartResponse> get() {
        val params = HashMap<String, String>()
        queryMap = apiDataUtil.createQueryMap(apiPrefix + cartAction, params)
        if (queryMap != null)
            return foodieApiServe.getCart(queryMap!!)
        else
            return Observable.just(null)
    }

    /**
     * Sends the saved list's guid to shopping_list/activate_saved; the response is the resulting
     * CartResponse.
     */
    override fun activateSavedShoppingList(guid: String): Observable<CartResponse> {
        val params = HashMap<String, String>()
        params.put(guidKey, guid)
        queryMap = apiDataUtil.createQueryMap(apiPrefix + cartActivateSaved, params)
        if (queryMap != null)
            return foodieApiServe.activateSavedCart(queryMap!!)
        else
            return Observable.just(null)
    }

    /**
     * Sends the saved list's guid to shopping_list/remove_saved.
     */
    override fun removeSavedCart(guid: String): Observable<MessageResponse> {
        val params = HashMap<String, String>()
        params.put(guidKey, guid)
        queryMap = apiDataUtil.createQueryMap(apiPrefix + cartRemoveSaved, params)
        if (queryMap != null)
            return foodieApiServe.removeSavedCart(queryMap!!)
        else
            return Observable.just(null)
    }

    /**
     * Sends name, under the literal key "name", together with the crc of the list being saved.
     */
    override fun saveShoppingList(name: String, crc: String): Observable<CartResponse> {
        val params = HashMap<String, String>()
        params.put("name", name)
        params.put(crcKey, crc)
        queryMap = apiDataUtil.createQueryMap(apiPrefix + cartSaveAction, params)
        if (queryMap != null)
            return foodieApiServe.saveCart(queryMap!!)
        else
            return Observable.just(null)
    }

    /**
     * Sends guid to shopping_list/preview_saved. It returns the same CartResponse type as
     * activation.
     */
    override fun previewSavedCart(guid: String): Observable<CartResponse> {
        val params = HashMap<String, String>()
        params.put(guidKey, guid)
        queryMap = apiDataUtil.createQueryMap(apiPrefix + cartPreviewSaved, params)
        if (queryMap != null)
            return foodieApiServe.previewSavedCart(queryMap!!)
        else
            return Observable.just(null)
    }

    /**
     * Lists saved carts from shopping_list/saved with no parameters.
     */
    override fun getSavedCarts(): Observable<SavedCartsResponse> {
        val params = HashMap<String, String>()
        queryMap = apiDataUtil.createQueryMap(apiPrefix + cartSavedList, params)
        if (queryMap != null)
            return foodieApiServe.getSavedCarts(queryMap!!)
        else
            return Observable.just(null)
    }

    /**
     * The recipient's name goes under to_name and the address under email, for example to_name=Ann
     * and email=a@x.
     */
    override fun shareShoppingListByEmail(email: String, name: String): Observable<MessageResponse> {
        val params = HashMap<String, String>()
        params.put("to_name", name)
        params.put("email", email)
        queryMap = apiDataUtil.createQueryMap(apiPrefix + shareCartByEmail, params)
        if (queryMap != null)
            return foodieApiServe.shareShoppingListByEmail(queryMap!!)
        else
            return Observable.just(null)
    }

    /**
     * Property getter that reads the wallet from payment/sync_wallet with no parameters.
     */
    override val syncWallet: Observable<DigitalWalletResponse> get() {
        val params = HashMap<String, String>()
        queryMap = apiDataUtil.createQueryMap(apiPrefix + getDigitalWallet, params)
        if (queryMap != null)
            return foodieApiServe.getSyncWallet(queryMap!!)
        else
            return Observable.just(null)
    }

    /**
     * Copies the four URLs from params.message into a JSONObject under "message". From what
     * createBody returns it keeps only the "payload" child, and org.json's getJSONObject throws a
     * JSONException if that key is absent.
     */
    override fun postEditWallet(params: DigitalWalletPayload): Observable<DigitalWalletEditResponse> {
        val params2 = JSONObject()
        params2.put("success_url", params.message.successUrl)
        params2.put("cancel_url", params.message.cancelUrl)
        params2.put("style_sheet_url", params.message.styleSheetUrl)
        params2.put("failure_url", params.message.failureUrl)
        val parms = JSONObject()
        parms.put(messageKey, params2)

        body = apiDataUtil.createBody(parms).getJSONObject(payloadKey)
        val jsonParams = RequestBody.create(MediaType.parse("application/json"), body.toString())
        if (body != null)
            return foodieApiServe.postEditWallet(jsonParams)
        else
            return Observable.just(null)
    }

    /**
     * Sends the phone number as given under num.
     */
    override fun shareShoppingListBySms(phoneNum: String): Observable<MessageResponse> {
        val params = HashMap<String, String>()
        params.put("num", phoneNum)
        queryMap = apiDataUtil.createQueryMap(apiPrefix + shareCartBySms, params)
        if (queryMap != null)
            return foodieApiServe.shareShoppingListBySms(queryMap!!)
        else
            return Observable.just(null)
    }

    /**
     * Adds a favourite product by its ean, tagged with event_context=details in the same way as
     * the store favourite calls.
     */
    override fun addFavorite(entry: Entry): Observable<FavouriteResponse> {
        val params = HashMap<String, String>()
        params.put(eanKey, entry.ean)
        params.put(eventContextKey, eventContextValue)
        queryMap = apiDataUtil.createQueryMap(apiPrefix + addFavoriteAction, params)
        if (queryMap != null)
            return foodieApiServe.addFavorite(queryMap!!)
        else
            return Observable.just(null)
    }

    /**
     * Mirror of addFavorite: the same ean and event_context pair sent to entry/remove_favourite.
     */
    override fun removeFavorite(entry: Entry): Observable<FavouriteResponse> {
        val params = HashMap<String, String>()
        params.put(eanKey, entry.ean)
        params.put(eventContextKey, eventContextValue)
        queryMap = apiDataUtil.createQueryMap(apiPrefix + removeFavoriteAction, params)
        if (queryMap != null)
            return foodieApiServe.removeFavorite(queryMap!!)
        else
            return Observable.just(null)
    }

    /**
     * Identifies the recipe only by recipe.guid, which is sent as guid.
     */
    override fun addFavoriteRecipe(recipe: Recipe): Observable<FavouriteResponse> {
        val params = HashMap<String, String>()
        params.put(guidKey, recipe.guid)
        queryMap = apiDataUtil.createQueryMap(apiPrefix + addFavoriteRecipeAction, params)
        if (queryMap != null)
            return foodieApiServe.addFavoriteRecipe(queryMap!!)
        else
            return Observable.just(null)
    }

    /**
     * Mirror of addFavoriteRecipe: the guid is sent to recipe/remove_favourite.
     */
    override fun removeFavoriteRecipe(recipe: Recipe): Observable<FavouriteResponse> {
        val params = HashMap<String, String>()
        params.put(guidKey, recipe.guid)
        queryMap = apiDataUtil.createQueryMap(apiPrefix + removeFavoriteRecipeAction, params)
        if (queryMap != null)
            return foodieApiServe.removeFavoriteRecipe(queryMap!!)
        else
            return Observable.just(null)
    }

    /**
     * Reads its arguments by string keys from the bundle, so the caller has to store them under
     * exactly these names (for example "uiName", not "ui_name"). crc, ean and amount are put
     * unconditionally. recipe_guid and ui_name are added only when non-empty, so a bundle with
     * uiName "" sends no ui_name pair.
     */
    override fun addShoppingListItem(bundle: PersistableBundleCompat): Observable<CartStatusResponse> {
        val crc = bundle.getString("crc", null)
        val ean = bundle.getString("ean", null)
        val uiName = bundle.getString("uiName", null)
        val amount = bundle.getString("amount", null)
        val recipeGuid = bundle.getString("recipeGuid", null)

        val params = HashMap<String, String>()
        params.put(crcKey, crc)
        params.put(eanKey, ean)
        params.put(amountKey, amount)
        if (!recipeGuid.isNullOrEmpty()) {
            params.put(recipeGuidKey, recipeGuid)
        }
        if (!uiName.isNullOrEmpty())
            params.put(uiNameKey, uiName)
        queryMap = apiDataUtil.createQueryMap(apiPrefix + cartAddItem, params)
        if (queryMap != null)
            return foodieApiServe.addCartItem(queryMap!!)
        else
            return Observable.just(null)
    }

    /**
     * Only crc is put unconditionally. ean, id, recipe_guid and ui_name are each added only when
     * non-empty, which lets the item be identified by ean, by id or by both.
     */
    override fun removeShoppingListItem(bundle: PersistableBundleCompat): Observable<CartStatusResponse> {
        val crc = bundle.getString("crc", null)
        val ean = bundle.getString("ean", null)
        val uiName = bundle.getString("uiName", null)
        val recipeGuid = bundle.getString("recipeGuid", null)
        val id = bundle.getString("id", null)

        val params = HashMap<String, String>()
        params.put(crcKey, crc)
        if (!ean.isNullOrEmpty())
            params.put(eanKey, ean)
        if (!id.isNullOrEmpty())
            params.put(idKey, id)
        if (!recipeGuid.isNullOrEmpty())
            params.put(recipeGuidKey, recipeGuid)
        if (!uiName.isNullOrEmpty())
            params.put(uiNameKey, uiName)

        queryMap = apiDataUtil.createQueryMap(apiPrefix + cartRemoveItem, params)
        if (queryMap != null)
            return foodieApiServe.removeCartItem(queryMap!!)
        else
            return Observable.just(null)
    }

    /**
     * Most optional fields are added only when non-empty, but two follow other rules. bought is
     * added whenever the bundle contains the key, even with an empty string, and the !! requires
     * its stored value to be non-null. notes is added whenever it is non-null, so an empty notes
     * string "" is still sent.
     */
    override fun updateShoppingListItem(bundle: PersistableBundleCompat): Observable<CartStatusResponse> {
        val crc = bundle.getString("crc", null)
        val ean = bundle.getString("ean", null)
        val id = bundle.getString("id", null)
        val uiName = bundle.getString("uiName", null)
        val bought = bundle.getString("bought", null)
        val allowReplace = bundle.getString("allowReplace", null)
        val amount = bundle.getString("amount", null)
        val recipeGuid = bundle.getString("recipeGuid", null)
        val attributes = bundle.getString("attributes", null)
        val notes = bundle.getString("notes", null)

        val params = HashMap<String, String>()
        params.put(crcKey, crc)
        if (!ean.isNullOrEmpty())
            params.put(eanKey, ean)
        if (!id.isNullOrEmpty())
            params.put(idKey, id)
        if (!amount.isNullOrEmpty())
            params.put(amountKey, amount)
        if (!recipeGuid.isNullOrEmpty())
            params.put(recipeGuidKey, recipeGuid)
        if (!uiName.isNullOrEmpty())
            params.put(uiNameKey, uiName)
        if (bundle.containsKey("bought"))
            params.put(boughtKey, bought!!)
        if (!allowReplace.isNullOrEmpty())
            params.put(allowReplaceKey, allowReplace)
        if (!attributes.isNullOrEmpty())
            params.put(attributesKey, attributes)
        if (notes != null)
            params.put(notesKey, notes)
        queryMap = apiDataUtil.createQueryMap(apiPrefix + cartUpdateItem, params)
        if (queryMap != null)
            return foodieApiServe.updateCartItem(queryMap!!)
        else
            return Observable.just(null)
    }

    /**
     * Sends only crc; nothing else from the bundle is read.
     */
    override fun updateMultipleCartItems(bundle: PersistableBundleCompat): Observable<CartResponse> {
        val crc = bundle.getString("crc", null)
        val params = HashMap<String, String>()
        params.put(crcKey, crc)
        queryMap = apiDataUtil.createQueryMap(apiPrefix + cartUpdateMultipleItems, params)
        if (queryMap != null)
            return foodieApiServe.updateMultipleCartItems(queryMap!!)
        else
            return Observable.just(null)
    }

    /**
     * The recipe string from the bundle is passed unchanged under recipe, next to crc.
     */
    override fun addRecipe(bundle: PersistableBundleCompat): Observable<CartStatusResponse> {
        val crc = bundle.getString("crc", null)
        val recipe = bundle.getString("recipe", null)

        val params = HashMap<String, String>()
        params.put(recipeKey, recipe)
        params.put(crcKey, crc)
        queryMap = apiDataUtil.createQueryMap(apiPrefix + addRecipe, params)
        if (queryMap != null)
            return foodieApiServe.addRecipe(queryMap!!)
        else
            return Observable.just(null)
    }

    /**
     * store_guid and pickup_location_id are each sent only when non-null, and either or both may
     * be present. lat, lot and bonus_card are always sent as their toString text; for example
     * isLoyal true becomes bonus_card=true.
     */
    override fun getDeliverySlots(payload: DeliverySlotPayload): Observable<DeliverySlotResponse> {
        val params = HashMap<String, String>()
        if(payload.storeGuid != null) {
            params.put(storeGuidKey, payload.storeGuid)
        }
        if(payload.pickupId != null) {
            params.put(pickupLocationKey, payload.pickupId.toString())
        }
        params.put(latitudeKey, payload.latitude.toString())
        params.put(longitudeKey, payload.longitude.toString())

        params.put(bonusCardKey, payload.isLoyal.toString())
        queryMap = apiDataUtil.createQueryMap(apiPrefix + deliverySlotsAction, params)
        if (queryMap != null)
            return foodieApiServe.getDeliverySlots(queryMap!!)
        else
            return Observable.just(null)
    }

    /**
     * The page number is sent as text, for example page 2 becomes page=2.
     */
    override fun getSuggestedRecipeList(page: Int): Observable<RecipeListResponse> {
        val params = HashMap<String, String>()
        params.put(pageKey, page.toString())
        queryMap = apiDataUtil.createQueryMap(apiPrefix + recipeSuggestions, params)
        if (queryMap != null)
            return foodieApiServe.getSuggestedRecipes(queryMap!!)
        else
            return Observable.just(null)
    }

    /**
     * Uses the plain recipe path, which it shares with getRecipeDetails; searches are told apart
     * by filters, name and page rather than by guid. A null filters or keyword is left out, while
     * page is always sent. For example (null, 2, "soup") gives name=soup and page=2.
     */
    override fun getSearchRecipeList(filters: String?, page: Int, keyword: String?): Observable<RecipeListResponse> {
        val params = HashMap<String, String>()
        if (filters != null)
            params.put(filterKey, filters!!)
        if (keyword != null)
            params.put(nameKey, keyword!!)
        params.put(pageKey, page.toString())
        queryMap = apiDataUtil.createQueryMap(apiPrefix + getRecipeDetails, params)
        if (queryMap != null)
            return foodieApiServe.getSearchRecipes(queryMap!!)
        else
            return Observable.just(null)
    }

    /**
     * The entryList string is sent unchanged as item_list.
     */
    override fun getRecommendedRecipesForEntry(entryList: String): Observable<RecipeRecommendationsList> {
        val params = HashMap<String, String>()
        params.put(itemListKey, entryList)
        queryMap = apiDataUtil.createQueryMap(apiPrefix + getReceommendedRecipes, params)
        if (queryMap != null)
            return foodieApiServe.getRecommendedRecipesForEntry(queryMap!!)
        else
            return Observable.just(null)
    }

    /**
     * The path constant is written as Companion.recipeFilters because the property itself is also
     * called recipeFilters. Inside this getter an unqualified name would refer to the property,
     * not to the string constant.
     */
    override val recipeFilters: Observable<RecipeFiltersResponse> get() {
        val params = HashMap<String, String>()
        queryMap = apiDataUtil.createQueryMap(apiPrefix + Companion.recipeFilters, params)
        if (queryMap != null)
            return foodieApiServe.getRecipeFilters(queryMap!!)
        else
            return Observable.just(null)
    }

    /**
     * ean is always sent and store_guid only when a store is given. languageSwitch picks the
     * language value: true sends language=sv and false sends language=fi.
     */
    override fun getEntryDetails(ean: String, languageSwitch: Boolean, storeGuid: String?): Observable<EntryResponse> {
        val params = HashMap<String, String>()
        params.put(eanKey, ean)
        if(storeGuid != null) {
            params.put(storeGuidKey, storeGuid)
        }
        if (languageSwitch) {
            params.put(languageKey, "sv")
        } else {
            params.put(languageKey, "fi")
        }
        queryMap = apiDataUtil.createQueryMap(apiPrefix + getEntryDetails, params)
        if (queryMap != null)
            return foodieApiServe.getEntry(queryMap!!)
        else
            return Observable.just(null)
    }

    /**
     * Sends guid to the plain recipe path, which getSearchRecipeList also targets with different
     * parameters.
     */
    override fun getRecipeDetails(guid: String): Observable<RecipeResponse> {
        val params = HashMap<String, String>()
        params.put(guidKey, guid)
        queryMap = apiDataUtil.createQueryMap(apiPrefix + getRecipeDetails, params)
        if (queryMap != null)
            return foodieApiServe.getRecipe(queryMap!!)
        else
            return Observable.just(null)
    }


    /**
     * Sends guid to recipe/ingredients.
     */
    override fun getRecipeIngredients(guid: String): Observable<RecipeIngredientsResponse> {
        val params = HashMap<String, String>()
        params.put(guidKey, guid)
        queryMap = apiDataUtil.createQueryMap(apiPrefix + getRecipeIngredients, params)
        if (queryMap != null)
            return foodieApiServe.getIngredients(queryMap!!)
        else
            return Observable.just(null)
    }

    /**
     * The product is identified only by entry.ean; the alternatives, inventory, variants and
     * recommendations calls share this pattern.
     */
    override fun getEntryAlternatives(entry: Entry): Observable<AlternativesResponse> {
        val params = HashMap<String, String>()
        params.put(eanKey, entry.ean)
        queryMap = apiDataUtil.createQueryMap(apiPrefix + getAlternativesDetails, params)
        if (queryMap != null)
            return foodieApiServe.getAlternatives(queryMap!!)
        else
            return Observable.just(null)
    }

    /**
     * Sends entry.ean to entry/stock_level.
     */
    override fun getProductInventory(entry: Entry): Observable<ProductInventoryResponse> {
        val params = HashMap<String, String>()
        params.put(eanKey, entry.ean)
        queryMap = apiDataUtil.createQueryMap(apiPrefix + getProductInventory, params)
        if (queryMap != null)
            return foodieApiServe.getInventory(queryMap!!)
        else
            return Observable.just(null)
    }

    /**
     * entry_type=PT,KT is always sent. When categoryId is null, category_id is left out and the
     * request carries only the type filter.
     */
    override fun getCategories(categoryId: String?): Observable<CategoryResponse> {
        val params = HashMap<String, String>()
        params.put(entryTypeKey, entryTypeValue)
        if(categoryId != null) {
            params.put(categoryIdKey, categoryId)
        }
        queryMap = apiDataUtil.createQueryMap(apiPrefix + getCategories, params)
        if (queryMap != null)
            return foodieApiServe.getCategories(queryMap!!)
        else
            return Observable.just(null)
    }

    /**
     * Sends entry.ean to entry/variants.
     */
    override fun getProductVariants(entry: Entry): Observable<Variants> {
        val params = HashMap<String, String>()
        params.put(eanKey, entry.ean)
        queryMap = apiDataUtil.createQueryMap(apiPrefix + getProductVariants, params)
        if (queryMap != null)
            return foodieApiServe.getVariants(queryMap!!)
        else
            return Observable.just(null)
    }

    /**
     * Takes the ean string directly rather than an Entry and sends it to entry/neighbours.
     */
    override fun getEntryRecommendations(ean: String): Observable<AlternativesResponse> {
        val params = HashMap<String, String>()
        params.put(eanKey, ean)
        queryMap = apiDataUtil.createQueryMap(apiPrefix + getProductRecommendations, params)
        if (queryMap != null)
            return foodieApiServe.getRecommendations(queryMap!!)
        else
            return Observable.just(null)
    }

    /**
     * Calls the service with no arguments, so no query map is built and no path constant is passed
     * from here.
     */
    override fun getCollectionStores(): Observable<CollectionStoresResponse> = foodieApiServe.getCollectionStores()
    /**
     * zip_code and country are each added only when non-null. When both are null, createQueryMap
     * receives just the path and an empty map.
     */
    override fun getDeliveryStores(zipCode: String?, country: String?): Observable<DeliveryStoresResponse> {
        val queryParams = HashMap<String, String>()
        if(zipCode != null) {
            queryParams.put("zip_code", zipCode)
        }
        if(country != null) {
            queryParams.put("country", country)
        }

        queryMap = apiDataUtil.createQueryMap("$apiPrefix$deliveryStores",queryParams)

        return if (queryMap != null) {
            foodieApiServe.getDeliveryStores(queryMap!!)
        } else {
            Observable.just(null)
        }
    }

    /**
     * The page size is fixed at "20" and only the page number varies. The map is passed with !!,
     * without the null fallback the other methods use.
     */
    override fun getCustomEntrySet(staticId: String, page: Int): Observable<CustomEntrySetResponse> {
        val params = HashMap<String, String>()
        params.put(customEntrySetStaticId, staticId)
        params.put(pageSizeKey,"20")
        params.put(pageKey, page.toString())
        queryMap = apiDataUtil.createQueryMap(apiPrefix + customEntrySetAction, params)
        return foodieApiServe.getCustomEntrySet(queryMap!!)
    }

    /**
     * address and delivery_type are sent as the toString of their payload values, and store_guid
     * is always sent. pickup_location_id is added only when the payload has one.
     */
    override fun newOrder(payload: FoodieOrderPayload): Observable<NewOrderResponse>{
        val params = HashMap<String,String>()
        params.put(addressKey, payload.address.toString())
        params.put(deliveryTypeKey, payload.deliveryType.toString())
        params.put(storeGuidKey, payload.storeGuid)
        payload.pickupLocationId?.let {
            params.put(pickupLocationKey, it.toString())
        }
        queryMap = apiDataUtil.createQueryMap(apiPrefix + newOrder, params)
        return foodieApiServe.newOrder(queryMap!!)
    }
    /**
     * delivery is always sent. store_guid, payment_online, bonus_card, discount_code and
     * delivery_slot are each added only when the matching payload field is non-null, so an unset
     * field leaves its key out instead of sending "null".
     */
    override fun getOrderPrice(payload: FoodieOrderPricePayload): Observable<FoodieOrderPriceResponse>{
        val params = HashMap<String, String>()

        params.put(deliveryKey, payload.delivery.toString())
        payload.storeGuid?.let {
            params.put(storeGuidKey, it)
        }
        payload.paymentOnline?.let {
            params.put(paymentOnlineKey, it.toString())
        }
        payload.bonusCard?.let {
            params.put(bonusCardKey, it.toString())
        }
        payload.discountCode?.let {
            params.put(discountCodeKey, it)
        }
        payload.deliverySlot?.let {
            params.put(deliverySlotKey, it)
        }

        queryMap = apiDataUtil.createQueryMap(apiPrefix + orderPrice, params)
        return foodieApiServe.orderPrice(queryMap!!)
    }

    /**
     * Sends the four address parts as given, together with list_all=true. All four are put
     * unconditionally.
     */
    override fun checkOrderAddress(deliveryAddressPayload: DeliveryAddressPayload): Observable<CheckAddressResponse> {
        val params = HashMap<String, String>()
        params.put(partStreetKey, deliveryAddressPayload.partStreet)
        params.put(partBuildingKey, deliveryAddressPayload.partBuilding)
        params.put(zipKey, deliveryAddressPayload.zip)
        params.put(cityKey, deliveryAddressPayload.city)
        params.put(listAllKey, "true")
        queryMap = apiDataUtil.createQueryMap(apiPrefix + checkAddress, params)

        return if (queryMap != null)
                foodieApiServe.checkOrderAddress(queryMap!!)
            else
                Observable.just(null)
        }

    /**
     * The delivery id is sent as text under delivery, for example 15 becomes delivery=15.
     */
    override fun getOrderAvailability(deliveryId: Int): Observable<OrderAvailabilityResponse> {
        val params = HashMap<String, String>()
        params.put(deliveryKey, deliveryId.toString())
        queryMap = apiDataUtil.createQueryMap(apiPrefix + orderAvailability, params)

        return foodieApiServe.getOrderAvailability(queryMap!!)
    }

    /**
     * Sends delivery and bonus_card; a false bonus card is sent as the text false, not left out.
     */
    override fun getOrderDeliverySlots(deliveryId: Int, bonusCard: Boolean): Observable<OrderDeliverySlotsResponse> {
        val params = HashMap<String, String>()
        params.put(deliveryKey, deliveryId.toString())
        params.put(bonusCardKey, bonusCard.toString())
        queryMap = apiDataUtil.createQueryMap(apiPrefix + orderDeliverySlots, params)

        return foodieApiServe.getOrderDeliverySlots(queryMap!!)
    }

    /**
     * Sends either store_guid or pickup_location_id, never both. An empty pickupLocationId selects
     * the store, so ("s1", "", 7) gives store_guid=s1 and order_id=7, while ("s1", "p9", 7) gives
     * pickup_location_id=p9 and order_id=7. The path is shared with getOrderDeliverySlots, but a
     * separate service method is called.
     */
    override fun getOrderEditDeliverySlots(
        storeGuid: String,
        pickupLocationId: String,
        orderId: Int
    ): Observable<OrderDeliverySlotsResponse> {
        val params = HashMap<String, String>()
        if(pickupLocationId.isEmpty()) {
            params.put(storeGuidKey, storeGuid)
        } else {
            params.put(pickupLocationKey, pickupLocationId)
        }
        params.put(orderIdKey, orderId.toString())
        queryMap = apiDataUtil.createQueryMap(apiPrefix + orderDeliverySlots, params)

        return foodieApiServe.getOrderEditDeliverySlots(queryMap!!)
    }

    /**
     * Pairs the delivery id with the chosen slot id; both are sent as given.
     */
    override fun selectDeliverySlot(deliveryId: Int, deliverySlotId: String): Observable<SelectDeliverySlotResponse> {
        val params = HashMap<String, String>()
        params.put(deliveryKey, deliveryId.toString())
        params.put(deliverySlotKey, deliverySlotId)
        queryMap = apiDataUtil.createQueryMap(apiPrefix + orderSelectDeliverySlot, params)

        return foodieApiServe.selectDeliverySlot(queryMap!!)
    }

    /**
     * Sends store_guid to order/store_info.
     */
    override fun getOrderStoreInfo(storeGuid: String): Observable<OrderStoreInfo> {
        val params = HashMap<String, String>()
        params.put(storeGuidKey, storeGuid)
        queryMap = apiDataUtil.createQueryMap(apiPrefix + orderStoreInfo, params)

        return foodieApiServe.getOrderStoreInfo(queryMap!!)
    }

    /**
     * The result is a Response<Void>, so the subscriber gets the HTTP status and headers without a
     * parsed body. The id goes under session_id.
     */
    override fun finalizeOrder(id: String): Observable<Response<Void>> {
        val params = HashMap<String, String>()
        params.put(sessionIdKey, id)
        queryMap = apiDataUtil.createQueryMap(apiPrefix + orderFinalize, params)

        return foodieApiServe.orderFinalize(queryMap!!)
    }

    /**
     * Sends the delivery id and the code exactly as entered; the code is not trimmed or changed.
     */
    override fun checkOrderDiscountCode(deliveryId: Int, discountCode: String):
            Observable<CheckDiscountCodeResponse> {
        val params = HashMap<String, String>()
        params.put(deliveryKey, deliveryId.toString())
        params.put(discountCodeKey, discountCode)
        queryMap = apiDataUtil.createQueryMap(apiPrefix + orderDiscountCode, params)

        return foodieApiServe.checkOrderDiscountCode(queryMap!!)
    }

    /**
     * Sends store_guid to store/payment_method_fees.
     */
    override fun getStorePaymentMethodFees(storeGuid: String):
            Observable<StorePaymentMethodFeesResponse> {
        val params = HashMap<String, String>()
        params.put(storeGuidKey, storeGuid)
        queryMap = apiDataUtil.createQueryMap(apiPrefix + storePaymentMethodFees, params)

        return foodieApiServe.getStorePaymentMethodFees(queryMap!!)
    }

    /**
     * delivery is always sent. Nine optional fields (driver_message, collector_message,
     * bonus_card, loyalty_customer_id, payment_online, payment_method, redirect_url, discount_code
     * and reservation) are each added only when non-null.
     */
    override fun sendOrderForProcessing(payload: FoodieOrderCheckoutPayload): Observable<OrderCheckoutResponse> {
        val params = HashMap<String, String>()
        params.put(deliveryKey,payload.delivery.toString())
        payload.driverMessage?.let {
            params.put(driverMessageKey, it)
        }
        payload.collectorMessage?.let {
            params.put(collectorMessageKey, it)
        }
        payload.bonusCard?.let {
            params.put(bonusCardKey, it.toString())
        }
        payload.loyaltyCustomerId?.let {
            params.put(loyaltyCustomerIdKey, it.toString())
        }
        payload.paymentOnline?.let {
            params.put(paymentOnlineKey, it.toString())
        }
        payload.paymentMethod?.let {
            params.put(paymentMethodKey, it.toString())
        }
        payload.redirectUrl?.let {
            params.put(redirectUrlKey, it)
        }
        payload.discountCode?.let {
            params.put(discountCodeKey,it)
        }
        payload.reservation?.let {
            params.put(reservationKey, it)
        }
        // use_wallet is always the string "true" here, while getChangeOrderPaymentMethodParams
        // sends the integer 1 in its JSON body.
        params.put(usewalletKey, "true")
        // The same fixed stylesheet value is repeated in getChangeOrderPaymentMethodParams, so
        // changing it means editing both places.
        params.put("style_sheet_url", "https://admin.webshop.example/assets/tmp-style.css")
        queryMap = apiDataUtil.createQueryMap(apiPrefix + orderCheckout, params)

        return if (queryMap != null)
            foodieApiServe.orderCheckout(queryMap!!)
        else
            Observable.just(null)
    }

    /**
     * Property getter that queries order/list with type=processing on every read.
     */
    override val processingOrderList: Observable<FoodieOrderListResponse> get() {
        val params = HashMap<String,String>()
        params.put(orderTypeKey, orderTypeValue)
        queryMap = apiDataUtil.createQueryMap(apiPrefix + orderList, params)

        return if (queryMap != null)
            foodieApiServe.getProcessingOrderList(queryMap!!)
        else
            Observable.just(null)
    }

    /**
     * Shares the order/list path with processingOrderList but sends only page, for example page=0.
     */
    override fun getUserOrderList(page: Int): Observable<FoodieOrderListResponse> {
        val params = HashMap<String,String>()
        params.put(pageKey, page.toString())
        queryMap = apiDataUtil.createQueryMap(apiPrefix + orderList, params)

        return foodieApiServe.getUserOrderList(queryMap!!)
    }

    /**
     * Sends order_id to order/info and returns a single FoodieOrder.
     */
    override fun getOrderDetails(orderId: String): Observable<FoodieOrder> {
        val params = HashMap<String,String>()
        params.put(orderIdKey, orderId)
        queryMap = apiDataUtil.createQueryMap(apiPrefix + orderInfo, params)

        return foodieApiServe.getOrderDetails(queryMap!!)
    }

    /**
     * Uses the body-based pattern; the caller's JSONObject is sent through createBody as it is.
     */
    override fun cancelOrder(params: JSONObject): Observable<FoodieOrderCancelResponse> {
        body = apiDataUtil.createBody(params)
        val jsonParams = RequestBody.create(MediaType.parse("application/json"), body.toString())

        return if (body != null)
            foodieApiServe.cancelOrder(jsonParams)
        else
            Observable.just(null)
    }

    override fun changeOrderPaymentMethod(
        order: Order,
        paymentType: Int,
        redirectUrl: String?,
        loyaltyCardNumber: String?
    ): Observable<OrderCheckoutResponse> {
        // The JSON comes from getChangeOrderPaymentMethodParams and is then wrapped by createBody
        // in the same way as a caller-supplied body.
        body = apiDataUtil.createBody(getChangeOrderPaymentMethodParams(order, paymentType, redirectUrl, loyaltyCardNumber))
        val jsonParams =  RequestBody.create(MediaType.parse("application/json"), body.toString())

        return if (body != null)
            foodieApiServe.orderChangePaymentMethod(jsonParams)
        else
            Observable.just(null)
    }

    /**
     * order_id, crc and payment_type are always set. loyalty_customer_id is put even when null,
     * and org.json's put with a null value removes the key, so a null card number leaves the key
     * out entirely. payment_params is added only when redirectUrl is non-null.
     */
    private fun getChangeOrderPaymentMethodParams(
        order: Order,
        paymentType: Int,
        redirectUrl: String?,
        loyaltyCardNumber: String?
    ): JSONObject {
        val params = JSONObject()
        params.put(orderIdKey, order.orderId)
        params.put(crcKey, order.crc)
        params.put(paymentTypeKey, paymentType)
        params.put(loyaltyCustomerIdKey, loyaltyCardNumber)

        redirectUrl?.let {
            val paymentParams = JSONObject()
            paymentParams.put(redirectUrlKey, it)
            // Here use_wallet is the JSON integer 1, unlike the string "true" that
            // sendOrderForProcessing sends.
            paymentParams.put(usewalletKey, 1)
            paymentParams.put("style_sheet_url","https://admin.webshop.example/assets/tmp-style.css")
            params.put(paymentParamsKey, paymentParams)
        }

        return params
    }

    override fun orderUpdateCollectorMessage(order: Order, message: String): Observable<OrderEditResponse> {
        // Reuses getOrderMessageEditParams with collectorMessageKey. This method and
        // orderUpdateDriverMessage differ only in that key and both call orderEdit.
        body = apiDataUtil.createBody(getOrderMessageEditParams(order, message, collectorMessageKey))
        val jsonParams =  RequestBody.create(MediaType.parse("application/json"), body.toString())

        return if (body != null)
            foodieApiServe.orderEdit(jsonParams)
        else
            Observable.just(null)
    }

    override fun orderUpdateDriverMessage(order: Order, message: String): Observable<OrderEditResponse> {
        // Same as orderUpdateCollectorMessage except that the message is stored under
        // driver_message.
        body = apiDataUtil.createBody(getOrderMessageEditParams(order, message, driverMessageKey))
        val jsonParams =  RequestBody.create(MediaType.parse("application/json"), body.toString())

        return if (body != null)
            foodieApiServe.orderEdit(jsonParams)
        else
            Observable.just(null)
    }

    /**
     * Sends the slot id under delivery_slot. The reservation token that cancelSlotReservation and
     * extendSlotReservation use later is passed to them by the caller.
     */
    override fun reserveDeliverySlot(id: String): Observable<OrderReserveDeliverySlotResponse> {
        val parameters = HashMap<String, String>()
        parameters.put(deliverySlotKey, id)
        queryMap = apiDataUtil.createQueryMap(apiPrefix + orderReserveDeliverySlot, parameters)

        return if (queryMap != null)
            foodieApiServe.reserveDeliverySlot(queryMap!!)
        else
            Observable.just(null)
    }

    /**
     * Sends the reservation token under token to order/cancel_slot_reservation.
     */
    override fun cancelSlotReservation(token: String): Observable<CancelSlotReservationResponse> {
        val parameters = HashMap<String, String>()
        parameters.put(tokenKey, token)
        queryMap = apiDataUtil.createQueryMap(apiPrefix + orderCancelSlotReservation, parameters)

        return if (queryMap != null)
            foodieApiServe.cancelSlotReservation(queryMap!!)
        else
            Observable.just(null)
    }

    /**
     * Sends token to the order/refresh_slot_reservation path; this method's name and the path use
     * different verbs.
     */
    override fun extendSlotReservation(token: String): Observable<ExtendSlotReservationResponse> {
        val parameters = HashMap<String, String>()
        parameters.put(tokenKey, token)
        queryMap = apiDataUtil.createQueryMap(apiPrefix + orderExtendSlotReservation, parameters)

        return if (queryMap != null)
            foodieApiServe.extendSlotReservation(queryMap!!)
        else
            Observable.just(null)
    }

    /**
     * zip_code, country and radius are each added only when non-null. A radius of 5 is sent as
     * radius=5.
     */
    override fun getPickupLocations(
        zipCode: String?,
        country: String?,
        radius: Int?
    ): Observable<PickupLocationsResponse> {
        val queryParams = HashMap<String, String>()
        if(zipCode != null) {
            queryParams.put("zip_code", zipCode)
        }
        if(country != null) {
            queryParams.put("country", country)
        }
        if(radius != null) {
            queryParams.put("radius", radius.toString())
        }

        queryMap = apiDataUtil.createQueryMap("$apiPrefix$pickupLocationsInRange",queryParams)

        return if (queryMap != null)
            foodieApiServe.getPickupLocations(queryMap!!)
        else
            Observable.just(null)
    }

    /**
     * The messageKey parameter shadows the class field of the same name. The key therefore comes
     * from the caller (collector_message or driver_message), not from "message". The message is
     * trimmed, so "  hi " is sent as "hi".
     */
    private fun getOrderMessageEditParams(order: Order, message: String, messageKey: String) : JSONObject {
        val params = JSONObject()
        params.put(orderIdKey, order.orderId)
        params.put(crcKey, order.crc)
        params.put(messageKey, message.trim())

        return params
    }

    override fun updateOrder(order: Order): Observable<OrderEditResponse> {
        // The body comes from getOrderEditPayload, which rebuilds order.productList as a side
        // effect before the request is sent.
        body = apiDataUtil.createBody(getOrderEditPayload(order))
        val jsonParams =  RequestBody.create(MediaType.parse("application/json"), body.toString())

        return if (body != null)
            foodieApiServe.orderEdit(jsonParams)
        else
            Observable.just(null)
    }

    /**
     * Mutates the Order it is given: productList is cleared and then refilled from order.entries.
     * A fixed redirect_url is always included. The JSON is built with Gson and re-parsed into an
     * org.json JSONObject so that createBody receives the type it takes.
     */
    private fun getOrderEditPayload(order: Order): JSONObject {
        val gson = GsonBuilder().create()
        val jsonObject = JsonObject()
        jsonObject.addProperty(orderIdKey, order.orderId)
        jsonObject.addProperty(crcKey, order.crc)
        jsonObject.addProperty(redirectUrlKey, "https://www.webshop.example")
        // Clearing first means repeated calls rebuild the list from scratch instead of adding the
        // same products again.
        order.productList.clear()

        order.entries.forEach{
            // The ean string is parsed to a Long, so a non-numeric ean throws
            // NumberFormatException and aborts the whole payload.
            val ean = it.entry.ean.toLong()
            val amount = it.amount
            val allowReplace = it.allowReplace
            val notes = it.notesStringList
            val product = Product(allowReplace,amount,null,null, ean,null,null, notes)
            order.productList.add(product)
        }

        // The products are serialized in reverse order, so entries [A, B, C] go out as [C, B, A].
        // The reversed copy leaves order.productList itself in its original order.
        jsonObject.add("product_list", gson.toJsonTree(order.productList.reversed()))

        // Converts the Gson tree to a string and parses it back, bridging from Gson's JsonObject
        // to org.json's JSONObject.
        return JSONObject(jsonObject.toString())
    }

    override fun changeOrderEditDeliverySlot(order: Order, deliverySlot: Slot): Observable<OrderEditResponse> {
        // The body comes from getSlotEditPayload. It is sent to changeOrderEditDeliverySlot, which
        // orderUpdate and orderChangeDeliverySlot back with the same path.
        body = apiDataUtil.createBody(getSlotEditPayload(order, deliverySlot))
        val jsonParams =  RequestBody.create(MediaType.parse("application/json"), body.toString())

        return if (body != null)
            foodieApiServe.changeOrderEditDeliverySlot(jsonParams)
        else
            Observable.just(null)
    }

    /**
     * date is the part of startTime before the first space, so "d1 10:00" gives "d1".
     * delivery_slot is the part of the id after the last "|", so "a|b|42" gives "42". A value
     * without the separator is sent whole.
     */
    private fun getSlotEditPayload(order: Order, deliverySlot: Slot): JSONObject {
        val jsonObject = JsonObject()
        jsonObject.addProperty(orderIdKey, order.orderId)
        jsonObject.addProperty(crcKey, order.crc)
        jsonObject.addProperty(dateKey, deliverySlot.startTime.split(" ").first())
        jsonObject.addProperty(deliverySlotKey, deliverySlot.id.split("|").last())

        return JSONObject(jsonObject.toString())
    }

    /**
     * Endpoint paths relative to apiPrefix. orderUpdate and orderChangeDeliverySlot hold the same
     * path. storeAction serves both getStore and getSelectedStore.
     */
    companion object {
        const val userLoginAction = "auth/login"
        const val userLogoutAction = "auth/logout"
        const val userRegisterAction = "auth/register_anonymous"
        const val storeListAction = "store/list"
        const val storeOwnerAction = "store/cooperative_groups"
        const val storeAction = "store"
        const val storeTransitioned = "store/transitioned"
        const val storeAddFavouriteAction = "store/add_favourite"
        const val storeRemoveFavouriteAction = "store/remove_favourite"
        const val favouriteStoresAction = "store/favourites"
        const val storeAddRatingAction = "store/add_rating"
        const val brandListAction = "assortment/brands"
        /**
         * Holds the same path as getEntryDetails. getEntryList, getEntryDetails and
         * getMultipleEntry all target "/api/entry" with different parameters.
         */
        const val entryListAction = "entry"
        const val filterWithEansAction = "assortment/filter_with_eans"
        const val cartStatusAction = "shopping_list/status"
        const val cartCreateAction = "shopping_list/create"
        const val cartAction = "shopping_list"
        const val cartActivateSaved = "shopping_list/activate_saved"
        const val cartAddItem = "shopping_list/add_item"
        const val cartRemoveItem = "shopping_list/remove_item"
        const val cartUpdateItem = "shopping_list/update_item"
        const val cartUpdateMultipleItems = "shopping_list/update_item_multi"
        const val cartSaveAction = "shopping_list/save"
        const val cartPreviewSaved = "shopping_list/preview_saved"
        const val cartSavedList = "shopping_list/saved"
        const val cartRemoveSaved = "shopping_list/remove_saved"
        const val addRecipe = "shopping_list/add_recipe"
        const val deliverySlotsAction = "store/delivery_slots"
        const val shareCartByEmail = "message/email"
        const val shareCartBySms = "message/sms"
        const val getDigitalWallet = "payment/sync_wallet"
        const val editWalletAction = "payment/edit_wallet"
        const val addDeliveryAdressAction = "user/add_delivery_address"
        const val editDeliveryAdressAction = "user/edit_delivery_address"
        const val recipeFilters = "recipe/search_filters"
        const val recipeSuggestions = "recipe/suggestions"
        const val getEntryDetails = "entry"
        /**
         * Shared by getRecipeDetails, which sends guid, and getSearchRecipeList, which sends
         * filters, name and page.
         */
        const val getRecipeDetails = "recipe"
        const val getRecipeIngredients = "recipe/ingredients"
        const val getReceommendedRecipes = "recipe/with_items"
        const val addFavoriteAction = "entry/add_favourite"
        const val removeFavoriteAction = "entry/remove_favourite"
        const val addFavoriteRecipeAction = "recipe/add_favourite"
        const val removeFavoriteRecipeAction = "recipe/remove_favourite"
        const val getFavoriteEntries = "entry/favourites"
        const val getAlternativesDetails = "entry/alternatives"
        const val getProductInventory = "entry/stock_level"
        const val getProductVariants = "entry/variants"
        const val getCategories = "entry/category_children"
        const val getProductRecommendations = "entry/neighbours"
        const val getSuggestionEntries = "entry/suggestions"
        const val tenantListAction = "tenant/list"
        const val searchTwoAction = "entry/search2"
        const val customEntrySetAction = "custom_entry_set/entries"
        const val userProfileAction = "user/profile"
        const val userTransitionEmail = "user/ext_transition_email"
        const val userProfileDeliveryAddressAction = "user/delivery_addresses"
        const val userSmartCart = "user/smart_cart"
        const val userRemoveDeliveryAddressAction = "user/remove_delivery_address"
        const val userSendGroupInviteAction = "user/group_invite"
        const val userRespondToFamilyInviteAction = "user/invitation"
        const val userRemoveFamilyMemberAction = "user/group_remove"
        const val userRetrieveFamilyMembersAction = "user/group"
        const val userRetreiveFamilyMmeberInvitationsAction = "user/invitations"
        const val pickupLocationsInRange = "pickup_location/in_range"
        const val deliveryStores = "store/delivery_stores"
        const val newOrder = "order/new"
        const val orderPrice = "order/price"
        const val checkAddress = "order/check_address"
        const val orderAvailability = "order/availability"
        /**
         * Used both by getOrderDeliverySlots and by getOrderEditDeliverySlots.
         */
        const val orderDeliverySlots = "order/delivery_slots"
        const val orderSelectDeliverySlot = "order/select_delivery_slot"
        const val orderStoreInfo = "order/store_info"
        const val orderFinalize = "order/finalize"
        const val orderDiscountCode = "order/check_discount_code"
        const val storePaymentMethodFees = "store/payment_method_fees"
        const val orderCheckout = "order/checkout"
        const val orderList = "order/list"
        const val orderInfo = "order/info"
        const val orderCancel = "order/cancel"
        const val orderChangePaymentMethod = "order/change_payment_method"
        const val orderUpdate = "order/update"
        const val orderChangeDeliverySlot = "order/update"
        const val collectionStores = "order/collection_stores"
        const val orderReserveDeliverySlot = "order/reserve_delivery_slot"
        const val orderCancelSlotReservation = "order/cancel_slot_reservation"
        /**
         * Backs extendSlotReservation; the path uses "refresh" where the method name says
         * "extend".
         */
        const val orderExtendSlotReservation = "order/refresh_slot_reservation"
    }
}
