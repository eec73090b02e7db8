/*
 * Declares the app's remote data operations as one contract: each call takes ids, flags or a
 * payload and returns an RxJava Observable of a typed response, so callers chain results and
 * errors through subscriptions instead of waiting on a blocking call. The members cover login,
 * stores, catalogue entries and search, favourites, carts and shopping lists, family groups,
 * delivery addresses, recipes, the digital wallet, and order checkout, slot booking and editing.
 * Requests come in several forms: typed payload objects, org.json JSONObject, Android Bundle,
 * job-library PersistableBundleCompat, or plain Strings. Each implementation must turn that form
 * into its own request. The interface itself fixes no shared state and no call order.
 */
package foodie.api

import android.os.Bundle

import com.evernote.android.job.util.support.PersistableBundleCompat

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

import org.json.JSONException
import org.json.JSONObject

import retrofit2.Response

interface FoodieApiInterface {

    /**
     * Takes the user name and password directly, while logUser takes an existing access token
     * instead; both report back the same RegisterResponse type.
     */
    fun registerAnonUser(userName: String, password: String): Observable<RegisterResponse>

    fun logUser(accessToken: String): Observable<RegisterResponse>

    fun logoutUser(accessToken: String): Observable<JSONObject>

    fun getStoreList(): Observable<StoreListResponse>

    fun getStoreOwner(): Observable<StoreOwnerResponse>

    fun getFavouriteStores(): Observable<StoreListResponse>

    fun addStoreFavourite(shoppingAddressGuid: String): Observable<SelectedStoreResponse>

    fun removeStoreFavourite(shoppingAddressGuid: String): Observable<SelectedStoreResponse>

    fun getSelectedStore(shoppingAddressGuid: String): Observable<SelectedStoreResponse>

    /**
     * Exposed as a property rather than a function, as are userProfile, processingOrderList,
     * transitionedStores, shoppingList, syncWallet and recipeFilters. Reading it yields an
     * Observable, and the implementing getter decides whether each read builds a fresh one.
     */
    val cartCreate: Observable<CartResponse>

    fun getBrandItemProducts(): Observable<BrandListResponse>

    /**
     * The store guid is nullable here, unlike in getStore and getSelectedStore, so a caller with
     * no guid at hand may pass null.
     */
    fun getCategories(shoppingAddressGuid: String?): Observable<CategoryResponse>

    fun getTenantList(): Observable<TenantListResponse>

    fun getStore(shoppingAddressGuid: String): Observable<SelectedStoreResponse>

    /**
     * The fully qualified name refers to the same imported BrandListResponse class that
     * getBrandItemProducts returns, not to a different type.
     */
    fun getBrandList(): Observable<foodie.apiresponses.brand.BrandListResponse>

    fun getCartStatus(cartRefNbr: String): Observable<CartStatusResponse>

    fun getMultipleEntry(searchQuery: String): Observable<Search2Response>

    fun getSuggestionEntries(): Observable<SuggestionResponse>

    fun getFavouriteEntries(): Observable<SuggestionResponse>

    fun addFavorite(entry: Entry): Observable<FavouriteResponse>

    fun removeFavorite(entry: Entry): Observable<FavouriteResponse>

    /**
     * page defaults to 0, so getCustomEntrySet(id) is the same call as getCustomEntrySet(id, 0);
     * getUserOrderList has no such default and always needs a page.
     */
    fun getCustomEntrySet(staticId: String, page: Int = 0): Observable<CustomEntrySetResponse>

    fun setUserProfile(profile: JSONObject): Observable<UserResponse>

    val userProfile: Observable<UserResponse>

    fun getUserSmartCart(): Observable<SmartCartResponse>

    fun getUserOrderList(page: Int): Observable<FoodieOrderListResponse>

    val processingOrderList: Observable<FoodieOrderListResponse>

    fun getOrderStoreInfo(shoppingAddressGuid: String): Observable<OrderStoreInfo>

    fun getOrderPrice(orderPayload: FoodieOrderPricePayload): Observable<FoodieOrderPriceResponse>

