/*
 * Drives a recipe screen through the view passed to attachView, which must be called before any
 * load method because view is lateinit. initApiCall fetches a page of suggested recipes and then
 * hands it to filterApiCall, which also fetches the recipe filters and gives both to the view.
 * initApiCallWithFilters fetches search results for filterString. All Rx work shares one
 * CompositeDisposable that detachView clears, and every result is delivered on the main thread.
 */
package foodie.recipes

import android.content.Context

import foodie.apiresponses.cart.CartResponse
import foodie.apiresponses.recipe.RecipeListResponse
import foodie.util.FoodieApiUtil
import foodie.util.RxBus
import foodie.util.UserUtil

import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.schedulers.Schedulers

class RecipesViewModel(private val context: Context) : RecipeInterface.ViewModel {
    /**
     * Page counter for the filtered search; initApiCallWithFilters sends the current value, then
     * advances it. A new filter string resets it.
     */
    private var filterPage: Int = 0
    /**
     * Page counter for suggested recipes: initApiCall sends the current value and then increments
     * it, so the first call requests page 0 and leaves 1; setPage can reset or restore it.
     */
    private var page: Int = 0
    private lateinit var view: RecipeInterface.View

    val userUtil: UserUtil by lazy { UserUtil(context) }
    val foodieApiUtil: FoodieApiUtil by lazy { FoodieApiUtil(context) }

    /**
     * CompositeDisposable.clear disposes the held subscriptions but keeps the container usable, so
     * a later attachView can add new ones.
     */
    private var subscription = CompositeDisposable()

    private var filterString = ""

    fun getFilterString(): String {
        return filterString
    }

    fun getPage(): Int {
        return page
    }

    fun setPage(page: Int) {
        this.page = page
    }

    fun setFilterString(newFilterString: String) {
        filterString = newFilterString
        // After this reset the next initApiCallWithFilters asks for page 0 of the new search.
        filterPage = 0
    }

    override fun attachView(view: RecipeInterface.View) {
        this.view = view
        // While attached, any CartResponse posted on RxBus makes the view redraw.
        subscription.add(RxBus.listen(CartResponse::class.java).observeOn(AndroidSchedulers.mainThread())
            .subscribe { view.redrawView() })
    }

    override fun detachView() {
        subscription.clear()
    }

    override fun initFavouritesList() {
        subscription.add(userUtil.getFavouriteRecipes().subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe { favourites ->
                if (favourites != null && favourites.isNotEmpty()) {
                    // Reversed in place before the view gets it; a null or empty list is passed on
                    // unchanged.
                    favourites.reverse()
                }

                view.populateFavouritesList(favourites)
            }
        )
    }

    override fun initApiCall(isRefresh: Boolean) {
        view.showLoadingIndicator()
        // The loading indicator is hidden here only on error; on success filterApiCall hides it.
        subscription.add(
            foodieApiUtil.getSuggestedRecipeList(page++)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({ recipeResponse ->
                    filterApiCall(
                        recipeResponse,
                        isRefresh
                    )
                }, { view.hideLoadingIndicator() })
        )
    }

    override fun initApiCallWithFilters() {
        // On failure filterPage is decremented, so the failed page is requested again: if page 2
        // fails, the counter goes from 3 back to 2. This method never calls showLoadingIndicator
        // itself.
        subscription.add(
            foodieApiUtil.getSearchRecipeList(filterString, filterPage++, null)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({ recipeResponse ->
                    view.hideLoadingIndicator()
                    // Always passes true as the refresh flag.
                    view.showRecipes(recipeResponse, true)
                }, { filterPage--; view.hideLoadingIndicator() })
        )
    }

    /**
     * Runs only after suggested recipes arrive, so the view gets filters before the recipes are
     * shown; a filter error hides the indicator and shows nothing.
     */
    private fun filterApiCall(recipeResponse: RecipeListResponse, isRefresh: Boolean) {
        subscription.add(
            foodieApiUtil.recipeFilters.subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({ filters ->
                    view.populateFilters(filters, recipeResponse)
                    view.showRecipes(recipeResponse, isRefresh)
                    view.hideLoadingIndicator()
                }, { view.hideLoadingIndicator() })
        )
    }
}
