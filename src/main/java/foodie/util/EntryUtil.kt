/*
 * Turns an Entry into display values and wraps the favourite add and remove calls. Both favourite
 * methods return the FoodieApiUtil observable set to run on the IO scheduler and deliver on the
 * Android main thread. The origin lookup maps the origin code to a string resource named "origin_"
 * plus the lowercased code, falling back to the raw code. The temperature and measurement methods
 * build ordered lists of (label key, value with unit) pairs and skip fields that are absent.
 */
package foodie.util

import android.content.Context
import foodie.apiresponses.entry.Entry
import foodie.apiresponses.entry.FavouriteResponse
import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers
import java.util.Locale

class EntryUtil
{
    // The observable is returned unsubscribed, so nothing is sent until a caller subscribes, and
    // its callbacks then arrive on the main thread.
    fun addEntryFavorite(product: Entry, foodieApiUtil: FoodieApiUtil): Observable<FavouriteResponse>
    {
        return foodieApiUtil.addFavorite(product)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread());
    }

    fun removeEntryFavorite(product: Entry, foodieApiUtil: FoodieApiUtil): Observable<FavouriteResponse>
    {
        return foodieApiUtil.removeFavorite(product)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread());
    }

    fun getOriginCountryResource(product: Entry, context: Context): Int
    {
        // Origin "FI" gives the resource name "origin_fi", and getIdentifier returns 0 when no
        // such string exists; the !! throws if origin is null.
        return context.resources.getIdentifier("origin_" + product.origin!!.lowercase(Locale.getDefault()), "string", context.packageName)
    }

    fun getOriginCountryString(product: Entry, context: Context): String?
    {
        return try {
            // A 0 id from a missing resource makes getString throw, and a null origin throws
            // inside getOriginCountryResource; the catch turns both into the raw origin value.
            context.resources.getString(getOriginCountryResource(product, context))
        } catch (e: Exception) {
            // In case nothing is found, return the raw origin country code.
            product.origin
        }
    }

    // Pairs come out in a fixed order (storage max, storage min, tolerance max, tolerance min),
    // and each first element is a key string; a storage max of 4 with unit "CE" becomes "4 ℃".
    fun getTemperatures(entry: Entry): ArrayList<Pair<String, String>>
    {
        val temperatures = ArrayList<Pair<String, String>>()

        if(entry.temperatureStorageMax != null)
        {
            temperatures.add(Pair("temperature_storage_max", entry.temperatureStorageMax.toString() + " " + getTempSymbol(entry.temperatureUnit)))
        }

        if(entry.temperatureStorageMin != null)
        {
            temperatures.add(Pair("temperature_storage_min", entry.temperatureStorageMin.toString() + " " + getTempSymbol(entry.temperatureUnit)))
        }

        if(entry.temperatureToleranceMax != null)
        {
            temperatures.add(Pair("temperature_tolerance_max", entry.temperatureToleranceMax.toString() + " " + getTempSymbol(entry.temperatureUnit)))
        }

        if(entry.temperatureToleranceMin != null)
        {
            temperatures.add(Pair("temperature_tolerance_min", entry.temperatureToleranceMin.toString() + " " + getTempSymbol(entry.temperatureUnit)))
        }

        return temperatures;
    }

    private fun getTempSymbol(temperature: String?): String?
    {
        // "CE" in any letter case maps to the Celsius degree sign; any other unit text, such as
        // "F", is returned unchanged, and a null unit returns null.
        return if (temperature.equals("CE", ignoreCase = true)) "\u2103" else temperature
    }

    // A measurement is added only when both its value and its unit are present, in the order
    // gross, net, height, width, depth; a gross weight of 2.5 with unit "KG" becomes "2.5 kg".
    fun getMeasurements(entry: Entry): ArrayList<Pair<String, String>>
    {
        val measurements = ArrayList<Pair<String, String>>()

        if(entry.grossWeight != null)
        {
            if(entry.grossWeightUnit != null)
            {
                measurements.add(Pair("gross_weight", entry.grossWeight.toString() + " " + entry.grossWeightUnit!!.lowercase(Locale.getDefault())))
            }
        }

        if(entry.netWeight != null)
        {
            if(entry.netWeightUnit != null)
            {
                measurements.add(Pair("net_weight", entry.netWeight.toString() + " " + entry.netWeightUnit!!.lowercase(Locale.getDefault())))
            }
        }

        if(entry.height != null)
        {
            if(entry.heightUnit != null)
            {
                measurements.add(Pair("height", entry.height.toString() + " " + entry.heightUnit!!.lowercase(Locale.getDefault())))
            }
        }

        if(entry.width != null)
        {
            if(entry.widthUnit != null)
            {
                measurements.add(Pair("width", entry.width.toString() + " " + entry.widthUnit!!.lowercase(Locale.getDefault())))
            }
        }

        if(entry.depth != null)
        {
            if(entry.depthUnit != null)
            {
                measurements.add(Pair("depth", entry.depth.toString() + " " + entry.depthUnit!!.lowercase(Locale.getDefault())))
            }
        }

        return measurements
    }

    fun getSalesUnitName(entry: Entry): String
    {
        // A null, empty or whitespace-only salesUnitName falls back to "KPL".
        return if (entry.salesUnitName.isNullOrBlank()) "KPL" else entry.salesUnitName!!;
    }
}
