/*
 * Order models an order received as JSON, with Gson mapping snake_case keys onto its properties
 * and Java serialization supported. A computed property turns the delivery date and slot start
 * into epoch milliseconds. A Gson round trip produces deep copies. add and remove change the
 * mutable entries list in place, matching items by EAN.
 */
package foodie.apiresponses.order

import com.google.gson.Gson
import com.google.gson.annotations.SerializedName
import foodie.apiresponses.cart.ShoppingItem
import foodie.apiresponses.entry.Entry
import foodie.config.Constants
import java.io.Serializable
import java.text.DateFormat
import java.text.SimpleDateFormat
import java.util.Date

data class Order(
    @SerializedName("allow_replace")
    val allowReplace: Boolean,
    @SerializedName("bonus_card")
    val bonusCard: Boolean,
    @SerializedName("business_id")
    val businessId: String,
    @SerializedName("captured_price")
    val capturedPrice: Double,
    val city: String,
    @SerializedName("collector_message")
    val collectorMessage: String,
    @SerializedName("company_customer")
    val companyCustomer: Boolean,
    @SerializedName("company_name")
    val companyName: String,
    val country: String,
    var crc: String,
    @SerializedName("created_at")
    val createdAt: String,
    @SerializedName("delivery_date")
    val deliveryDate: String,
    @SerializedName("delivery_slot")
    val deliverySlot: OrderDeliverySlot,
    val discounts: List<Any>,
    @SerializedName("driver_message")
    val driverMessage: String,
    val editable: Boolean,
    val email: String,
    val entries: MutableList<ShoppingItem>,
    @SerializedName("extra_fees")
    val extraFees: ExtraFees,
    var failed: Boolean,
    val failures: List<Any>,
    val history: List<History>,
    @SerializedName("invoice_number")
    val invoiceNumber: String?,
    val lat: Double,
    val lon: Double,
    @SerializedName("loyalty_customer_id")
    val loyaltyCustomerId: String,
    val messages: List<MessageX>,
    val name: String,
    val note: String,
    @SerializedName("num_items")
    val numItems: Int,
    @SerializedName("order_id")
    val orderId: Int,
    val payment: OrderPayment,
    @SerializedName("payment_method")
    val paymentMethod: Int,
    @SerializedName("payment_status")
    val paymentStatus: Int,
    val phone: String,
    @SerializedName("product_list")
    val productList: MutableList<Product>,
    val products: String,
    val state: Any,
    val status: Int,
    val store: Store,
    @SerializedName("store_guid")
    val storeGuid: String,
    @SerializedName("street_address")
    val streetAddress: String,
    @SerializedName("total_amount")
    val totalAmount: Double,
    @SerializedName("total_price")
    val totalPrice: Double,
    @SerializedName("vendor_id")
    val vendorId: Int,
    val zip: String
) : Serializable {
    // Recomputed on every access by joining the date and slot time, such as "yyyy-MM-dd" plus
    // "HH:mm", and parsing that in the app locale; DateFormat.parse throws ParseException on text
    // that does not match the pattern.
    val deliveryStartTime: Long? get() {
        val df: DateFormat = SimpleDateFormat("yyyy-MM-dd HH:mm", Constants.DEFAULT_APP_LOCALE)
        val date: Date? = df.parse(deliveryDate + " " + deliverySlot.deliveryStartTime)
        return date?.time
    }

    // Serializing to JSON and parsing back builds new nested objects and lists, so changes to the
    // copy's entries do not reach this instance.
    suspend fun deepCopy(): Order {
        val orderStr = Gson().toJson(this)
        return fromString(orderStr)
    }

    companion object {
        /**
         * Keeps Java deserialization of stored instances working while this value is unchanged.
         */
        private const val serialVersionUID = -16L
        fun fromString(orderStr: String): Order {
            return Gson().fromJson(orderStr, Order::class.java)
        }
    }

    // Items are matched by EAN, so adding an entry that is already present only raises its amount
    // and creates no duplicate.
    fun add(entry: Entry) {
        val shItem = entries.find { it.entry.ean == entry.ean }
        if (shItem != null) {
            shItem.updateAmount(true)
        } else {
            // New items go to index 0, ahead of existing ones.
            entries.add(0, entry.createShoppingItem())
        }
    }


    // Does nothing when no item has this EAN.
    fun remove(entry: Entry) {
        entries.find { it.entry.ean == entry.ean }?.let { shItem ->
            shItem.updateAmount(false)
            // Double.MIN_VALUE is the smallest positive double, so an amount of 0.0 or below
            // removes the item.
            if (shItem.amount < Double.MIN_VALUE) {
                entries.remove(shItem)
            }
        }
    }
}