    fun getDeliverySlots(orderPayload: DeliverySlotPayload): Observable<DeliverySlotResponse>

    fun checkOrderAddress(addressPayload: DeliveryAddressPayload): Observable<CheckAddressResponse>

    fun getCollectionStores(): Observable<CollectionStoresResponse>

    fun getStorePaymentMethodFees(shoppingAddressGuid: String): Observable<StorePaymentMethodFeesResponse>

    fun newOrder(orderPayload: FoodieOrderPayload): Observable<NewOrderResponse>

    /**
     * The order guid arrives wrapped in a JSONObject that the caller builds, whereas
     * getOrderDetails and finalizeOrder take the order id as a bare String.
     */
    fun cancelOrder(orderGuidJson: JSONObject): Observable<FoodieOrderCancelResponse>

    fun sendOrderForProcessing(orderPayload: FoodieOrderCheckoutPayload): Observable<OrderCheckoutResponse>

    val transitionedStores: Observable<TransitionedStoresResponse>

    @Throws(JSONException::class)
    fun attemptUserTransition(email: String): Observable<TransitionResponsePayload>

    fun getOrderDetails(orderId: String): Observable<FoodieOrder>

    fun getEntryDetails(guid: String, isGuid: Boolean, chainGuid:String?): Observable<EntryResponse>

    fun getEntryList(productGuidList: String): Observable<EntryListResponse>

    fun getEntryRecommendations(guid: String): Observable<AlternativesResponse>

    fun getEntryAlternatives(entry: Entry): Observable<AlternativesResponse>

    fun saveShoppingList(shoppingListName: String, guid: String): Observable<CartResponse>

    fun previewSavedCart(guid: String): Observable<CartResponse>

    fun getSavedCarts(): Observable<SavedCartsResponse>

    fun removeSavedCart(guid: String): Observable<MessageResponse>

    fun shareShoppingListByEmail(email: String, link: String): Observable<MessageResponse>

    fun shareShoppingListBySms(phoneNum: String): Observable<MessageResponse>

    fun getFamilyMembers(): Observable<UserFamilyMembersResponse>

    fun sendGroupInvite(mode: String, userTokenRefNbr: String): Observable<MessageResponse>

    fun getFamilyInvitations(): Observable<UserFamilyMembersInvitationResponse>

    fun respondToInvite(status: JSONObject): Observable<MessageResponse>

    fun removeGroupMember(removeMemberQuery: String): Observable<MessageResponse>

    val shoppingList: Observable<CartResponse>

    fun getUserDeliveryAddresses(): Observable<UserDeliveryAddressesResponse>

    fun editDeliveryAddress(addressPayload: JSONObject): Observable<UserDeliveryAddressesResponse>

    fun removeDeliveryAddress(removeAddressQuery: String): Observable<UserDeliveryAddressesResponse>

    fun addUserDeliveryAddresses(addressPayload: JSONObject): Observable<UserDeliveryAddressesResponse>

    fun getSuggestedRecipeList(page: Int): Observable<RecipeListResponse>

    /**
     * Returns the same Search2Response as getMultipleEntry, but takes a JSONObject payload in
     * place of a plain query string.
     */
    fun getSearchEntries(searchQueryPayload: JSONObject): Observable<Search2Response>

    fun getSearchRecipeList(filterText: String?, page: Int, searchQuery: String?): Observable<RecipeListResponse>

    fun getDeliveryStores(zipCode: String?, locationName: String?): Observable<DeliveryStoresResponse>

    /**
     * zipCode, locationName and radius are all nullable, so a caller can leave out any of the
     * three filters.
     */
    fun getPickupLocations(zipCode: String?, locationName: String?, radius: Int?): Observable<PickupLocationsResponse>

    val syncWallet: Observable<DigitalWalletResponse>

    fun postEditWallet(walletPayload: DigitalWalletPayload): Observable<DigitalWalletEditResponse>

    /**
     * paymentMethod is a bare Int code, and paymentReturnPage and walletNumber are nullable, so a
     * method switch can be requested without either of them.
     */
    fun changeOrderPaymentMethod(order: Order, paymentMethod: Int, paymentReturnPage: String?, walletNumber: String?): Observable<OrderCheckoutResponse>

