package foodie.smartcart.productslist

/**
 * Represents the different payload that the [SmartCartDiffUtilCallback] can emit.
 */
enum class SmartCartDiffPayload {
  /**
   * The view holder redraws only the quantity controls when a payload list holds this value.
   */
  CHANGE_AMOUNT
}
