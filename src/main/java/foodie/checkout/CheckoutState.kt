/*
 * Holds, in one mutable object, the checkout flow's orchestration and order requests and
 * responses, the user's profile, shopping list and delivery addresses, and the chosen address or
 * Posti location. Every property starts null, and reOrchestrateOrder starts false, so readers must
 * handle steps not yet filled in.
 */
package foodie.checkout

import foodie.apiresponses.cart.ShoppingList
import foodie.apiresponses.checkout.OrchestrationPayload
import foodie.apiresponses.checkout.OrderOrchestrationResponse
import foodie.apiresponses.checkout.OrderPayload
import foodie.apiresponses.checkout.OrderResponse
import foodie.apiresponses.checkout.PostiLocation
import foodie.apiresponses.user.DeliveryAddress
import foodie.apiresponses.user.Profile
import foodie.apiresponses.user.UserDeliveryAddressesResponse

import java.io.Serializable

/**
 * Because every property is a var and feeds the generated equals and hashCode, changing one
 * changes the hash. Java serialization also fails if any non-null value's type is not
 * Serializable.
 */
data class CheckoutState(
    var orderOrchestrationResponse: OrderOrchestrationResponse? = null,
    var orchestrationPayload: OrchestrationPayload? = null,
    var orderPayload: OrderPayload? = null,
    var orderResponse: OrderResponse? = null,
    var userProfile: Profile? = null,
    var shoppingList: ShoppingList? = null,
    var deliveryAddresses: UserDeliveryAddressesResponse? = null,
    var selectedDeliveryAddress: DeliveryAddress? = null,
    var selectedPostiLocation: PostiLocation? = null,
    var reOrchestrateOrder: Boolean = false
) : Serializable
