/*
 * Shows a horizontal list of recipes recommended for one product entry. When the view is attached
 * it binds itself to a view model and requests recipes for the entry's EAN. The view model calls
 * back with setLoading and onRecommendedRecipesReady. Detaching releases the view model's pending
 * work, and each new attach starts a fresh fetch.
 */
package foodie.productdetails.reciperecommendation

import android.app.Activity
import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.widget.LinearLayout

import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.lordalio.Foodie.R

import foodie.apiresponses.entry.Entry
import foodie.apiresponses.recipe.Recipe
import foodie.recipes.RecipeRecyclerAdapter
import foodie.util.FoodieApiUtil

class RecipeRecommendationView(context: Context, val entry: Entry) : LinearLayout(context), RecipeRecommendationInterface.View{

    init {
        LayoutInflater.from(context).inflate(R.layout.product_recommendation_list_view, this, true)
    }

    /**
     * The context must be an Activity, or the cast throws a ClassCastException the first time this
     * is read.
     */
    val activity: Activity by lazy { context as Activity }
    /**
     * Lazily created on the first attach, so one view model instance is kept across detach and
     * re-attach.
     */
    private val viewModel: RecipeRecommendationInterface.ViewModel by lazy { RecipeRecommendationViewModel(FoodieApiUtil(context))}
    private val layoutManager: LinearLayoutManager by lazy { LinearLayoutManager(activity, RecyclerView.HORIZONTAL,false) }


    override fun setLoading(isLoading: Boolean){
        if(isLoading){
            findViewById<View>(R.id.progressLoaderBar).visibility = View.VISIBLE
        } else {
            findViewById<View>(R.id.progressLoaderBar).visibility = View.GONE
        }
    }

    /**
     * The loader is hidden even when the list is empty, but then no adapter is set, so the list
     * stays blank.
     */
    override fun onRecommendedRecipesReady(recipeList: List<Recipe>) {
        setLoading(false)
        if (recipeList.isNotEmpty()) {
            inflate(recipeList)
        }
    }

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        // This must run before the fetch, because fetchRecommendedRecipes calls view.setLoading at
        // once and would otherwise read an unset lateinit view.
        viewModel.attachView(this)
        // The request takes a list even though this view only ever sends its single entry's EAN.
        val list = ArrayList<String>()
        list.add(entry.ean)
        viewModel.fetchRecommendedRecipes(list)
    }

    override fun onDetachedFromWindow() {
        super.onDetachedFromWindow()
        viewModel.detachView()
    }

    private fun inflate(recipeList: List<Recipe>) {
        initRecyclerView(recipeList)
    }

    private fun initRecyclerView(recipeList: List<Recipe>) {
        val adapter = RecipeRecyclerAdapter(activity, recipeList, R.layout.recipe_grid_cell, true, true)
        findViewById<RecyclerView>(R.id.recommendRecView).adapter = adapter
        // The same lazily created layout manager is reused whenever results arrive again.
        findViewById<RecyclerView>(R.id.recommendRecView).layoutManager = layoutManager
        adapter.notifyDataSetChanged()
    }

}
