/*
 * Wraps FoodieApiUtil's recipe favourite add and remove calls so each request runs on the RxJava
 * IO scheduler and delivers its response on the Android main thread.
 */
package foodie.util

import foodie.apiresponses.entry.FavouriteResponse
import foodie.apiresponses.recipe.Recipe

import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers

class RecipeUtil {
    /**
     * Nothing is sent until the returned Observable is subscribed.
     */
    fun addRecipeFavorite(recipe: Recipe, foodieApiUtil: FoodieApiUtil): Observable<FavouriteResponse> {
        return foodieApiUtil
                .addFavoriteRecipe(recipe)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
    }

    fun removeRecipeFavorite(recipe: Recipe, foodieApiUtil: FoodieApiUtil): Observable<FavouriteResponse> {
        return foodieApiUtil
                .removeFavoriteRecipe(recipe)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
    }
}
