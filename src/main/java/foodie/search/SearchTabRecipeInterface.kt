/*
 * Defines the contract for recipe search: the view model requests a page and pushes results and
 * loader state back to the attached view.
 */
package foodie.search

import foodie.apiresponses.recipe.RecipeListResponse

class SearchTabRecipeInterface {

    interface View {
        fun showRecipes(recipeResponse: RecipeListResponse, append: Boolean)
        fun showLoader(show: Boolean)
    }

    interface ViewModel {
        fun attachView(view: View)
        fun searchForRecipes(searchKey: String, page: Int)
    }
}
