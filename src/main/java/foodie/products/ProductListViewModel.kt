package foodie.products

import android.content.Context

import com.google.gson.Gson

import foodie.api.FoodieApiInterface
import foodie.apiresponses.category.Children
import foodie.apiresponses.entry.Brand
import foodie.apiresponses.entry.Category
import foodie.apiresponses.entry.Entry
import foodie.apiresponses.entry.SuggestionResponse
import foodie.apiresponses.search.Search2Response
import foodie.search.SearchQueryFactory
import foodie.search.SearchQueryFactory.SortingDirection
import foodie.search.SearchQueryFactory.SortingField
import foodie.stores.PlaceDataUtil
import foodie.util.PlaceUtil
import foodie.util.RetryWithDelayObservable
import foodie.util.RxBus
import foodie.views.ProductFilterMenu.ProductBrowsingOptions

import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.schedulers.Schedulers

import org.json.JSONObject

/**
 * Holds one product list whose source depends on categoryId: "suggestions" and "favorites" use
 * their own endpoints and are never paged, while any other id runs a paged search. Every request
 * is added to one CompositeDisposable.
 */
class ProductListViewModel(private val context: Context, private val categoryId: String?, private val foodieApi: FoodieApiInterface) {
    val placeUtil = PlaceUtil(context)
    /**
     * attachView must run before start, loadMore, updateFilters or any response handler, or
     * reading this lateinit property throws.
     */
    private lateinit var view: ProductListActivity
    val products = mutableListOf<Entry>()
    var subCategoryList: List<Children> = mutableListOf()
    private val subscription = CompositeDisposable()
    private val gson by lazy { Gson() }
    private var browsingOptions: ProductBrowsingOptions? = null
    /**
     * Guards loadMore against overlapping page requests. It is reset only inside the response
     * callback.
     */
    private var loading = false

    fun detachView() {
        // clear() disposes the current requests but leaves the container usable, so a later
        // attachView can add new subscriptions.
        subscription.clear()
        loading = false
    }

    /**
     * Stores the view and refreshes it whenever an [Entry] is published on the [RxBus].
     */
    fun attachView(view: ProductListActivity) {
        this.view = view
        subscription.add(RxBus.listen(Entry::class.java)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe {
                    view.refresh()
                })
    }

    fun start(showAllProducts: Boolean, products: List<Entry>?) {
        view.showLoading(true)

        if (showAllProducts && products != null) {
            view.showAllProducts(products, products.size)
            view.showLoading(false)
        } else {
            // Storing the menu's current options lets later loadMore pages use the same filters as
            // the first page.
            browsingOptions = view.productFilterMenu.observer.value

            // This is built before the category branch, so its non-null checks on the selected
            // place and categoryId apply to the special ids too.
            val searchQuery = createSearchQuery(0, browsingOptions, gson)

            when (categoryId) {
                "suggestions" -> executeServerQuerySuggestion()
                "favorites" -> executeServerQueryFavorites()
                else -> executeServerQuerySearch(searchQuery) {
                    view.showLoading(false)
                    handleSearchResponse(it, null, null)
                }
            }
        }
    }

    /**
     * Only page 0 shows the full-screen loader. Entries are appended, and a response without a
     * message or entries only hides the loader.
     */
    fun getCustomEntrySet(path: String, page: Int = 0) {
        if (page == 0) view.showLoading(true)
        subscription.add(foodieApi.getCustomEntrySet(path, page)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .retryWhen(RetryWithDelayObservable(3, 3000))
                .subscribe({
                    view.showLoading(false)
                    it.message?.let { page ->
                        page.entries?.let { entries ->
                            products.addAll(entries)
                            view.showCustomEntrySet(page.page, page.num_pages, path)
                        }
                    }
                }, {
                    view.showLoading(false)
                    view.showError()
                })
        )
    }

    /**
     * This method is called when the user reaches the bottom of the product list and we need to load more items.
     * We check the categoryID and whether there is already a loading process in progress, then execute the server
     * query after setting the loading flag.
     */
    fun loadMore() {
        when (categoryId) {
            "suggestions" -> return
            "favorites" -> return
        }

        if (loading) return
        loading = true
        view.showSmallLoader(true)

        // The offset is the count already loaded: with 20 products shown, the next request asks
        // from offset 20.
        executeServerQuerySearch(createSearchQuery(products.size, browsingOptions, gson)) {
            view.showSmallLoader(false)
            if (it.status == 200) {
                // The size is taken before appending so the view gets the inserted range: 20
                // existing plus 10 new gives (20, 10).
                val size = products.size
                products.addAll(it.message.products)
                view.updateShownProductList(size, it.message.products.size)
            }
            loading = false
        }
    }

    /**
     * When the user updates filters in the filter menu, we update the browsing options, which then execute the server
     * query.
     */
    fun updateFilters(options: ProductBrowsingOptions) {
        browsingOptions = options
        // Clearing first resets the next loadMore offset to 0 for the new filter set.
        products.clear()

        view.clearOnScrollListeners()

        val searchQuery = createSearchQuery(0, browsingOptions, gson)

        when (categoryId) {
            "suggestions" -> return
            "favorites" -> return
        }

        view.showLoading(true)
        executeServerQuerySearch(searchQuery) { it ->
            view.showLoading(false)
            // The chosen brands and categories are passed on so the filter menu can keep them
            // selected after refreshing.
            handleSearchResponse(it, options.aggregations.brands, options.aggregations.categories)
        }
    }

