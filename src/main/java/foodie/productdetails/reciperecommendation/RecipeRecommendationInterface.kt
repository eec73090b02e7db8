/*
 * Defines the contract between the recipe recommendation view and its view model: the view model
 * fetches recipes, and the view is told about results and loading.
 */
package foodie.productdetails.reciperecommendation

import foodie.apiresponses.recipe.Recipe

class RecipeRecommendationInterface{

    interface ViewModel {

        fun attachView(view: View)
        fun detachView()
        fun fetchRecommendedRecipes(entryList: List<String>)
        fun getLastFetchedRecipes():List<Recipe>?

    }

    interface View {

        fun onRecommendedRecipesReady(recipeList: List<Recipe>)
        fun setLoading(isLoading: Boolean)

    }

}
