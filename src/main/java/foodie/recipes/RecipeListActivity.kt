/*
 * Shows a paged grid of recipes with a horizontal favourites strip above it and a bottom-sheet
 * filter menu, and acts as the view that RecipesViewModel reports into. onCreate builds the
 * navigation and search chrome, then asks the view model for favourites and the first recipe page.
 * Responses come back through showRecipes and populateFavouritesList, and scrolling near the end
 * calls loadMore for the next page. Filter choices flow from RecipeFilterMenu through
 * updateFilters, which rebuilds filterString and picks a filtered or unfiltered request. The view
 * model is detached in onStop and reattached in onRestart.
 */
package foodie.recipes

import android.content.BroadcastReceiver
import android.os.Bundle
import android.view.View
import android.view.animation.AnimationUtils
import android.widget.Button
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.drawerlayout.widget.DrawerLayout
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.arlib.floatingsearchview.FloatingSearchView
import com.flipboard.bottomsheet.BottomSheetLayout
import com.lordalio.Foodie.R
import com.google.android.material.snackbar.Snackbar
import foodie.activityInterfaces.NetworkMonitorInterface
import foodie.apiresponses.recipe.Recipe
import foodie.apiresponses.recipe.RecipeFiltersResponse
import foodie.apiresponses.recipe.RecipeListResponse
import foodie.navigation.NavigationInterface
import foodie.navigation.NavigationViewModel
import foodie.searchbar.SearchBarInterface
import foodie.theme.ThemeInterface
import foodie.util.FoodieApiUtil
import foodie.util.OnScrollListener
import foodie.views.ProductFilterMenu
import foodie.views.RecipeFilterMenu
import io.reactivex.android.schedulers.AndroidSchedulers
import org.json.JSONArray
import org.json.JSONObject

