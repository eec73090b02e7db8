/*
 * Response envelope wrapping one Order with a numeric status and a trId string.
 */
package foodie.apiresponses.order

data class FoodieOrder(
    val message: Order,
    val status: Int,
    val trId: String
)
