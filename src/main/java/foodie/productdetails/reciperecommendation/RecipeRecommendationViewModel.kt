/*
 * Fetches recommended recipes for a set of EANs and reports the result to an attached view.
 * Results are fetched on the IO scheduler and delivered on the Android main thread. The last
 * successful list is cached for getLastFetchedRecipes. Every subscription goes into one
 * CompositeDisposable, which detachView clears.
 */
package foodie.productdetails.reciperecommendation

import foodie.api.FoodieApiInterface
import foodie.apiresponses.recipe.Recipe
import foodie.util.RetryWithDelayObservable

import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.schedulers.Schedulers

class RecipeRecommendationViewModel(val foodieApiUtil: FoodieApiInterface): RecipeRecommendationInterface.ViewModel {

    private var subscription = CompositeDisposable()
    private var recipeList: List<Recipe>? = null

    /**
     * This must be set through attachView before fetchRecommendedRecipes is called.
     */
    lateinit var view: RecipeRecommendationInterface.View

    /**
     * clear() disposes pending requests but leaves the container usable, so a later fetch can add
     * to it again.
     */
    override fun detachView() {
        subscription.clear()
    }

    override fun attachView(view: RecipeRecommendationInterface.View) {
        this.view = view
    }

    override fun fetchRecommendedRecipes(entryList: List<String>) {
        view.setLoading(true)
        // For example, ["111","222"] becomes "111,222", and a single EAN is sent unchanged.
        val apiBody = entryList.joinToString(",")
        subscription.add(foodieApiUtil.getRecommendedRecipesForEntry(apiBody)
                .retryWhen(RetryWithDelayObservable(3, 3000))
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({ recipeResponse ->
                    if(recipeResponse != null && recipeResponse.status == 200){
                        this.recipeList = recipeResponse.message.recipes
                        view.onRecommendedRecipesReady(recipeResponse.message.recipes)
                    } else {
                        view.setLoading(false)
                    }
                }, { view.setLoading(false) }))
    }

    /**
     * Returns null until a fetch has succeeded.
     */
    override fun getLastFetchedRecipes(): List<Recipe>? {
        return recipeList
    }
}
