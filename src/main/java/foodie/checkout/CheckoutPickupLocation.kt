/*
 * Holds one pickup location: its ids, name, address and accepted payment methods, with data-class
 * equality and copy.
 */
package foodie.checkout

import foodie.apiresponses.foodieCheckout.PaymentMethods

data class CheckoutPickupLocation(

    val id : Int,
    val guid : String,
    val name : String,
    val address : String,
    val paymentMethods : PaymentMethods

)
