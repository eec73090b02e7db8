/*
 * Stateless helpers that turn an order into the label, icon, date line and status text for a
 * history row. The delivery type is compared with the FoodieDeliveryMethod.DELIVERY id, and any
 * other value is treated as pickup. The failed flag takes precedence: it grays the icon and forces
 * the cancelled status text, whatever the order's status id is. Status ids are mapped to string
 * resources through FoodieOrderStatus, and an unmapped id yields an empty string.
 */
package foodie.orderhistory

import android.content.Context
import android.graphics.drawable.Drawable

import com.lordalio.Foodie.R

import foodie.apiresponses.order.Order
import foodie.checkout.FoodieDeliveryMethod
import foodie.util.DateUtils
import foodie.util.FoodieImageUtil

import java.text.SimpleDateFormat

class OrderItemViewModel {

    companion object {

        fun getServiceTitle(context: Context, order: Order): String {
            // Any deliveryType that is not the DELIVERY id gets the pickup label.
            return if (order.deliverySlot.deliveryType == FoodieDeliveryMethod.DELIVERY.id)
                context.resources.getString(R.string.postal_home_delivery)
            else
                context.resources.getString(R.string.delivery_pickup)
        }

        fun getServiceLogo(context: Context, order: Order): Drawable {
            // Failed orders use the same two drawables as other orders, tinted gray instead of
            // being tinted through getTextColorTintedImage.
            return if (order.failed) {
                if (order.deliverySlot.deliveryType == FoodieDeliveryMethod.DELIVERY.id)
                    FoodieImageUtil.getColorTintedImage(context, R.drawable.delivery_green_ps,
                            context.resources.getColor(R.color.gray))
                else
                    FoodieImageUtil.getColorTintedImage(context, R.drawable.ic_payment_collect_and_pay_green,
                        context.resources.getColor(R.color.gray))
            } else {
                if (order.deliverySlot.deliveryType == FoodieDeliveryMethod.DELIVERY.id)
                    FoodieImageUtil.getTextColorTintedImage(context, R.drawable.delivery_green_ps)
                else
                    FoodieImageUtil.getTextColorTintedImage(context, R.drawable.ic_payment_collect_and_pay_green)
            }
        }

        fun getDateString(context: Context, order: Order): String {
            // The pattern gives an abbreviated month, a two-digit day and a four-digit year, and
            // it uses the device's default locale because no locale is passed.
            val readableDate = DateUtils.getDisplayableDate(order.deliveryDate, context,
                SimpleDateFormat("MMM dd, yyyy"))
            val slot = order.deliverySlot
            // The slot's start and end times are inserted exactly as the slot gives them, with no
            // reformatting.
            val startEndTime = "${slot.deliveryStartTime} - ${slot.deliveryEndTime}"
            // The result reads as the delivery-time label, the date, a pipe, then the time range.
            return "${context.resources.getString(R.string.order_delivery_time)} $readableDate | $startEndTime"
        }

        fun getOrderStatusString(context: Context, order: Order): String {
            return when {
                // Checked before the status, so a failed order reads as cancelled even if its
                // status id says open or delivered.
                order.failed -> {
                    context.resources.getString(R.string.cancelled_order)
                }
                else -> {
                    when (order.status) {
                        FoodieOrderStatus.ORDER_CREATED.id -> {
                            context.resources.getString(R.string.order_open)
                        }
                        // Created and processing orders both show the open text.
                        FoodieOrderStatus.PROCESSING_ORDER.id -> {
                            context.getString(R.string.order_open)
                        }
                        FoodieOrderStatus.ORDER_COLLECTION_IN_PROGRESS.id -> {
                            context.resources.getString(R.string.order_collecting_active)
                        }
                        FoodieOrderStatus.ORDER_PENDING_FOR_DELIVERY.id -> {
                            context.resources.getString(R.string.order_collecting_ready_active_delivery)
                        }
                        FoodieOrderStatus.DELIVERY_ON_ROUTE.id -> {
                            context.resources.getString(R.string.order_delivering_active)
                        }
                        // The being-delivered and delivered ids both show the delivered text.
                        FoodieOrderStatus.ORDER_BEING_DELIVERED.id -> {
                            context.resources.getString(R.string.order_delivered)
                        }
                        FoodieOrderStatus.ORDER_DELIVERED.id -> {
                            context.resources.getString(R.string.order_delivered)
                        }
                        // An unknown status id falls through to an empty string, which leaves the
                        // status view blank.
                        FoodieOrderStatus.ORDER_CANCELLED.id -> {
                            context.resources.getString(R.string.cancelled_order)
                        }
                        else -> {
                            ""
                        }
                    }
                }
            }
        }
    }
}
