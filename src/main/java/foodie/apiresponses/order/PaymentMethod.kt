/*
 * Payment method as an id, a name and a numeric type; Java-serializable so it can sit inside
 * OrderPayment.
 */
package foodie.apiresponses.order

import java.io.Serializable

data class PaymentMethod(
        val id: Int,
        val name: String,
        val type: Int
) : Serializable
