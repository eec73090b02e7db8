/*
 * Turns the favourite products kept as JSON in shared preferences into a list of entries, emitted
 * through a Flowable that reads and parses only when subscribed.
 */
package foodie.products

import android.content.Context
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import foodie.apiresponses.entry.Entry
import foodie.util.SharedPrefsUtil
import io.reactivex.Flowable

class EntryDataUtil(context: Context) {

    val sharedPrefsUtil by lazy {
        SharedPrefsUtil(context)
    }

    val gson by lazy {
        Gson()
    }

    val favouriteProducts: Flowable<List<Entry>> get() {
        return Flowable.fromCallable {
            val favProducts = sharedPrefsUtil.favouriteProducts
            val listType = object : TypeToken<ArrayList<Entry>>() {}.type
            // A null parse result yields an empty list instead.
            return@fromCallable gson.fromJson<List<Entry>>(favProducts, listType)
                ?: ArrayList()
        }
    }
}
