/*
 * Lists the checkout screens with step numbers; alternative screens at the same step share a
 * number, such as both payment outcomes at 7, and ERROR is -1.
 */
package foodie.checkout

enum class CheckoutPage(val value: Int) {

    SELECT_DELIVERY_METHOD(1),
    DELIVERY_ADDRESS_SELECTION(2),
    CLICK_AND_COLLECT_LOCATIONS(2),
    CONTACT_INFO(3),
    SLOT_SELECTION(4),
    STORE_SELECTION(3),
    NOT_AVAILABLE_PRODUCTS(4),
    ORDER_SUMMARY(5),
    ORDER_PAYMENT(6),
    ORDER_PAYMENT_SUCCESS(7),
    ORDER_PAYMENT_FAIL(7),
    THANK_YOU_PAGE(8),
    ERROR(-1)

}
