/*
 * Drives the suggestion dropdown of a FloatingSearchView: it binds each row, reacts to typing,
 * focus and clicks, and opens the matching screen. Typing is debounced, then runs a chain: load
 * places and filter them, fetch recipes, build suggestions through SearchDataHelper, then after a
 * second debounce fetch products and fill the product placeholder rows in place. All steps share
 * the mutable results list, which must stay in step with the list given to swapSuggestions because
 * rows are bound by position. Focus with a short query shows quick links, popular phrases from a
 * bundled asset and a store transition row instead.
 */
package foodie.search

import android.app.Activity
import android.content.Intent
import android.content.res.ColorStateList
import android.graphics.Color
import android.os.Build
import android.text.SpannableString
import android.text.SpannableStringBuilder
import android.text.style.ForegroundColorSpan
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.view.animation.Animation
import android.view.animation.Transformation
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import androidx.core.widget.ImageViewCompat

import com.arlib.floatingsearchview.FloatingSearchView
import com.arlib.floatingsearchview.suggestions.SearchSuggestionsAdapter
import com.arlib.floatingsearchview.suggestions.model.SearchSuggestion
import com.lordalio.Foodie.R
import com.google.gson.Gson

import foodie.InternalConfig
import foodie.apiresponses.recipe.Recipe
import foodie.apiresponses.search.Search2Response
import foodie.apiresponses.search.SearchPhraseList
import foodie.apiresponses.store.Place
import foodie.brands.BrandDetailActivityKt
import foodie.extensions.openGooglePlayWithSKaupatApp
import foodie.productdetails.ProductDetailActivity
import foodie.products.ProductListActivity
import foodie.products.SearchActivity
import foodie.recipes.RecipeDetailActivity
import foodie.store.StoreActivity
import foodie.stores.PlaceDataUtil
import foodie.stores.StoresListActivity
import foodie.util.ActionUtil
import foodie.util.ConfigUtil
import foodie.util.Debouncer
import foodie.util.FoodieApiUtil
import foodie.util.PlaceUtil
import foodie.util.PriceUtil
import foodie.util.RetailerApiUtil

import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import io.reactivex.schedulers.Schedulers

import java.util.Locale

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

import org.json.JSONObject

