/*
 * Order lifecycle statuses, each paired with the integer id that represents it.
 */
package foodie.orderhistory

enum class FoodieOrderStatus(val id: Int) {
    ORDER_CREATED(0),
    PROCESSING_ORDER(1),
    ORDER_COLLECTION_IN_PROGRESS(2),
    ORDER_PENDING_FOR_DELIVERY(3),
    DELIVERY_ON_ROUTE(4),
    ORDER_BEING_DELIVERED(5),
    ORDER_DELIVERED(6),
    ORDER_CANCELLED(10);
}
