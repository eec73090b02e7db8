/*
 * Saves and loads a SmartCart for each user as Gson JSON through SharedPrefsUtil, together with
 * that user's last-update time.
 */
package foodie.util

import com.google.gson.Gson

import foodie.apiresponses.user.SmartCart

class SmartCartDataUtil(private val sharedPrefsUtil: SharedPrefsUtil){
    private val gson = Gson()

    fun setSmartCart(smartCart: SmartCart, userId: Int) {
        sharedPrefsUtil.setSmartCart(gson.toJson(smartCart), userId)
    }

    fun getSmartCart(userId: Int): SmartCart? {
        return gson.fromJson(sharedPrefsUtil.getSmartCart(userId),SmartCart::class.java)
    }

    fun setSmartCartLastUpdate(smartCartLastUpdate: Long, userId: Int){
        sharedPrefsUtil.setSmartCartLastUpdate(smartCartLastUpdate, userId)
    }

    fun getSmartCartLastUpdate(userId: Int): Long? {
        val smartCartLastUpdate = sharedPrefsUtil.getSmartCartLastUpdate(userId)
        // -1 marks a missing value and is turned into null, so a stored time of exactly -1 also
        // reads back as null.
        return if (smartCartLastUpdate != NO_VALUE) smartCartLastUpdate else null
    }

    companion object {
        private const val NO_VALUE = -1L
    }
}
