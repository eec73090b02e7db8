/*
 * Builds the order request sent at checkout from the current CheckoutState and the user's choices.
 * getParts walks the orchestration parts by position and asks getDeliveryMethod for each one.
 * getDeliveryMethod looks up the chosen method and service and fills in a slot, address and price
 * on the objects inside the orchestration data itself. getPayload then combines the orchestration
 * id, customer info, customer address, payment method, place and parts into one OrderPayload. Most
 * functions use `!!` on the orchestration response, order payload or user profile, so these must
 * be set before calling.
 */
package foodie.checkout

import android.app.Activity
import com.google.android.gms.maps.model.LatLng
import foodie.apiresponses.checkout.Address
import foodie.apiresponses.checkout.Configuration
import foodie.apiresponses.checkout.Customer
import foodie.apiresponses.checkout.CustomerInfo
import foodie.apiresponses.checkout.DeliveryMethod
import foodie.apiresponses.checkout.DeliverySlot
import foodie.apiresponses.checkout.OrderPayload
import foodie.apiresponses.checkout.OrderPayloadPart
import foodie.apiresponses.checkout.Part
import foodie.apiresponses.checkout.PaymentMethod
import foodie.apiresponses.checkout.PaymentService
import foodie.apiresponses.checkout.SelectedDeliveryService
import foodie.apiresponses.store.Place
import foodie.apiresponses.user.Profile
import foodie.util.SharedPrefsUtil

class OrderPayloadUtil(context: Activity) {

    /**
     * Created on first access from the activity passed to the constructor.
     */
    val sharedPrefsUtil by lazy { context.let { SharedPrefsUtil(it) } }

