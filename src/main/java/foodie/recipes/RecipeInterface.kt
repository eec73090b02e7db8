/*
 * Declares the two sides of a recipe screen: a ViewModel that starts plain, filtered or favourites
 * loads and is attached to or detached from a View, and a View, also a LoadingInterface, that
 * redraws and receives recipe lists, filters and favourites.
 */
package foodie.recipes

import foodie.apiresponses.recipe.Recipe
import foodie.apiresponses.recipe.RecipeFiltersResponse
import foodie.apiresponses.recipe.RecipeListResponse
import foodie.cart.LoadingInterface

interface RecipeInterface {
    interface ViewModel {
        fun initApiCall(isRefresh: Boolean)
        fun initApiCallWithFilters()
        fun initFavouritesList()
        fun attachView(view: View)
        fun detachView()
    }

    interface View : LoadingInterface {
        fun redrawView()
        fun showRecipes(recipeResponse: RecipeListResponse, isRefresh: Boolean)
        fun populateFilters(filters: RecipeFiltersResponse, recipeResponse: RecipeListResponse)
        fun populateFavouritesList(recipes: List<Recipe>)
    }
}
