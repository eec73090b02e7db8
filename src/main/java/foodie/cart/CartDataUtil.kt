/*
 * Caches cart responses as JSON strings in shared preferences and parses them back with Gson,
 * keeping a main cart and a separate anonymous cart. Writes are skipped unless the cart is
 * non-null and its status is HTTP 200, so a failed response never overwrites a stored one.
 */
package foodie.cart

import android.content.Context

import com.google.gson.Gson

import foodie.apiresponses.cart.CartResponse
import foodie.util.SharedPrefsUtil

import io.reactivex.Flowable

import java.net.HttpURLConnection

class CartDataUtil(context: Context) {

    val sharedPrefsUtil: SharedPrefsUtil by lazy { SharedPrefsUtil(context) }
    val gson: Gson by lazy { Gson() }

    val cartResponse: Flowable<CartResponse> get() {
        // This is deferred: preferences are read and parsed only when the Flowable is subscribed,
        // on whatever scheduler the subscriber chooses.
        return Flowable.fromCallable {
            val cartString: String? = sharedPrefsUtil.cartResponse
            gson.fromJson(cartString, CartResponse::class.java)
        }
    }

    val cartResponseAsync: CartResponse? get() {
        // This reads and parses on the calling thread. Before any cart is saved it gives null.
        val cartString: String? = sharedPrefsUtil.cartResponse
        return gson.fromJson(cartString, CartResponse::class.java)
    }

    fun saveCartResponse(cart: CartResponse?) {
        val cartString: String? = gson.toJson(cart)
        cart?.let {
            cartString?.let {
                if (cart.status == HttpURLConnection.HTTP_OK) {
                    sharedPrefsUtil.cartResponse = cartString
                }
            }
        }
    }

    var anonymousCart: CartResponse? get() {
        val anonymousCartString: String? = sharedPrefsUtil.anonymousCart
        // When nothing is stored, this returns null instead of handing a null string to Gson.
        anonymousCartString?.let {
            return gson.fromJson(anonymousCartString, CartResponse::class.java)
        }

        return null
    }

    set(cart) {
        val cartString: String? = gson.toJson(cart)
        cart?.let {
            cartString?.let {
                if (cart.status == HttpURLConnection.HTTP_OK) {
                    sharedPrefsUtil.anonymousCart = cartString
                }
            }
        }
    }
}