    companion object {

        /**
         * The order parts list the orchestration response's parts that have a delivery selection,
         * in their original order, each tagged with the order payload's place id.
         */
        fun getParts(context: Activity, checkoutState: CheckoutState, selectedDeliveryServices: HashMap<Int, SelectedDeliveryService>, selectedServiceAddress: Address?): List<OrderPayloadPart> {

            val orderOrchestrations = checkoutState.orderOrchestrationResponse!!.data
            val placeId = checkoutState.orderPayload!!.placeId

            val parts: MutableList<OrderPayloadPart> = mutableListOf()
            // The index is the key into selectedDeliveryServices, and parts with no selection are
            // dropped. For example, with three parts and selections for keys 0 and 2, two
            // OrderPayloadParts are returned.
            orderOrchestrations.parts.forEachIndexed { index, part ->
                val deliveryMethod = getDeliveryMethod(context, index, part, selectedDeliveryServices, checkoutState, selectedServiceAddress)
                if (deliveryMethod != null) {
                    // The returned method holds the same service object as the orchestration data,
                    // so clearing slots here also clears them there. Only the slot copied into
                    // deliverySlot stays.
                    deliveryMethod.service.slots = null
                    parts.add(OrderPayloadPart(part.orchestration_id, part.dropshipper_id, placeId, deliveryMethod, part.products))
                }
            }

            return parts
        }

        fun getConfiguration(walletId: String?): Configuration {
            // The four fixed URL strings and the wallet id go in Configuration's argument order. A
            // null walletId is passed through unchanged.
            return Configuration("https://paymentstatus/success", "https://paymentstatus/failure", "https://paymentstatus/cancel", "https://assets.example/assets/tmp-style.css", walletId)
        }

        fun getCustomerInfo(profile: Profile?): CustomerInfo {
            // A null profile gives the string "null" as the id, because toString is called on the
            // nullable result.
            return CustomerInfo(profile?.id.toString(), "loyaltyCardId", false, false)
        }

        fun getCustomer(location: LatLng?, discountCode: String?): Customer {
            // A null location leaves both coordinates null.
            return Customer(true, "", discountCode, location?.latitude, location?.longitude)
        }

        fun getCustomerAddress(checkoutState: CheckoutState, selectedPlace: Place): Address {
            val userProfile = checkoutState.userProfile!!
            // The name, contact and address fields are taken from the user profile. This throws if
            // the profile is missing.
            return Address(userProfile.name, userProfile.email, userProfile.phone, userProfile.address, city = userProfile.city, postcode = userProfile.zip, state = userProfile.city)
        }

        fun getSelectedPlaceAddress(selectedPlace: Place): Address {
            // The place's name and address are used, with a fixed country code.
            return Address(selectedPlace.name, street = selectedPlace.street, city = selectedPlace.city, postcode = selectedPlace.postcode, state = selectedPlace.city, country = "FIN")
        }

        fun getPostiAddress(checkoutState: CheckoutState): Address {
            val userProfile = checkoutState.userProfile!!
            val selectedPostiLocation = checkoutState.selectedPostiLocation
            // This throws if the selected pickup location or its address is null, because `!!`
            // follows the safe call.
            return Address(userProfile.name,
                    userProfile.email,
                    userProfile.phone,
                    street = selectedPostiLocation?.address!!.fi.street,
                    city = selectedPostiLocation?.address!!.fi.city,
                    postcode = selectedPostiLocation?.address!!.fi.postcode,
                    state = selectedPostiLocation?.address!!.fi.city,
                    country = "FIN")
        }

        /**
         * Returns the delivery method chosen for the part at this index with its chosen service
         * attached, or null when nothing is selected. It changes the part's own method and service
         * objects rather than copies.
         */
        fun getDeliveryMethod(context: Activity, index: Int, part: Part, selectedDeliveryServices: HashMap<Int, SelectedDeliveryService>, checkoutState: CheckoutState, selectedServiceAddress: Address?): DeliveryMethod? {
            val selectedService = selectedDeliveryServices[index]
            if (selectedService != null) {
                // Both indices come from the stored selection. An index outside the part's lists
                // throws.
                val selectedMethod = part.deliveryMethods[selectedService.deliveryMethodIndex]
                val selectedDeliveryService = selectedMethod.services[selectedService.deliveryServiceIndex]
                // A Foodie service with a chosen slot gets that slot, the given address and the
                // slot's price and VAT. Anything else (non-Foodie, or Foodie without a slot) gets
                // the pickup-location address and location id.
                if (selectedService.isFoodie && selectedService.selectedSlot != null) {
                    selectedDeliveryService.deliverySlot = DeliverySlot(selectedService.selectedSlot!!.id, selectedService.selectedSlot!!.startTime, selectedService.selectedSlot!!.endTime, selectedService.selectedSlot!!.date)
                    selectedDeliveryService.address = selectedServiceAddress
                    selectedDeliveryService.price.price = selectedService.selectedSlot!!.price
                    selectedDeliveryService.price.priceVat = selectedService.selectedSlot!!.priceVat
                } else {
                    selectedDeliveryService.address = getPostiAddress(checkoutState)
                    selectedDeliveryService.locationId = selectedService.locationId
                }

                // The chosen service is stored on the method so the payload carries just this one
                // service.
                selectedMethod.service = selectedDeliveryService
                return selectedMethod
            }

            return null
        }

        /**
         * Finds the first method that contains a service equal (==) to the selected one. It
         * returns a copy narrowed to that single service, with a fresh configuration, or null if
         * no method has it.
         */
        fun getPaymentMethodByService(context: Activity, paymentMethods: List<PaymentMethod>, selectedService: PaymentService): PaymentMethod? {
            paymentMethods.forEach { method ->
                method.services.forEach { service ->
                    if (selectedService == service) {
                        val services = arrayListOf(selectedService)
                        // The wallet id is read from a new SharedPrefsUtil on each match.
                        return method.copy(configuration = OrderPayloadUtil.getConfiguration(SharedPrefsUtil(context).walletId), services = services)
                    }
                }
            }

            return null
        }

        /**
         * Get order payload
         *
         * @param orderParts Order parts with their delivery methods
         * @param checkoutState Checkout state holding the orchestration response and user profile
         * @param selectedPlace Selected place
         * @param selectedPaymentMethod Payment method
         * @return OrderPayload
         */
        fun getPayload(orderParts: List<OrderPayloadPart>?, checkoutState: CheckoutState, selectedPlace: Place, selectedPaymentMethod: PaymentMethod?, walletId: String?
        ): OrderPayload {
            // This throws if the orchestration response or user profile is missing. The editable
            // and cancellable flags come straight from the response.
            val orderOrchestrations = checkoutState.orderOrchestrationResponse!!
            val orcId = orderOrchestrations.data.orchestration_id
            val customerInfo = getCustomerInfo(checkoutState.userProfile!!)
            val customerAddress = getCustomerAddress(checkoutState, selectedPlace)
            val selectedPlaceId = selectedPlace.uuid
            val editable = checkoutState.orderOrchestrationResponse!!.data.editable
            val cancellable = checkoutState.orderOrchestrationResponse!!.data.cancellable

            return OrderPayload(
                    orcId,
                    customerInfo,
                    customerAddress,
                    selectedPaymentMethod,
                    selectedPlaceId,
                    editable,
                    cancellable,
                    orderParts
            )
        }
    }
}
