/*
 * Returns the user's smart cart, reusing the locally stored copy while it is less than twelve
 * hours old and otherwise fetching it from the API. A successful fetch overwrites both the stored
 * cart and its timestamp for the next call.
 */
package foodie.smartcart.service

import foodie.apiresponses.user.SmartCart
import foodie.util.FoodieApiUtil
import foodie.util.SmartCartDataUtil
import foodie.util.UserUtil
import io.reactivex.Observable
import java.util.Date

class SmartCartService(private val foodieApiUtil: FoodieApiUtil,
                       private val smartCartDataUtil: SmartCartDataUtil,
                       private val userUtil: UserUtil) {


    fun getSmartCart(): Observable<SmartCart> {

        val userId = userUtil.userId
        val prevDate = smartCartDataUtil.getSmartCartLastUpdate(userId)

        if (prevDate != null) {
            // With UPDATE_PERIOD at 43,200,000 ms, a cart saved at time T is reused until T +
            // 43,200,000. A missing timestamp or a missing stored cart falls through to the
            // network.
            if (Date().time < (prevDate + UPDATE_PERIOD)) {

                val cachedSmartCart = smartCartDataUtil.getSmartCart(userId)
                if (cachedSmartCart != null) {
                    return Observable.just(cachedSmartCart)
                }
            }
        }

        // Only a 200 response updates the stored cart and its last-update time.
        return foodieApiUtil.getUserSmartCart().map { response ->
            if (response.status == 200) {
                val smartCart = response.message.smartCart
                smartCartDataUtil.setSmartCart(smartCart, userId)
                smartCartDataUtil.setSmartCartLastUpdate(Date().time, userId)
                smartCart
            } else null
        }
    }

    companion object {
        private const val UPDATE_PERIOD = 3600 * 12 * 1000 //SmartCart should be updated every 12 hours
    }
}
