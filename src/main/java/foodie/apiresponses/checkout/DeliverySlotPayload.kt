/*
 * Plain holder without JSON names; storeGuid and pickupId may be null.
 */
package foodie.apiresponses.checkout

class DeliverySlotPayload(
    val storeGuid: String?,
    val pickupId: Int?,
    val latitude: Double,
    val longitude: Double,
    val isLoyal: Boolean) {
}
