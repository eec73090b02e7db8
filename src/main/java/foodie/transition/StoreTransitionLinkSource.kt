/*
 * Places a transition link comes from, each with its string value.
 */
package foodie.transition

enum class StoreTransitionLinkSource(val content: String) {
    STORE_LIST("store_list"),
    STORE_PAGE("store_page"),
    LANDING_POPUP("landing_popup"),
    SLOT_RESERVATION("deliverytimes_window")
}
