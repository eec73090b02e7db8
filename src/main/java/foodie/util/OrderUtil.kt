package foodie.util

import android.app.Activity

import com.lordalio.Foodie.R

import foodie.apiresponses.checkout.OrchestratedOrder
import foodie.apiresponses.checkout.Order

class OrderUtil {

    companion object {

        fun getOrderVat(order: OrchestratedOrder): Double {
            // Gross minus net, e.g. 11.90 - 10.00 = 1.90.
            return order.totalPrice.priceVat - order.totalPrice.price
        }

        fun getLowestDeliveryCost(order: OrchestratedOrder): Double {
            // 0.0 also means "none yet", so a method with min 0.0 is replaced by the next one
            // seen. With no methods at all, the result is 0.0.
            var lowestDeliveryPrice = 0.0
            order.parts.forEach {
                it.deliveryMethods.forEach {
                    if (lowestDeliveryPrice == 0.0) {
                        lowestDeliveryPrice = it.price.min
                    } else if (it.price.min < lowestDeliveryPrice) {
                        lowestDeliveryPrice = it.price.min
                    }
                }
            }
            return lowestDeliveryPrice
        }

        /**
         * Only the first part is searched, matching sku against ean. The result is 1.0 when no
         * product matches.
         */
        fun getProductQuantity(order: Order, ean: String): Double {
            order.parts[0].products.forEach {
                if (it.sku == ean) {
                    return it.quantity
                }
            }
            return 1.0
        }

        fun editOrderButtonPressed(activity: Activity, order: Order) {
            val baseUrl = ConfigUtil().getHttpBaseOrderEdit()
            val editOrderUrl = "$baseUrl/orders/edit_entries/${order.id}"
            Util.openBrowserWithUrl(activity, editOrderUrl)
        }

        fun getTotalPrice(order: Order): String {
            var totalPrice = ""
            if (order.totalPrice != null && order.totalPrice.price > 0.00) {
                // Two decimals in the default locale, e.g. 12.5 gives "12.50 €". A missing or zero
                // price gives "".
                totalPrice = String.format("%.2f €", order.totalPrice.price)
            }
            return totalPrice
        }

        fun getDateLabel(root: Activity, order: Order): String {
            // Only the first part decides the label. "open" shows the slot date, start and end
            // time when a slot exists, "cancelled" shows its own text, and any other status gives
            // "".
            val deliveryMethod = order.parts[0].deliveryMethod
            if (order.parts[0].status == "open") {
                return if (deliveryMethod.service.deliverySlot != null) {
                    val format = root.resources.getText(R.string.order_open_slot).toString()
                    String.format(format, deliveryMethod.service.deliverySlot.deliveryDate, deliveryMethod.service.deliverySlot.startTime, deliveryMethod.service.deliverySlot.endTime)

                } else {
                    root.resources.getText(R.string.order_open) as String
                }
            } else if (order.parts[0].status == "cancelled") {
                return root.resources.getText(R.string.cancelled_order) as String
            }
            return ""
        }
    }
}
