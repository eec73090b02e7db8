/*
 * Turns a finished checkout state into the display strings and icon of the thank-you page. Every
 * value is a getter recomputed from the same state on each read, and several throw when a field
 * they require is null.
 */
package foodie.checkout.thankYouPage

import android.content.Context
import android.graphics.drawable.Drawable

import androidx.core.content.ContextCompat

import com.lordalio.Foodie.R

import foodie.checkout.FoodieCheckoutState
import foodie.checkout.FoodieDeliveryMethod
import foodie.util.PriceUtil

import java.text.SimpleDateFormat
import java.util.Locale

internal class ThankYouViewModel(
    val context: Context,
    val state: FoodieCheckoutState
) {

    val price: String
        get() {
            // With extraFees both totalPrice and plasticBag must be non-null; without them a
            // missing price leaves null.
            val totalPrice = if (state.extraFees != null) {
                state.price?.totalPrice!! + state.extraFees?.plasticBag!!
            } else {
                state.price?.totalPrice
            }
            // Online payment adds 15%: totalPrice 20.0 plus a 0.2 bag gives 20.2, fee 3.03, total
            // 23.23. A null paymentOnline throws, and a null total throws when online but shows
            // 0.0 otherwise.
            val serviceFee = if (state.paymentOnline!!) totalPrice!! * 0.15 else 0.0
            return PriceUtil.getDisplayablePrice((totalPrice ?: 0.0) + serviceFee)
        }

    val orderNumberTitle: String
        get() {
            return "${context.resources.getString(R.string.order_item_title)} ${state.vendorId}"
        }

    val serviceTitle: String
        get() {
            // Any deliveryType other than click-and-collect counts as delivery, in both the title
            // and the logo.
            return if (state.deliveryType != FoodieDeliveryMethod.CLICK_AND_COLLECT.id) {
                context.resources.getString(R.string.delivery)
            } else {
                context.resources.getString(R.string.pickup_location_title)
            }
        }

    val serviceLogo: Drawable
        get() {
            return if (state.deliveryType != FoodieDeliveryMethod.CLICK_AND_COLLECT.id) {
                ContextCompat.getDrawable(context, R.drawable.delivery_green_ps)!!
            } else {
                ContextCompat.getDrawable(context, R.drawable.ic_payment_collect_and_pay_green)!!
            }
        }

    val productCount: String
        get() {
            // The product count picks the plural form and is also the number shown.
            return context.resources.getQuantityString(
                R.plurals.product,
                state.availableProducts!!.size,
                state.availableProducts!!.size
            )
        }

    val date: String
        get() {
            val formatter = SimpleDateFormat("yyyy-MM-dd HH:mm:ss Z", Locale("fi", "Fi"))
            val dateFormat = SimpleDateFormat("dd.MM.yyyy ", Locale("fi", "Fi"))
            val timeFormatStart = SimpleDateFormat("HH:mm - ", Locale("fi", "Fi"))
            val timeFormatEnd = SimpleDateFormat("HH:mm", Locale("fi", "Fi"))
            // Both times must match the parser pattern including a zone offset, or parse throws.
            // Output is "dd.MM.yyyy HH:mm - HH:mm" in the device's default zone, with the date
            // taken only from the start time.
            val startDate = formatter.parse(state.pickupSlot!!.startTime)
            val endDate = formatter.parse(state.pickupSlot!!.endTime)
            return "${dateFormat.format(startDate)}${timeFormatStart.format(startDate)}${timeFormatEnd.format(endDate)}"
        }

    val storeName: String
        get() {
            // Gives the pickup location name for click-and-collect, the store name for delivery,
            // or an empty string when the matching name is missing.
            return when {
                state.deliveryType == FoodieDeliveryMethod.CLICK_AND_COLLECT.id && state.pickupLocation != null -> {
                    state.pickupLocation!!.name
                }
                state.deliveryType == FoodieDeliveryMethod.DELIVERY.id && state.storeInfo?.name != null -> {
                    state.storeInfo!!.name
                }
                else -> ""
            }
        }
}