class SearchCallbackAdapter(
    private val context: Activity,
    private val searchView: FloatingSearchView
) : SearchSuggestionsAdapter.OnBindSuggestionCallback, FloatingSearchView.OnSearchListener,
    FloatingSearchView.OnQueryChangeListener, FloatingSearchView.OnFocusChangeListener,
    SearchFireBaseInterface {

    /**
     * Suggestion list currently shown; onBindSuggestion indexes it by position, and searchCallback
     * edits it in place before notifying the adapter.
     */
    private var results: MutableList<SearchObject>? = null
    /**
     * Phrase objects grouped by type; null until the asset load started in init finishes.
     */
    private var searchObjectList: SearchObjectList? = null
    private var searchPhraseList: SearchPhraseList? = null
    /**
     * Query the current results were built for; getStylizedPhraseBuilder highlights this text, so
     * it is set only when suggestions arrive.
     */
    private var newQuery: String = ""
    /**
     * Debounces typing before the store, recipe and suggestion chain starts.
     */
    private var debouncer = Debouncer()
    /**
     * Separate debouncer for the product request, so it can be cancelled without touching the
     * typing debouncer.
     */
    private val productDebouncer = Debouncer()
    /**
     * Pending product request; disposed before a new one starts so an older response cannot
     * overwrite newer results.
     */
    private var productDisposable: Disposable? = null

    private val placeUtil by lazy { PlaceUtil(context) }
    private val gson by lazy { Gson() }


    /**
     * Stores and recipes found for the latest query; filled by the chain before suggestions are
     * built and reused when products arrive.
     */
    private var foundStores: List<Place> = listOf()
    private var foundRecipes: List<Recipe> = listOf()
    private val foodieApiUtil by lazy { FoodieApiUtil(context) }

    /**
     * Loads the bundled phrase list off the main thread; until it finishes, focus shows no popular
     * phrases and suggestions get a null phrase list.
     */
    init {
        CoroutineScope(Dispatchers.IO).launch {
            initialiseSearchPhraseList()
        }
    }

    /**
     * Delegates to the default implementation of SearchFireBaseInterface.
     */
    override fun pushSearchEvent(query: String) {
        super.pushSearchEvent(query)
    }

    suspend fun initialiseSearchPhraseList() {
        searchPhraseList = ResponseFactory.assetsJsonToResponse(
            context,
            "search_phrases_dev_prisma.json"
        )
        searchObjectList = convertPhraseListData(searchPhraseList!!)
    }

    /**
     * Keeps every phrase in the full list and also adds each one to the bucket for its type; types
     * other than the four named stay only in the full list, and a null type stops the conversion
     * with an exception.
     */
    private fun convertPhraseListData(searchPhraseList: SearchPhraseList?): SearchObjectList {
        val objectList = SearchObjectList(searchPhraseList!!.list.toMutableList())

        objectList.list.forEach {
            when (it.type!!) {
                "category" -> objectList.categoryList += it
                "category-phrase" -> objectList.categoryPhraseList.add(it)
                "store" -> objectList.storeList.add(it)
                "recipe" -> objectList.recipeList.add(it)
            }
        }

        return objectList
    }

    /**
     * Fills product placeholder rows in order with incoming product items, matching the n-th
     * placeholder with the n-th search result. Example: two placeholders and results [p1, p2, p3,
     * store] give the placeholders p1 and p2. If the n-th result is a store or recipe, or there
     * are fewer results than placeholders, that placeholder stays as it was.
     */
    private fun updateProducts(searchResults: List<SearchObject>) {
        var i = 0
        // The filtered list holds the same objects as results, so changing them here changes the
        // rows the adapter binds.
        results?.filter { it.type == "productview" }?.forEach { productView ->
            if (i < searchResults.size) {
                if (searchResults[i].type == "productitem") {
                    val searchResult = searchResults[i]
                    productView.type = "productitem"
                    productView.phrase = searchResult.phrase
                    productView.entry = searchResult.entry
                }
            }
            i++
        }
    }

    private fun getPopularTermView(
        view: View,
        searchObject: SearchObject
    ): View? {
        val textView = view.findViewById<TextView>(R.id.suggestionText)
        textView.text = searchObject.phrase

        val imageView = view.findViewById<ImageView>(R.id.left_icon)
        imageView.setImageResource(R.drawable.ic_search_black_24dp)
        // Requires a selected place; the search icon takes that place's theme color.
        val theme = placeUtil.getPlaceTheme(placeUtil.selectedPlace!!)
        ImageViewCompat.setImageTintList(imageView, ColorStateList.valueOf(theme.mainColor))
        imageView.visibility = View.VISIBLE

        return view
    }

    /**
     * Only the context of the suggestion view is used; a new loader layout is inflated, and its
     * spinner shows only when the phrase is exactly "0".
     */
    private fun getProductView(
        suggestionView: LinearLayout,
        searchObject: SearchObject
    ): View? {
        val inflater = LayoutInflater.from(suggestionView.context)
        val view = inflater.inflate(R.layout.custom_search_product_loader, null)

        if (searchObject.phrase!! == "0") {
            view.findViewById<View>(R.id.loader).visibility = View.VISIBLE
        } else {
            view.findViewById<View>(R.id.loader).visibility = View.GONE
        }

        return view
    }

    private fun getHeaderView(
        view: View,
        searchObject: SearchObject
    ): View {
        view.findViewById<TextView>(R.id.suggestionText).setTextColor(Color.GRAY)
        view.findViewById<TextView>(R.id.suggestionText).text = searchObject.phrase
        return view
    }

    private fun getQuickLinkView(
        view: View,
        searchObject: SearchObject
    ): View {
        view.findViewById<TextView>(R.id.suggestionText).text = searchObject.phrase
        view.findViewById<ImageView>(R.id.right_chevron).visibility = View.VISIBLE
        return view
    }

    // Highlights the first case-insensitive occurrence of the current query in the phrase
    private fun getStylizedPhraseBuilder(phraseString: String): SpannableStringBuilder? {
        val canonical = phraseString.uppercase(Locale.getDefault())
        val canonicalLength = newQuery.uppercase(Locale.getDefault()).length
        val matchStart = canonical.indexOf(newQuery.uppercase(Locale.getDefault()))

        if (matchStart > -1) {
            val before = phraseString.substring(0, matchStart)
            val match = phraseString.substring(matchStart, matchStart + canonicalLength)
            val after = phraseString.substring(matchStart + canonicalLength)

            val builder = SpannableStringBuilder()

            val beforeTextSpan = SpannableString(before)
            beforeTextSpan.setSpan(
                ForegroundColorSpan(Color.BLACK),
                0,
                before.length,
                0
            )
            builder.append(beforeTextSpan)

            val spannable = SpannableString(match)
            spannable.setSpan(
                ForegroundColorSpan(context.resources.getColor(R.color.prisma_green)),
                0,
                match.length,
                0
            )
            builder.append(spannable)

            val afterTextSpan = SpannableString(after)
            afterTextSpan.setSpan(
                ForegroundColorSpan(Color.BLACK),
                0,
                after.length,
                0
            )
            builder.append(afterTextSpan)

            return builder
        }

        return null
    }

    /**
     * Appends " kategoriassa " in gray and then the category name in black to the highlighted
     * phrase; the span end 14 is the length of that fixed string. It also shows the search icon on
     * the row.
     */
    private fun getStylizedCategoryPhraseBuilder(
        builder: SpannableStringBuilder,
        view: View,
        searchObject: SearchObject
    ): SpannableStringBuilder {
        val inTextSpan = SpannableString(" kategoriassa ")
        inTextSpan.setSpan(ForegroundColorSpan(Color.GRAY), 0, 14, 0)
        builder.append(inTextSpan)

        // category_name must be non-null here; onBindSuggestion checks this before calling.
        val categoryTextSpan = SpannableString(searchObject.category_name)
        categoryTextSpan.setSpan(
            ForegroundColorSpan(Color.BLACK),
            0,
            searchObject.category_name!!.length,
            0
        )
        builder.append(categoryTextSpan)

        val suggestionIcon = view.findViewById<View>(R.id.left_icon) as ImageView
        suggestionIcon.setImageResource(R.drawable.ic_search_black_24dp)
        suggestionIcon.visibility = View.VISIBLE
        return builder
    }

    /**
     * Asks the retailer API for the store's opening times and shows them with the "Auki " prefix
     * on the main thread; on error the text view is left unchanged. The subscription is not
     * stored, so a recycled row can still receive a late response.
     */
    private fun renderOpeningTimes(view: View, searchObject: SearchObject) {
        val openingTimesTextView = view.findViewById<TextView>(R.id.right_text)
        val configUtil = ConfigUtil()
        val retailApiUtil = RetailerApiUtil(configUtil.httpBaseRetail)
        retailApiUtil.getPlaceOpeningTimes(searchObject.store_guid!!)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe({ response ->
                openingTimesTextView.text = "Auki " +
                        PlaceUtil(context).getDisplayableOpeningTime(response.openingTimes, 0)
                openingTimesTextView.visibility = View.VISIBLE
            }, { })
    }

    // Height of the first measured product row, reused as the target of the expand animation
    private var productItemHeight = 0

    /**
     * Shows the entry price on the right and, once per search object, animates the row open;
     * animatedAlready keeps the row from animating again each time it is bound.
     */
    private fun getProductItemView(
        view: View,
        searchObject: SearchObject
    ): View? {
        val params = LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.MATCH_PARENT,
            LinearLayout.LayoutParams.WRAP_CONTENT
        )
        view.layoutParams = params
        view.measure(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT)

        val textView = view.findViewById<TextView>(R.id.right_text)
        textView.visibility = View.VISIBLE
        textView.text = PriceUtil.getDisplayableEntryPrice(searchObject.entry!!)

        when {
            // Caches the first positive measured height; it stays 0 if that measurement gave 0,
            // and a later row sets it.
            productItemHeight <= 0 -> productItemHeight = view.measuredHeight
        }
        val targetHeight = productItemHeight

        // Starts the row at 1 px height so the animation can grow it from almost nothing.
        if (Build.VERSION.SDK_INT >= 19 && !searchObject.animatedAlready) {
            view.layoutParams =
                LinearLayout.LayoutParams(LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 1))
            view.visibility = View.VISIBLE

            // Expands the row from 1px to the target height, then releases it to wrap its content
            val animation = object : Animation() {
                override fun applyTransformation(interpolatedTime: Float, t: Transformation) {
                    // At the last frame the height goes back to WRAP_CONTENT so the row keeps its
                    // natural size.
                    view.layoutParams.height =
                        if (interpolatedTime == 1f) WindowManager.LayoutParams.WRAP_CONTENT else (targetHeight * interpolatedTime).toInt()
                    view.requestLayout()
                }

                override fun willChangeBounds(): Boolean {
                    return true
                }
            }

            // Duration in milliseconds is the height in dp times 5. Example: 168 px at density 3
            // gives 56 dp and 280 ms.
            animation.duration = (targetHeight / view.context.resources.displayMetrics.density).toInt()
                .toLong() * 5
            view.startAnimation(animation)
            searchObject.animatedAlready = true
        }

        return view
    }

    /**
     * The library passes its own row view; each branch clears it and adds a layout built here, so
     * the given leftIcon and textView are not used. Rows are read from results by position.
     */
    override fun onBindSuggestion(
        suggestionView: View,
        leftIcon: ImageView,
        textView: TextView,
        item: SearchSuggestion,
        itemPosition: Int
    ) {
        val searchObject: SearchObject = results!![itemPosition]
        val layout = suggestionView as LinearLayout
        val inflater = LayoutInflater.from(layout.context)
        var view: View? = inflater.inflate(R.layout.custom_search_suggestion, null)
        val params = LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.MATCH_PARENT,
            LinearLayout.LayoutParams.WRAP_CONTENT
        )
        view!!.layoutParams = params

        var name: String? = searchObject.phrase


        when {
            // Types that need no highlighting return early with their own layout; a popular term
            // is checked before its type, so it always uses the popular term layout.
            searchObject.type == "store-transition" -> {
                layout.removeAllViews()

                val inflater = LayoutInflater.from(layout.context)
                val view = inflater.inflate(R.layout.store_transition_row_in_search_bar, null)
                layout.addView(view)

                val transitionButton = view.findViewById<View>(R.id.transitionButton)
                transitionButton?.setOnClickListener { context.openGooglePlayWithSKaupatApp() }
                return
            }
            searchObject.isPopularSearchTerm -> {
                layout.removeAllViews()
                layout.addView(getPopularTermView(view, searchObject))
                return
            }
            searchObject.type!! == "productview" -> {
                layout.removeAllViews()
                layout.addView(getProductView(layout, searchObject))
                return
            }
            searchObject.type!! == "header" -> {
                layout.removeAllViews()
                layout.addView(getHeaderView(view, searchObject))
                return
            }
            searchObject.type!! == "quicklink" -> {
                layout.removeAllViews()
                layout.addView(getQuickLinkView(view, searchObject))
                return
            }
            // Stores and recipes use their model's name when present and fall back to the phrase;
            // product items use the entry name or an empty string.
            searchObject.type!! == "store" -> {
                name = searchObject.store?.name ?: searchObject.phrase
                renderOpeningTimes(view, searchObject)
            }
            searchObject.type!! == "recipe" -> {
                name = searchObject.recipe?.name ?: searchObject.phrase
            }
            searchObject.type!! == "productitem" -> {
                name = searchObject.entry?.name ?: ""
            }
        }

        val phraseString = name!!
        val stylized = getStylizedPhraseBuilder(name)

        if (stylized != null) {
            var builder = stylized

            // Only category phrases with a category name get the category suffix.
            if (searchObject.type!! == "category-phrase"
                && searchObject.category_name != null
            ) {
                builder =
                    getStylizedCategoryPhraseBuilder(builder, view, searchObject)
            }

            if (searchObject.type!! == "store") {
                renderOpeningTimes(view, searchObject)
            }

            view.findViewById<TextView>(R.id.suggestionText)
                .setText(builder, TextView.BufferType.SPANNABLE)
        } else {
            view.findViewById<TextView>(R.id.suggestionText).text = phraseString
        }

        // Product rows are built from the already filled suggestion view, which gets its price and
        // expand animation here.
        if (searchObject.type!! == "productitem") {
            view = getProductItemView(view, searchObject)
        }

        layout.removeAllViews()
        layout.addView(view)
    }

    /**
     * Records the phrase when it is not blank, opens the screen for the row type and then clears
     * focus. Popular terms go to the results screen whatever their type and return early.
     */
    override fun onSuggestionClicked(sug: SearchSuggestion) {
        val searchObject = sug as SearchObject
        val type = searchObject.type
        val phrase = searchObject.phrase

        if (phrase != null && phrase.isNotBlank()) {
            pushSearchEvent(phrase)
        }

        if (searchObject.isPopularSearchTerm) {
            val intent = Intent(context, SearchResultsActivity::class.java)
            intent.putExtra("type", searchObject.type)
            intent.putExtra("phrase", searchObject.phrase)
            context.startActivity(intent)
            searchView.clearSearchFocus()
            return
        }

        when (type) {
            "productitem" -> {
                val intent = Intent(context, ProductDetailActivity::class.java)
                intent.putExtra("entry", searchObject.entry)
                context.startActivity(intent)
            }
            "header" -> {

            }
            "recipe" -> {
                val intent = Intent(context, RecipeDetailActivity::class.java)
                intent.putExtra("recipe", searchObject.recipe!!)
                context.startActivity(intent)
            }
            "category" -> {
                val intent = Intent(context, ProductListActivity::class.java)
                intent.putExtra("category_id", searchObject.category_id.toString())
                // Product list gets the category id as a string together with a fixed entry type
                // string.
                intent.putExtra("entry_type", "PT,KT")
                context.startActivity(intent)
            }
            "brand" -> {
                val intent = Intent(context, BrandDetailActivityKt::class.java)
                intent.putExtra("brandName", searchObject.phrase)
                context.startActivity(intent)
            }
            "store" -> {
                val intent = Intent(context, StoreActivity::class.java)
                intent.putExtra("guid", searchObject.store!!.uuid)
                context.startActivity(intent)
            }
            "quicklink" -> {
                // Matches on the same string resources createQuickLinks used as labels, so the
                // labels and these branches must stay in step; a phrase that fits none of them
                // does nothing.
                when (searchObject.phrase) {
                    context.getString(R.string.rating_customer_service) -> openSupport()
                    context.getString(R.string.stores) -> openStoreList()
                    context.getString(R.string.advertisements) -> openBlog()
                    context.getString(R.string.recipes) -> openRecipes()
                }
            }
            "category-phrase" -> {
                val intent = Intent(context, SearchResultsActivity::class.java)
                intent.putExtra("type", searchObject.type)
                intent.putExtra("phrase", searchObject.phrase)
                context.startActivity(intent)
            }
            else -> {

            }
        }
        searchView.clearSearchFocus()
    }

    fun openStoreList() {
        val intent = Intent(context, StoresListActivity::class.java)
        context.startActivity(intent)
    }

    fun openBlog() {
        ActionUtil(context).loadBlogView(InternalConfig.ORDER_EDIT_BASE + "/blog")
    }

    fun openSupport() {
        ActionUtil(context).loadCustomerSupportView()
    }

    fun openRecipes() {
        ActionUtil(context).loadRecipeList()
    }

    /**
     * Clear top brings an existing results screen forward with the new phrase instead of stacking
     * another one.
     */
    override fun onSearchAction(currentQuery: String) {
        pushSearchEvent(currentQuery)
        val intent = Intent(context, SearchResultsActivity::class.java)
        intent.putExtra("phrase", currentQuery)
        intent.flags = Intent.FLAG_ACTIVITY_CLEAR_TOP
        context.startActivity(intent)
    }

    /**
     * Every keystroke cancels the pending run, so the chain starts only after 200 ms with no
     * typing.
     */
    override fun onSearchTextChanged(oldQuery: String, newQuery: String) {
        debouncer.cancel()
        debouncer.debounce({ searchForStores(newQuery) }, 200)
    }

    /**
     * Last step of the chain started by searchForStores. Queries under three characters clear the
     * list; longer ones build up to four suggestions per group (the last argument) from stores,
     * recipes and phrases.
     */
    private fun searchSuggestions(newQuery: String) {
        when {
            newQuery.length < 3 -> {
                searchView.clearSuggestions()
                searchView.hideProgress()
            }
            else -> {
                searchView.showProgress()
                SearchDataHelper.findSuggestions(
                    placeUtil.selectedPlace,
                    foundStores,
                    foundRecipes,
                    searchObjectList,
                    context,
                    newQuery,
                    4
                ) { results ->
                    this.results = results
                    this.newQuery = newQuery
                    when {
                        results == null -> {
                            searchView.hideProgress()
                        }
                        else -> {
                            searchView.swapSuggestions(results)
                            // The bind callback is set again after each swap so rows are bound by
                            // this adapter.
                            searchView.setOnBindSuggestionCallback(this)
                            productDebouncer.cancel()
                            productDisposable?.dispose()
                            when {
                                // Always true in this branch, since shorter queries were handled
                                // above.
                                newQuery.length > 2 -> {
                                    productDebouncer.debounce({
                                        // Products come 200 ms after suggestions show, into the
                                        // placeholder rows those suggestions hold.
                                        productDisposable = foodieApiUtil.getSearchEntries(
                                            resolveSearchParams(newQuery, gson)
                                        )
                                            .subscribeOn(Schedulers.io())
                                            .observeOn(AndroidSchedulers.mainThread())
                                            .subscribe({ searchCallback(it) }, { searchView.hideProgress() })
                                    }, 200)
                                }
                                else -> searchView.hideProgress()
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Whether the request succeeds or fails, suggestions are still built; a failure only empties
     * the recipe list.
     */
    private fun searchForRecipes(newQuery: String) {
        foodieApiUtil.getSearchRecipeList(null, 0, newQuery)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe({
                foundRecipes = it.message.recipeList
                searchSuggestions(newQuery)
            }, {
                foundRecipes = listOf()
                searchSuggestions(newQuery)
            })
    }

    /**
     * First step of the chain: a failure to load places gives an empty store list and the chain
     * goes on.
     */
    private fun searchForStores(newQuery: String) {
        placeUtil.getPlaces()
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe({
                foundStores = filterPlaces(it, newQuery)
                searchForRecipes(newQuery)
            }, {
                foundStores = listOf()
                searchForRecipes(newQuery)
            })
    }

    /**
     * Name matches are case-insensitive substrings, postcode matches are case-sensitive. A place
     * is tested only if the term is no longer than its name or its postcode; example: "001"
     * matches postcode "00100". Name and postcode must be non-null.
     */
    private fun filterPlaces(placeList: List<Place>, searchTerm: String): List<Place> {
        val searchTermLength = searchTerm.length
        val temp = mutableListOf<Place>()
        placeList.forEach {
            var isPlaceNameOrPostCodeOk = false
            val placeName = it.name!!
            val placePostCode = it.postcode!!
            if (searchTermLength <= placeName.length || searchTermLength <= placePostCode.length) {
                isPlaceNameOrPostCodeOk = (placeName.lowercase(Locale.getDefault()).contains(searchTerm.lowercase(Locale.getDefault())))
                    .or(placePostCode.contains(searchTerm))
            }
            if (isPlaceNameOrPostCodeOk) {
                temp.add(it)
            }
        }
        return temp
    }

    /**
     * Progress hides before the status check, so a non-200 response leaves the current rows as
     * they are.
     */
    private fun searchCallback(search2Response: Search2Response) {
        searchView.hideProgress()
        when {
            search2Response.status != 200 -> return
        }

        when {
            // With no products, the placeholder rows and the header with the literal phrase
            // "TUOTTEET" are removed from the shown list; if nothing is left the dropdown is
            // cleared.
            search2Response.message.products.isEmpty() -> {
                results!!.filter { it.type!! == "productview" }
                    .forEach {
                        results!!.remove(it)
                    }

                results!!.filter { it.phrase!! == "TUOTTEET" }
                    .forEach {
                        results!!.remove(it)
                    }

                when {
                    (results == null) or (results!!.size == 0) -> {
                        searchView.clearSuggestions()
                    }
                }

                searchView.adapter.notifyDataSetChanged()
                return
            }
        }

        // Products come first so updateProducts matches the placeholders to them; stores and
        // recipes follow only to keep the index count, because placeholders take only product
        // items.
        val temp = mutableListOf<SearchObject>()
        search2Response.message.products.forEach {
            val newSearchObject = SearchObject()
            newSearchObject.type = "productitem"
            newSearchObject.entry = it
            temp.add(newSearchObject)
        }

        foundStores.forEach {
            val newSearchObject = SearchObject()
            newSearchObject.type = "store"
            newSearchObject.store = it
            temp.add(newSearchObject)
        }

        foundRecipes.forEach {
            val newSearchObject = SearchObject()
            newSearchObject.type = "recipe"
            newSearchObject.recipe = it
            temp.add(newSearchObject)
        }

        updateProducts(temp)
        // A zero animation duration stops the list from animating again when products are filled
        // in.
        searchView.setSuggestionsAnimDuration(0)
        searchView.adapter.notifyDataSetChanged()
    }

    /**
     * Needs a selected place with a uuid; asks for at most three products for the query.
     */
    private fun resolveSearchParams(newQuery: String, gson: Gson): JSONObject {
        val factory = SearchQueryFactory(gson)
        val uuid = PlaceDataUtil(context).selectedPlace?.uuid!!
        return factory.createQuery(
            uuid,
            newQuery,
            limit = 3
        )
    }

    /**
     * Focus with a query longer than two characters reruns the full search chain; otherwise the
     * idle list is built: the store transition row first, then quick links, then popular phrases.
     */
    override fun onFocus() {
        searchView.clearSuggestions()
        when {
            searchView.query.length > 2 -> {
                onSearchTextChanged("", searchView.query)
            }
            else -> {
                results = createQuickLinks()
                addPopularPhrases()
                results?.addAll(
                    0,
                    SearchDataHelper.getStoreTransitionItem(placeUtil.selectedPlace)
                )
                searchView.swapSuggestions(results)
                searchView.setOnBindSuggestionCallback(this)
                searchView.hideProgress()
            }
        }
    }

    /**
     * The labels set here are matched by onSuggestionClicked to choose the action.
     */
    private fun createQuickLinks(): MutableList<SearchObject> {
        val quickLinks: MutableList<SearchObject> = mutableListOf()

        val headerSearchObject = SearchObject()
        headerSearchObject.type = "header"
        headerSearchObject.phrase = context.getString(R.string.quicklinks).uppercase(Locale.getDefault())
        quickLinks.add(headerSearchObject)

        val stores = SearchObject()
        stores.type = "quicklink"
        stores.phrase = context.getString(R.string.stores)
        quickLinks.add(stores)

        val advertisements = SearchObject()
        advertisements.type = "quicklink"
        advertisements.phrase = context.getString(R.string.advertisements)
        quickLinks.add(advertisements)

        val customerService = SearchObject()
        customerService.type = "quicklink"
        customerService.phrase = context.getString(R.string.rating_customer_service)
        quickLinks.add(customerService)

        val recipes = SearchObject()
        recipes.type = "quicklink"
        recipes.phrase = context.getString(R.string.recipes)
        quickLinks.add(recipes)

        return quickLinks
    }

    /**
     * Takes the first ten phrases after removing duplicate phrases and flags them as popular; the
     * flag is set on the shared phrase objects, which searchObjectList also holds, so it stays set
     * on them.
     */
    private fun addPopularPhrases() {
        val headerSearchObject = SearchObject()
        headerSearchObject.type = "header"
        headerSearchObject.phrase = context.getString(R.string.popular_search_terms).uppercase(Locale.getDefault())
        results?.add(headerSearchObject)

        // Null until the asset load finishes, and then no popular phrases are added.
        val topSearches = searchPhraseList?.list
            ?.distinctBy { it.phrase }
            ?.subList(0, 10)

        topSearches?.forEach { it.isPopularSearchTerm = true }
        results?.addAll(topSearches ?: listOf())
    }

    /**
     * Losing focus closes the screen only when the host is a SearchActivity.
     */
    override fun onFocusCleared() {
        if (context is SearchActivity) {
            context.finish()
        }
    }

}
