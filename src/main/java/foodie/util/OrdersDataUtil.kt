package foodie.util

import android.content.Context

import com.google.gson.Gson

import foodie.apiresponses.order.FoodieOrderListResponse

class OrdersDataUtil(context: Context) {

    val sharedPrefsUtil: SharedPrefsUtil by lazy { SharedPrefsUtil(context) }
    val gson: Gson by lazy { Gson() }

    /**
     * Null when nothing is cached. Otherwise the stored JSON is parsed back with Gson.
     */
    var orderListResponse: FoodieOrderListResponse? get() {
        var orderListResponse: FoodieOrderListResponse? = null
        val orderListJson = sharedPrefsUtil.getOrderListResponse()
        if (orderListJson != null) {
            orderListResponse = gson.fromJson(orderListJson, FoodieOrderListResponse::class.java)
        }
        return orderListResponse
    }

    set(orderList) {
        val orderListJson = gson.toJson(orderList)
        if (orderList != null && orderListJson != null) {
            // Only status 200 overwrites the cache. A null list or any other status keeps the
            // previously stored list.
            if (orderList.status == 200) {
                sharedPrefsUtil.setOrderListResponse(orderListJson)
            }
        }
    }
}
