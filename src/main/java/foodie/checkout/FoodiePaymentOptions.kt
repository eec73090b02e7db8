/*
 * Payment methods offered at checkout, each paired with a numeric id.
 */
package foodie.checkout

enum class FoodiePaymentOptions(val id: Int) {
    PAY_ON_DELIVERY(0),
    INVOICE(1),
    ONLINE(2)
}
