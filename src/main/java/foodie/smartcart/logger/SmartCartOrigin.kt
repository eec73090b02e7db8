package foodie.smartcart.logger

/**
 * Each description is sent as the origin parameter value, so it must stay stable.
 */
enum class SmartCartOrigin(val description: String) {
  SHOPPING_CART("shopping_cart"),          // from the shopping cart
  NAVIGATION_DRAWER("navigation_drawer"),           // from the navigation drawer
  ORDER_EDITING_CATEGORY_BROWSING("order_editing_category_browsing")         // from the category browsing page for order editing

}
