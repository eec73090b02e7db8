/*
 * Two ways an order can reach the customer: delivered, or picked up.
 */
package foodie.slots.reservation

enum class DeliveryType {
    DELIVERY,
    PICKUP
}
