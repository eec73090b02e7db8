/*
 * Builds orchestration request pieces from app data: a delivery customer with an optional location
 * and product lines from shopping list entries, and reads a location back from a payload.
 */
package foodie.checkout

import com.google.android.gms.maps.model.LatLng

import foodie.apiresponses.cart.ShoppingList
import foodie.apiresponses.checkout.Customer
import foodie.apiresponses.checkout.OrchestrationPayload
import foodie.apiresponses.checkout.OrchestrationProduct

object OrchestrationPayloadUtil {

    fun getCustomerPayload(location: LatLng?): Customer {

        // Latitude and longitude stay null when no location is given.
        return Customer(
            pickup = false,
            customerRef = "12345",
            deliveryAddress = null,
            latitude = location?.latitude,
            longitude = location?.longitude,
        )
    }

    fun getOrchestrationProducts(shoppingList: ShoppingList): List<OrchestrationProduct> {
        // Items without an entry are filtered out first, so the !! after let never sees null.
        return shoppingList.shoppingListItems.filter { it.entry != null }.map { item ->
            item.entry?.let { entry ->
                OrchestrationProduct(
                    masterProductId = entry.masterProductId,
                    sku = entry.ean,
                    quantity = item.amount,
                    unitPrice = entry.price,
                    totalPrice = (entry.price * item.amount),
                    unitOfMeasure = entry.unitOfMeasure,
                    type = entry.typeString
                )
            }!!
        }
    }

    fun getCustomerLocation(orchestrationPayload: OrchestrationPayload?): LatLng? {
        return orchestrationPayload?.customer?.let {
            // A location is returned only when both coordinates are present; a null payload or
            // customer also yields null.
            if (it.latitude == null || it.longitude == null) {
                null
            } else {
                LatLng(it.latitude!!, it.longitude!!)
            }
        }
    }
}
