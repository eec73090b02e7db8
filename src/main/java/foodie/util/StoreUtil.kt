/*
 * Caches the store list as JSON in SharedPrefsUtil and builds an Intent that opens
 * IndoorMapActivity at an Entry's product location. getStores only returns data that saveStores
 * wrote earlier, and saveStores overwrites the whole list each time.
 */
package foodie.util

import android.content.Context
import android.content.Intent

import com.google.gson.Gson
import com.google.gson.reflect.TypeToken

import foodie.apiresponses.entry.Entry
import foodie.apiresponses.store.Store
import foodie.indoormaps.IndoorMapActivity

class StoreUtil(val context: Context) {

    val sharedPrefsUtil = SharedPrefsUtil(context)

    fun getStores(): List<Store>? {
        return if (sharedPrefsUtil.stores != null) {
            // The TypeToken keeps the ArrayList<Store> element type, which Gson would otherwise
            // lose to type erasure.
            val listType = object : TypeToken<ArrayList<Store>>() {

            }.type
            Gson().fromJson(sharedPrefsUtil.stores, listType)
        } else {
            null
        }
    }

    fun saveStores(stores: List<Store>) {
        val gson = Gson()
        val jsonString = gson.toJson(stores)
        sharedPrefsUtil.stores = jsonString
    }

    /**
     * Returns null when the entry has no product location. Otherwise the URL is built from the
     * three parts of productLocationDetails and put into the Intent with the entry's display
     * fields.
     */
    fun getIndoorMapIntent(entry: Entry): Intent? {
        val apiKey = "YOUR_INDOOR_MAP_API_KEY"
        // The price inside priceHash wins over the plain price whenever priceHash is present.
        val entryPrice = if (entry.priceHash != null) entry.priceHash.price else entry.price
        var indoorMapIntent: Intent? = null
        val result = if (entry.hasAnyProductLocation()) {
            val locationDetails = entry.productLocationDetails()
            val hm = locationDetails?.first
            val f = locationDetails?.second
            val s: String? = locationDetails?.third
            ("https://storemap.example/indoor/v1/?apiKey=" + apiKey
                    + "&hs="
                    + hm + "&f=" + f + "&s=" + s)
        } else {
            return indoorMapIntent
        }
        indoorMapIntent = Intent(context, IndoorMapActivity::class.java)
        indoorMapIntent.putExtra("url", result)
        indoorMapIntent.putExtra("name", entry.displayName)
        indoorMapIntent.putExtra("subname", entry.subname)
        // Every extra is a string, so price and quantity are converted with toString before they
        // are added.
        indoorMapIntent.putExtra("price", entryPrice.toString())
        indoorMapIntent.putExtra("quantity", entry.quantity.toString())
        indoorMapIntent.putExtra("imageurl", FoodieImageUtil.getImageUrl("320x480", entry.imageGuid, entry.ean))
        return indoorMapIntent
    }
}
