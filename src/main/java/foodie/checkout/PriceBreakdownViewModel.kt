/*
 * Turns an order orchestration response or an order payload into price figures and display strings
 * for a checkout price summary. The object holds no state, so every function reads only its
 * arguments. Most string functions build text from resources and PriceUtil.
 * getMinDeliveryFeeString and getProcessingChargesString return the Double.toString of their
 * numeric counterparts.
 */
package foodie.checkout

import android.content.Context

import com.lordalio.Foodie.R

import foodie.apiresponses.checkout.OrderOrchestrationResponse
import foodie.apiresponses.checkout.OrderPayload
import foodie.util.HtmlCompat
import foodie.util.PriceUtil

object PriceBreakdownViewModel {
    /**
     * Sums product counts over all order parts and uses the sum to choose the plural form. For
     * example, parts with 2 and 3 products give 5, and an order with no parts gives 0.
     */
    fun getProductCountString(context: Context, order: OrderOrchestrationResponse): String {
        var productCount = 0
        val parts = order.data.parts
        for (part in parts)
            productCount += part.products.size

        return context.resources.getQuantityString(R.plurals.product, productCount, productCount)
    }

    fun getTotalPriceString(context: Context, order: OrderOrchestrationResponse): String {
        // Wraps the total price in a bold tag, parses the markup with HtmlCompat.fromHtml, and
        // returns the result of toString().
        return HtmlCompat.fromHtml(
                "${context.resources.getString(R.string.total_products_price)} <b>${PriceUtil.getDisplayableOrderTotalPrice(
                        order
                )}</b>"
        ).toString()
    }

    fun getTotalPriceAddonString(context: Context, order: OrderOrchestrationResponse): String {
        // Takes the cheapest min delivery price in each part and then the smallest of those across
        // parts. Parts with no delivery methods are skipped, and the result falls back to 0.0. For
        // example, part minimums of 2.5 and 1.0 give 1.0.
        return "${context.resources.getString(R.string.order_addon_price)} ${PriceUtil.getDisplayablePrice(
                order.data.parts.asSequence()
                        .map {
                            it.deliveryMethods.asSequence().minByOrNull { it.price.min }?.price?.min
                        }
                        .filterNotNull()
                        .minOrNull() ?: 0.0,
                order.data.totalPrice.currency,
                context
        )}"
    }

    fun getTotalPrice(order: OrderOrchestrationResponse): Double {
        return order.data.totalPrice.priceVat
    }

    fun getMinDeliveryFee(order: OrderOrchestrationResponse): Double {
        // Gives the same minimum by flattening all parts' delivery methods first, and returns 0.0
        // when there are none.
        return order.data.parts.flatMap { it.deliveryMethods }.minByOrNull { it.price.min }?.price?.min ?: 0.0
    }

    fun getMinDeliveryFeeString(order: OrderOrchestrationResponse): String {
        return getMinDeliveryFee(order).toString()
    }

    fun getProcessingCharges(orderPayload: OrderPayload): Double {
        // take service .price.priceVat and sum to totalServiceCharge
        var totalServiceCharge = 0.0

        // The !! throws if parts is null; an empty list returns 0.0.
        orderPayload.parts!!.forEach {
            totalServiceCharge = totalServiceCharge + it.deliveryMethod.service.price.priceVat
        }
        return totalServiceCharge
    }

    fun getProcessingChargesString(orderPayload: OrderPayload): String {
        return getProcessingCharges(orderPayload).toString()
    }

    fun getTaxedAmount(order: OrderOrchestrationResponse): String {
        // The VAT share is priceVat minus price, for example 12.1 - 10.0, returned unformatted.
        return (order.data.totalPrice.priceVat - order.data.totalPrice.price).toString()
    }

}
