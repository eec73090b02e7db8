/*
 * Reads checkout state: it turns the selected delivery services, stored as JSON in shared
 * preferences, back into a list and checks whether a cart part or an order part uses the "foodie"
 * delivery type. The preferences helper and Gson are each created lazily on first use and then
 * reused.
 */
package foodie.checkout

import android.content.Context

import com.google.gson.Gson
import com.google.gson.reflect.TypeToken

import foodie.apiresponses.checkout.OrderPart
import foodie.apiresponses.checkout.Part
import foodie.apiresponses.checkout.SelectedDeliveryService
import foodie.util.SharedPrefsUtil

class CheckoutDataUtil(context : Context) {

    val sharedPrefsUtil : SharedPrefsUtil by lazy {
        SharedPrefsUtil(context)
    }

    val gson : Gson by lazy {
        Gson()
    }

    val selectedServices : List<SelectedDeliveryService>
        get() {

            // TypeToken keeps the generic element type, so Gson builds SelectedDeliveryService
            // objects instead of plain maps.
            val type = object : TypeToken<ArrayList<SelectedDeliveryService>>() { }.type
            var selectedServices = ArrayList<SelectedDeliveryService>()
            val savedSelectedServices = sharedPrefsUtil.selectedServices

            selectedServices = gson.fromJson(savedSelectedServices, type)
            return selectedServices

        }

    /**
     * Returns true on the first delivery method whose type is "foodie"; an empty list gives false.
     */
    fun checkFoodie(part : Part) : Boolean {

        for (deliveryMethod in part.deliveryMethods) {

            if (deliveryMethod.type == "foodie") return true

        }

        return false

    }

    fun checkFoodieForOrderPart(part : OrderPart) : Boolean {

        if (part.deliveryMethod.type == "foodie") return true

        return false

    }

}