    /**
     * Handler method for the (search) [Search2Response] from the server. We check whether there are products, and if
     * there are 0, we display the appropriate message. If there are products, we update the view.
     * We also update the filter menu view with the results.
     */
    private fun handleSearchResponse(response: Search2Response, selectedBrands: List<Brand>?, selectedCategories: List<Category>?) {
        if (response.status == 200) {
            if (response.message.products.isEmpty()) {
                view.showNoProducts()
            } else {
                view.showFilterMenuButton(true)
                // A search response replaces the list, whereas the suggestion and favourite
                // handlers append to it.
                products.clear()
                products.addAll(response.message.products)
                view.showProducts(products, response.message.numTotal)
                view.productFilterMenu.refreshData(response, selectedBrands, selectedCategories)

            }
        } else {
            view.showError()
        }
    }

    /**
     * Handler method for the (product suggestions) [SuggestionResponse] from the server. We check whether there are products,
     * and if there are 0, we display the appropriate message. If there are products, we update the view.
     */
    private fun handleSuggestionsResponse(searchResponse: SuggestionResponse) {
        if (searchResponse.status == 200 && searchResponse.message.products.isNotEmpty()) {
            this.products.addAll(searchResponse.message.products)
            view.showProducts(products, searchResponse.numResults)
            view.showLoading(false)
        } else if (searchResponse.status == 200 && searchResponse.message.products.isEmpty()) {
            view.showNoProducts()
        } else {
            view.showError()
        }
    }

    /**
     * Handler method for the (favorite products) [SuggestionResponse] from the server. We check whether there are products,
     * and if there are 0, we display the appropriate message. If there are products, we update the view.
     */
    private fun handleFavoritesResponse(searchResponse: SuggestionResponse) {
        if (searchResponse.status == 200 && searchResponse.message.products.isNotEmpty()) {
            this.products.addAll(searchResponse.message.products)
            view.showProducts(products, searchResponse.numResults)
        } else if (searchResponse.status == 200 && searchResponse.message.products.isEmpty()) {
            view.showNoFavourites()
        } else {
            view.showError()
        }
    }

    // region Server API handlers

    /**
     * Fetches the suggested entries from the server, retrying on failure, and passes the result to
     * handleSuggestionsResponse.
     */
    private fun executeServerQuerySuggestion() {
        subscription.add(foodieApi.getSuggestionEntries()
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .retryWhen(RetryWithDelayObservable(3, 3000))
                .subscribe({
                    view.showLoading(false)
                    handleSuggestionsResponse(it)
                }, {
                    view.showLoading(false)
                    view.showError()
                })
        )
    }

    /**
     * Fetches the favourite entries from the server, retrying on failure, and passes the result to
     * handleFavoritesResponse.
     */
    private fun executeServerQueryFavorites() {
        subscription.add(foodieApi.getFavouriteEntries()
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .retryWhen(RetryWithDelayObservable(3, 3000))
                .subscribe({
                    view.showLoading(false)
                    handleFavoritesResponse(it)
                }, {
                    view.showLoading(false)
                    view.showError()
                })
        )
    }

    /**
     * Sends the given search query to the server, retrying on failure, and hands the response to [completion].
     * Used by start(), loadMore() and updateFilters().
     */
    private fun executeServerQuerySearch(json: JSONObject, completion: (Search2Response) -> Unit) {
        subscription.add(foodieApi.getSearchEntries(json)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .retryWhen(RetryWithDelayObservable(3, 3000))
                .subscribe({
                    completion.invoke(it)
                }, {
                    view.showLoading(false)
                    view.showSmallLoader(false)
                    if (!loading) view.showError()
                    loading = false
                })
        )
    }

    private fun createSearchQuery(offset: Int, options: ProductBrowsingOptions?, gson: Gson): JSONObject {
        // Throws if no place is selected or it has no uuid.
        val uuid = PlaceDataUtil(context).selectedPlace?.uuid!!
        val brands = options?.aggregations?.brands?.map { it.value }

        var sortingSetting: Pair<SortingDirection, SortingField>? = null
        // Codes 1 to 4 pick name or price, ascending or descending. Any other value, or no
        // options, leaves sorting null.
        if (options?.sorting == 1) {
            sortingSetting = Pair(SortingDirection.ASC, SortingField.NAME)
        }
        if (options?.sorting == 2) {
            sortingSetting = Pair(SortingDirection.DESC, SortingField.NAME)
        }
        if (options?.sorting == 3) {
            sortingSetting = Pair(SortingDirection.ASC, SortingField.PRICE)
        }
        if (options?.sorting == 4) {
            sortingSetting = Pair(SortingDirection.DESC, SortingField.PRICE)
        }

        // categoryId must be non-null here. The offset drives paging.
        return SearchQueryFactory(gson).createQuery(uuid, null, null, true, 0, brands, false, listOf(categoryId!!), offset, null, sortingSetting)
    }

    /**
     * Method to retrieve subcategories of current category from server.
     */
    fun getSubCategories(categoryId: String) {
        // Non-200 statuses are turned into errors so retryWhen repeats the request for them as
        // well as for network failures.
        subscription.add(foodieApi.getCategories(categoryId)
                .switchMap { response ->
                    when (response.status) {
                        200 -> Observable.just(response)
                        else -> Observable.error(Exception("${response.status}"))
                    }
                }
                .retryWhen(RetryWithDelayObservable(3, 3000))
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe { (_, message) ->
                    subCategoryList = message.children.toMutableList()
                    view.setSubCategoriesView()
                }
        )
    }

    // endregion

    fun getThemeColor() = placeUtil.getTextColor(placeUtil.selectedPlace!!)
}
