/*
 * Fetches one page of recipe search results on the io scheduler. It delivers them on the main
 * thread to the attached view and hides the loader on both success and error.
 */
package foodie.search

import foodie.api.FoodieApiInterface
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers

class SearchTabRecipeViewModel(var foodieApiUtil: FoodieApiInterface) : SearchTabRecipeInterface.ViewModel {
    override fun searchForRecipes(searchKey: String, page: Int) {
        foodieApiUtil.getSearchRecipeList(null, page, searchKey)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({ recipeResponse ->
                    run {
                        view.showLoader(false)
                        view.showRecipes(recipeResponse, true)
                    }
                }, {
                    // On error the loader is hidden and the view gets no other signal.
                    view.showLoader(false)
                })
    }


    /**
     * attachView must run before searchForRecipes, because both callbacks read this lateinit
     * property.
     */
    lateinit var view: SearchTabRecipeInterface.View

    override fun attachView(view: SearchTabRecipeInterface.View) {
        this.view = view
    }


}