class RecipeListActivity : AppCompatActivity(), NavigationInterface.View,
        NetworkMonitorInterface, ThemeInterface, SearchBarInterface, RecipeRecyclerAdapter.FavouriteListListener,
        RecipeInterface.View {

    lateinit var adapter: RecipeRecyclerAdapter
    override var broadcastReceiver: BroadcastReceiver? = null
    override var connectionSnackbar: Snackbar? = null
    override var drawerLayout: DrawerLayout? = null
    override val navigationViewModel = NavigationViewModel(this)
    lateinit var favAdapter: RecipeRecyclerAdapter
    /**
     * Reset to 0 whenever facet filters are parsed.
     */
    private var filterPage = 0
    /**
     * Selects the filtered request in loadMore; set in showRecipes and cleared by filter changes.
     */
    private var isFilterEnabled = false
    lateinit var layoutManager: GridLayoutManager
    /**
     * Total result count from the latest response, handed to the scroll listener so paging can
     * stop.
     */
    private var numTotalRecipes = 0
    /**
     * Incremented once per response that takes the append path in showRecipes.
     */
    var page = 0
    private var recipeFilterMenu: RecipeFilterMenu? = null
    private lateinit var viewModel: RecipesViewModel
    override fun onStart() {
        super.onStart()
        initNetworkMonitor()
    }

    override fun onRestart() {
        super.onRestart()
        viewModel.attachView(this)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        // Runs before super.onCreate, so any theme it applies is in place before views are
        // inflated.
        checkTheme()
        super.onCreate(savedInstanceState)
        setContentView(R.layout.blank_bottom_sheet)
        val bottomSheet = findViewById<BottomSheetLayout>(R.id.bottomSheet)
        initNavigation(bottomSheet, R.layout.recipe_list_layout)
        navigationViewModel.attachView(this)
        navigationViewModel.initiateObservers()
        // drawerLayout is never assigned in this class, so the !! throws unless it was set earlier
        // in this method.
        setupSearch(this, findViewById<Toolbar>(R.id.toolbar),
                findViewById<FloatingSearchView>(R.id.recipeSearchView), drawerLayout!!)
        viewModel = RecipesViewModel(this)
        viewModel.attachView(this)
        // Must be set before rView is first read, because the lazy initRecyclerView attaches this
        // manager.
        layoutManager = GridLayoutManager(this, ProductFilterMenu.getSpanCount(this))
        findViewById<Button>(R.id.sortOptionsBtn).setOnClickListener {
            recipeFilterMenu?.show(findViewById<BottomSheetLayout>(R.id.bottomSheet))
        }
        findViewById<Button>(R.id.sortOptionsBtn).setVisibility(View.GONE)
        showLoadingIndicator()
        viewModel.initFavouritesList()
        viewModel.initApiCall(false)
    }

    override fun onStop() {
        super.onStop()
        unregisterReceiver(broadcastReceiver)
        // Paired with attachView in onCreate and onRestart, so view-model callbacks only reach
        // this activity between start and stop.
        viewModel.detachView()
    }

    override fun populateFavouritesList(recipes: List<Recipe>) {
        if (recipes.isNotEmpty()) {
            findViewById<LinearLayout>(R.id.favoritesSection).setVisibility(View.VISIBLE)
            // The existing adapter is reused only if it was created and still holds items;
            // otherwise a new horizontal adapter replaces it.
            if (this::favAdapter.isInitialized && !favAdapter.recipeList.isEmpty()) {
                favAdapter.recipeList = recipes
                favAdapter.notifyDataSetChanged()
            } else {
                findViewById<RecyclerView>(R.id.favouriteRecyclerView).layoutManager =
                        LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false)
                favAdapter = RecipeRecyclerAdapter(this, recipes, cellResource, true, true)
                favAdapter.favouriteListListener = this
                findViewById<RecyclerView>(R.id.favouriteRecyclerView).adapter = favAdapter
            }
        } else {
            findViewById<LinearLayout>(R.id.favoritesSection).setVisibility(View.GONE)
        }
    }

    override fun populateFilters(filters: RecipeFiltersResponse, recipeResponse: RecipeListResponse) {
        initFilterMenu(recipeResponse, filters)
    }

    override fun onResume() {
        super.onResume()
    }

    override fun redrawView() {
        runOnUiThread {
            if (this::adapter.isInitialized) {
                // Guarded because favourites or refresh paths can call this before the first page
                // has created the adapter.
                adapter.notifyItemRangeChanged(0, adapter.getItemCount() - 1)
            }
        }
    }

    /**
     * The list shared with the main adapter; appending to it and notifying is how later pages
     * appear.
     */
    var recipes: MutableList<Recipe> = ArrayList()
    /**
     * Lazy, so the RecyclerView is configured on the first response, after layoutManager exists.
     */
    val rView: RecyclerView by lazy {
        initRecyclerView()
    }
    override fun showRecipes(recipeResponse: RecipeListResponse, isRefresh: Boolean) {
        hideLoadingIndicator()
        // A refresh swaps in an empty list so the incoming response takes the first-page path
        // below and the adapter is rebuilt. isFilterEnabled is set while a filter string is held,
        // so later loadMore calls use the filtered request.
        if (isRefresh && !isFilterEnabled) {
            isFilterEnabled = filterString != ""
            recipes = ArrayList()
            redrawView()
        }
        if (recipeResponse.status == 200) {
            rView.visibility = View.VISIBLE
            findViewById<TextView>(R.id.emptyItems).visibility = View.GONE
            if (!recipeResponse.message.recipeList.isEmpty()) {
                // The size is read before adding, so with 20-recipe pages the first two responses
                // (sizes 0 and 20) both rebuild the adapter and scroll listener, and from the
                // third (size 40) each response only appends and bumps page.
                if (recipes.size <= 20) {
                    numTotalRecipes = recipeResponse.numResults
                    recipes.addAll(recipeResponse.message.recipeList)
                    adapter = RecipeRecyclerAdapter(this, recipes, cellResource, true, false)
                    adapter.favouriteListListener = this
                    rView.adapter = adapter
                    rView.clearOnScrollListeners()
                    // The listener captures the list size and total at this moment, so appended
                    // pages in the else branch do not update it.
                    rView.addOnScrollListener(OnScrollListener(layoutManager, recipes.size,
                            numTotalRecipes, ::loadMore))
                    recipeFilterMenu?.refreshData(recipeResponse)
                    adapter.notifyDataSetChanged()
                } else {
                    numTotalRecipes = recipeResponse.numResults
                    page++
                    recipes.addAll(recipeResponse.message.recipeList)
                    adapter.notifyDataSetChanged()
                }
            } else if (recipes.isEmpty()) {
                // An empty page with no recipes held hides the grid and shows the empty-state
                // text. A status other than 200 changes nothing here beyond hiding the loader.
                rView.visibility = View.GONE
                findViewById<TextView>(R.id.emptyItems).visibility = View.VISIBLE
            }
        }
    }

    /**
     * Called by OnScrollListener once the grid nears its end; the loader shows until showRecipes
     * hides it.
     */
    private fun loadMore() {
        findViewById<View>(R.id.progressLoader).visibility = View.VISIBLE
        if (isFilterEnabled) {
            viewModel.initApiCallWithFilters()
        } else {
            viewModel.initApiCall(false)
        }
    }

    val apiUtil by lazy { FoodieApiUtil(this) }
    private val facetKey = "facet_attribute"
    private var filterString = ""

    // Builds the facet filter array and the comma separated filter string from the selected options
    private fun checkFacetAttributes(filterOptions: HashMap<String, Any>?): JSONArray {
        var facetArray = JSONArray()
        if (filterOptions != null && filterOptions.containsKey(facetKey)) {
            // Unchecked cast: the menu is expected to store its facet map under facetKey.
            var map = filterOptions.get(facetKey) as HashMap<String, JSONObject>
            filterPage = 0
            isFilterEnabled = false
            filterString = ""
            var currentString = ""
            for (item in map) {
                facetArray.put(JSONObject().put(facetKey, item.value))
                // Each entry's values are stripped of brackets and quotes and joined with trailing
                // commas, e.g. ["a","b"] then ["c"] gives "a,b,c,".
                currentString += (item.value.get("values").toString()
                        .replace("[", "")
                        .replace("]", "")
                        .replace("\"", "") + ",")
                // After the loop filterString always equals the full joined string. A changed
                // selection also clears the filtered paging state.
                if (filterString != currentString) {
                    filterPage = 0
                    isFilterEnabled = false
                    filterString = currentString
                }
                if (currentString == "") {
                    filterString = ""
                }
            }
        } else {
            filterString = ""
        }
        return facetArray
    }

    private fun initFilterMenu(recipes: RecipeListResponse, filters: RecipeFiltersResponse) {
        // Each emission from the menu's observer is handled on the main thread and fed into
        // updateFilters.
        recipeFilterMenu = RecipeFilterMenu(this, recipes, filters)
        recipeFilterMenu!!.observer.observeOn(AndroidSchedulers.mainThread())
                .subscribe { data -> updateFilters(data) }
    }

    /**
     * Returns the product grid layout, not the recipe layout inflated in onCreate.
     */
    fun getLayoutResource(): Int {
        return R.layout.product_grid_layout
    }

    /**
     * Cell layout shared by the main grid and the favourites strip.
     */
    private val cellResource: Int
        get() = R.layout.recipe_grid_cell

    /**
     * An empty result drops filtering: paging restarts at 0 and a refresh request clears the held
     * list through showRecipes.
     */
    private fun updateFilters(filter: HashMap<String, Any>) {
        checkFacetAttributes(filter)
        viewModel.setFilterString(filterString)
        if (filterString != "") {
            viewModel.initApiCallWithFilters()
        } else {
            viewModel.setPage(0)
            isFilterEnabled = false
            viewModel.initApiCall(true)
        }
    }

    private fun initRecyclerView(): RecyclerView {
        val view = findViewById<RecyclerView>(R.id.recycler_view)
        val controller = AnimationUtils.loadLayoutAnimation(this,
                R.anim.layout_animation_fall_down)
        // Fixed size and disabled nested scrolling suit a grid inside the bottom-sheet layout. The
        // animation plays when items are laid out.
        view.setHasFixedSize(true)
        view.setNestedScrollingEnabled(false)
        view.layoutManager = layoutManager
        view.layoutAnimation = controller
        return view
    }

    /**
     * Callback from either adapter when a favourite changes: redraw the grid's favourite state and
     * reload the strip.
     */
    override fun onListUpdated() {
        redrawView()
        viewModel.initFavouritesList()
    }

    override fun showLoadingIndicator() {
        findViewById<View>(R.id.progressLoader).visibility = View.VISIBLE
    }

    override fun hideLoadingIndicator() {
        findViewById<View>(R.id.progressLoader).visibility = View.GONE
    }

    /**
     * Looked up on every access rather than cached.
     */
    override val cartIconBadge: TextView? get() {
        return findViewById<TextView>(R.id.cartBadge)
    }
}
