package foodie.smartcart.logger

import android.os.Bundle
import com.google.firebase.analytics.FirebaseAnalytics
import com.google.firebase.analytics.ktx.analytics
import com.google.firebase.ktx.Firebase
import com.google.gson.Gson
import foodie.apiresponses.entry.Entry

/**
 * A single place to collect all smart-cart-related analytics.
 */
class SmartCartLogger(private val analytics: FirebaseAnalytics) {

  private val gson = Gson()

  /** Logs that a smart cart was opened. */
  fun logOpenEvent(origin: SmartCartOrigin) {
    val bundle = Bundle()
    bundle.putString(SMART_CART_ORIGIN, origin.description)

    analytics.logEvent(SMART_CART_OPEN_EVENT, bundle)
  }

  /** Logs that an item was added to the cart from the smart cart. */
  fun logAddToCartEvent(section: SmartCartSection, entry: Entry) {
    val bundle = Bundle()
    bundle.putString(SMART_CART_SECTION, section.description)
    // The whole entry is serialized to JSON and sent as a single string parameter.
    bundle.putString(SMART_CART_PRODUCT, gson.toJson(entry))

    analytics.logEvent(SMART_CART_ADD_ITEM_EVENT, bundle)
  }

  companion object {

    /**
     * These keys are the event and parameter names that analytics records, so renaming one starts
     * a separate series.
     */
    private const val SMART_CART_ORIGIN = "smart_cart_origin"
    private const val SMART_CART_PRODUCT = "smart_cart_product"
    private const val SMART_CART_SECTION = "smart_cart_section"
    private const val SMART_CART_ADD_ITEM_EVENT = "smart_cart_add_item_to_cart_event"
    private const val SMART_CART_OPEN_EVENT = "smart_cart_open"

    /**
     * Each call builds a new logger on the default Firebase instance.
     */
    val instance get() = SmartCartLogger(Firebase.analytics)
  }
}
