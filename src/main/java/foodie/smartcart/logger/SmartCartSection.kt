package foodie.smartcart.logger

/** Represents the various sections of the smart cart, used as an event parameter for add to cart. */
enum class SmartCartSection(val description: String) {
  /**
   * Descriptions are sent as the section parameter value of add-to-cart events.
   */
  FREQUENTLY_PURCHASED("frequently_purchased"),
  YOU_MAY_NEED("you_may_need"),
  RECOMMENDATIONS("recommendations")
}
