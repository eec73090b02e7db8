/*
 * Shows recipe search results for the phrase passed in the fragment arguments. onCreateView reads
 * the phrase and attaches a view model. onViewCreated shows the loader, hides the sort button and
 * requests page 0. The view model then calls showRecipes: the first non-empty page builds the
 * adapter, grid layout and scroll listener, and later pages are appended to the same list.
 * Scrolling calls loadMore, which requests the next page with the same phrase.
 */
package foodie.search

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.lordalio.Foodie.R
import foodie.apiresponses.recipe.Recipe
import foodie.apiresponses.recipe.RecipeListResponse
import foodie.recipes.RecipeRecyclerAdapter
import foodie.util.FoodieApiUtil
import foodie.util.OnScrollListener
import foodie.views.ProductFilterMenu
import foodie.views.RecipeFilterMenu

/**
 * A simple [Fragment] subclass.
 */
class SearchTabRecipeFragment : Fragment(), SearchTabRecipeInterface.View {

    /**
     * Incremented only by loadMore; the first request uses 0.
     */
    var page = 0
    /**
     * Taken from the first successful page's numResults and handed to the scroll listener.
     */
    private var numTotalRecipes: Int = 0

    var recipes: MutableList<Recipe> = mutableListOf()
    lateinit var adapter: RecipeRecyclerAdapter
    private lateinit var viewModel: SearchTabRecipeInterface.ViewModel
    lateinit var layoutManager: GridLayoutManager
    /**
     * Set only when arguments exist, so the fragment must be created with a "phrase" argument
     * before onViewCreated uses it.
     */
    lateinit var searchKey: String
    private var recipeFilterMenu: RecipeFilterMenu? = null

    val foodieApiUtil: FoodieApiUtil by lazy {
        // The first access needs the fragment attached to an activity.
        FoodieApiUtil(this.activity!!)
    }

    val rView: RecyclerView by lazy {
        // The first access must come after the view exists, because initRecyclerView reads it;
        // showRecipes is the first reader.
        initRecyclerView()
    }


    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        arguments?.let { bundle ->
            searchKey = bundle.getString("phrase", "")
        }

        viewModel = SearchTabRecipeViewModel(foodieApiUtil)
        viewModel.attachView(this)
        // This grid manager is replaced by a new one in showRecipes once the first page arrives.
        layoutManager = GridLayoutManager(context, ProductFilterMenu.getSpanCount(context!!))
        return inflater.inflate(R.layout.recipe_fragment_layout, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // The view model hides the loader again on both success and error.
        showLoader(true)

        hideFilters()
        viewModel.searchForRecipes(searchKey, page)
    }

    private fun hideFilters() {
        view!!.findViewById<Button>(R.id.sortOptionsBtn).setVisibility(View.GONE)
    }

    override fun showRecipes(recipeResponse: RecipeListResponse, append: Boolean) {
        if (recipeResponse.status == 200 && !recipeResponse.message.recipeList.isEmpty()) {
            // An empty list marks the first page, so the one-time setup of the adapter and scroll
            // listener happens here.
            if (recipes.size == 0) {
                numTotalRecipes = recipeResponse.numResults
                recipes.addAll(recipeResponse.message.recipeList)
                adapter = RecipeRecyclerAdapter(activity!!, recipes, getCellResource(), true, false)
                rView.adapter = adapter
                layoutManager = GridLayoutManager(context, ProductFilterMenu.getSpanCount(context!!))

                rView.layoutManager = layoutManager
                // The listener gets the first page's size and the total as values at registration,
                // and loadMore as a function reference.
                rView.addOnScrollListener(OnScrollListener(layoutManager, recipes.size, numTotalRecipes, ::loadMore))

                adapter.notifyDataSetChanged()
            } else {
                // Later pages are added to the list the adapter already holds, so only a change
                // notification is needed.
                recipes.addAll(recipeResponse.message.recipeList)
                adapter.notifyDataSetChanged()
            }

        } else if (recipes.isEmpty()) {
            // A non-200 status or empty list with no recipes shown hides the list and shows the
            // empty-state text. A later page like that keeps the recipes already shown.
            rView.visibility = View.GONE
            view!!.findViewById<TextView>(R.id.emptyItems).visibility = View.VISIBLE
        }

    }

    private fun getCellResource(): Int {
        return R.layout.recipe_grid_cell
    }

    override fun showLoader(show: Boolean) {
        if (show) {
            // Both branches look up the loader view each time, so they need the fragment's view to
            // exist.
            view!!.findViewById<View>(R.id.progressLoader).visibility = View.VISIBLE
        } else {
            view!!.findViewById<View>(R.id.progressLoader).visibility = View.GONE
        }
    }

    fun initRecyclerView(): RecyclerView {

        // The linear manager set here is replaced by the grid manager in showRecipes right after
        // rView is first read there.
        view!!.findViewById<RecyclerView>(R.id.recycler_view)!!.setHasFixedSize(true)
        view!!.findViewById<RecyclerView>(R.id.recycler_view)!!.isNestedScrollingEnabled = false
        val layoutManager = LinearLayoutManager(activity)
        layoutManager.orientation = LinearLayoutManager.VERTICAL
        view!!.findViewById<RecyclerView>(R.id.recycler_view)!!.layoutManager = layoutManager

        return view!!.findViewById<RecyclerView>(R.id.recycler_view)
    }

    private fun loadMore() {
        // The page is advanced before the request, so each call asks for the next page.
        page++
        viewModel.searchForRecipes(searchKey, page)
    }
}