    /**
     * The parameter named orderId carries a whole Order object, the same as in
     * orderUpdateDriverMessage.
     */
    fun orderUpdateCollectorMessage(orderId: Order, collectorMessage: String): Observable<OrderEditResponse>

    fun orderUpdateDriverMessage(orderId: Order, driverMessage: String): Observable<OrderEditResponse>

    fun updateOrder(updateOrderQuery: Order): Observable<OrderEditResponse>

    fun changeOrderEditDeliverySlot(updateOrderQuery: Order, slotValue: Slot): Observable<OrderEditResponse>

    fun reserveDeliverySlot(deliverySlotId: String): Observable<OrderReserveDeliverySlotResponse>

    /**
     * onActiveDelivery is a String here but a Boolean in getOrderDeliverySlots. Its default comes
     * before the required orderId, so leaving it out needs a named argument, e.g.
     * getOrderEditDeliverySlots(storeGuid, orderId = 42).
     */
    fun getOrderEditDeliverySlots(storeGuid: String, onActiveDelivery: String = "", orderId: Int): Observable<OrderDeliverySlotsResponse>

    fun getOrderDeliverySlots(orderId: Int, onActiveDelivery: Boolean = false): Observable<OrderDeliverySlotsResponse>

    /**
     * The slot choice, like the discount code in checkOrderDiscountCode, arrives as a ready-built
     * String. orderId is an Int here but a String in getOrderDetails and finalizeOrder.
     */
    fun selectDeliverySlot(orderId: Int, orderDeliverySlotsPayload: String): Observable<SelectDeliverySlotResponse>

    fun cancelSlotReservation(reservationToken: String): Observable<CancelSlotReservationResponse>

    fun extendSlotReservation(reservationToken: String): Observable<ExtendSlotReservationResponse>

    fun checkOrderDiscountCode(orderId: Int, discountCodePayload: String): Observable<CheckDiscountCodeResponse>

    fun getRecommendedRecipesForEntry(entryList: String): Observable<RecipeRecommendationsList>

    fun getOrderAvailability(orderId: Int): Observable<OrderAvailabilityResponse>

    /**
     * Wrapping Void in Response hands the subscriber the status code and headers, with no body to
     * parse.
     */
    fun finalizeOrder(orderId: String): Observable<Response<Void>>

    /**
     * The rating arrives in an Android Bundle, so the implementation has to read its fields by
     * key.
     */
    fun addStoreRating(ratingPayload: Bundle): Observable<SelectedStoreResponse>

    fun getRecipeDetails(recipeGuid: String): Observable<RecipeResponse>
    fun getRecipeIngredients(recipeGuid: String): Observable<RecipeIngredientsResponse>
    val recipeFilters: Observable<RecipeFiltersResponse>
    fun addFavoriteRecipe(recipe: Recipe): Observable<FavouriteResponse>
    fun removeFavoriteRecipe(recipe: Recipe): Observable<FavouriteResponse>
    fun getProductInventory(entry: Entry): Observable<ProductInventoryResponse>
    fun activateSavedShoppingList(cartId: String): Observable<CartResponse>

    /**
     * PersistableBundleCompat is the extras type of the Evernote job library. These cart queries
     * can therefore be held as job extras, limited to the value types that bundle can persist.
     */
    fun updateShoppingListItem(updateItemQuery: PersistableBundleCompat): Observable<CartStatusResponse>

    fun removeShoppingListItem(removeItemQuery: PersistableBundleCompat): Observable<CartStatusResponse>

    fun addShoppingListItem(addItemQuery: PersistableBundleCompat): Observable<CartStatusResponse>

    fun updateMultipleCartItems(addItemsQuery: PersistableBundleCompat): Observable<CartResponse>

    fun addRecipe(addRecipeQuery: PersistableBundleCompat): Observable<CartStatusResponse>

    fun getProductVariants(entry: Entry) : Observable<Variants>
}
