/*
 * Pairs an order's payment info with its method; serializing it also serializes both parts.
 */
package foodie.apiresponses.order

import java.io.Serializable

data class OrderPayment(
        val info: Info,
        val method: PaymentMethod
) : Serializable
