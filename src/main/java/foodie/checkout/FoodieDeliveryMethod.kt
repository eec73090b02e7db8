/*
 * Two delivery methods, each carrying a fixed integer id: 0 and 1.
 */
package foodie.checkout

enum class FoodieDeliveryMethod(val id: Int) {
    DELIVERY(0),
    CLICK_AND_COLLECT(1);
}
