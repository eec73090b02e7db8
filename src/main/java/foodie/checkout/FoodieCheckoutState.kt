/*
 * Holds the whole checkout as one mutable record. Only the profile must be supplied, and the page
 * starts at delivery-method selection. Every other field keeps its default, mostly null, until
 * set. Every property except redirectUrl is a var, so all holders of one instance see each other's
 * changes.
 */
package foodie.checkout

import foodie.apiresponses.cart.ShoppingItem
import foodie.apiresponses.foodieCheckout.Delivery
import foodie.apiresponses.foodieCheckout.DeliveryAddressPayload
import foodie.apiresponses.foodieCheckout.ExtraFees
import foodie.apiresponses.foodieCheckout.OrderPriceResponse
import foodie.apiresponses.foodieCheckout.StoreInfo
import foodie.apiresponses.user.Profile

import java.io.Serializable

/**
 * As a data class, copy() is shallow, so copies share the same product lists. Java serialization
 * of an instance fails at runtime unless every nested non-null type is serializable too.
 */
data class FoodieCheckoutState(
    var profile: Profile,
    var currentPage: CheckoutPage = CheckoutPage.SELECT_DELIVERY_METHOD,
    var deliveryType: Int? = null,
    var pickupLocation: CheckoutPickupLocation? = null,

    var storeGuid: String? = null,
    var checkAvailability: Boolean? = null,
    var address: DeliveryAddressPayload? = null,
    var addressId: Int? = null,
    var delivery: Delivery? = null,
    var notAvailableProducts: MutableList<ShoppingItem>? = null,
    var pickupSlot: CheckoutSlot? = null,
    var availableProducts: MutableList<ShoppingItem>? = null,
    var extraFees: ExtraFees? = null,
    var paymentOnline: Boolean? = false,
    var bonusCard: Boolean? = null,
    var discountCode: String? = null,
    var driverMessage: String? = null,
    var collectorMessage: String? = null,
    var deliverySlot: String? = null,
    var loyaltyCustomerId: String? = null,
    var paymentMethod: Int? = null,
    var price: OrderPriceResponse? = null,
    var storeInfo: StoreInfo? = null,

    val redirectUrl: String? = "https://someUrl.com",
    var checkoutUrl: String? = null,
    var vendorId: String = "",
    var reservation: String? = null
) : Serializable
