/*
 * Envelope for an order list reply: an OrderListMessage payload, a status and a trId.
 */
package foodie.apiresponses.order

data class FoodieOrderListResponse(
    val message: OrderListMessage,
    val status: Int,
    val trId: String
)
