/*
 * Reads the favourite recipes stored as a JSON string in shared preferences, parses them with Gson
 * into a list and emits that list through a single-item Flowable.
 */
package foodie.recipes

import android.content.Context

import com.google.gson.Gson
import com.google.gson.reflect.TypeToken

import foodie.apiresponses.recipe.Recipe
import foodie.util.SharedPrefsUtil

import io.reactivex.Flowable

import java.util.ArrayList

class RecipeDataUtil(context: Context) {
    val sharedPrefsUtil: SharedPrefsUtil by lazy { SharedPrefsUtil(context) }
    val gson: Gson by lazy { Gson() }

    fun getFavouriteRecipes(): Flowable<List<Recipe>> = Flowable.fromCallable {
        val jsonString = sharedPrefsUtil.favouriteRecipes
        val listType = object : TypeToken<ArrayList<Recipe>>() {

        }.type
        // When nothing is stored, Gson returns null, so the result falls back to an empty list.
        val result: List<Recipe>? = gson.fromJson(jsonString, listType)
        result ?: ArrayList()
    }
}
