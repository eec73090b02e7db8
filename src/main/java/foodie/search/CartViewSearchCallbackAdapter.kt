/*
 * Drives a floating search bar's suggestion list. A local phrase list loads on an IO coroutine,
 * each debounced query of three or more characters is filtered against it, and each suggestion row
 * is rendered according to its type. Once suggestions are shown, a second debounced step asks the
 * view model for product entries. That response arrives in searchCallback, which either removes
 * the loader rows and the products header or turns placeholder "productview" rows into
 * "productitem" rows in place before notifying the adapter. Clicks and search actions start
 * result, product list or detail activities with the current order, and focus attaches or detaches
 * the view model.
 */
package foodie.search

import android.app.Activity
import android.content.Intent
import android.content.res.ColorStateList
import android.graphics.Color
import android.text.SpannableString
import android.text.SpannableStringBuilder
import android.text.style.ForegroundColorSpan
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.animation.Animation
import android.view.animation.Transformation
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.core.widget.ImageViewCompat
import com.arlib.floatingsearchview.FloatingSearchView
import com.arlib.floatingsearchview.suggestions.SearchSuggestionsAdapter
import com.arlib.floatingsearchview.suggestions.model.SearchSuggestion
import com.lordalio.Foodie.R
import foodie.apiresponses.order.Order
import foodie.apiresponses.search.Search2Response
import foodie.apiresponses.search.SearchPhraseList
import foodie.apiresponses.store.Place
import foodie.extensions.openGooglePlayWithSKaupatApp
import foodie.productdetails.ProductDetailActivity
import foodie.products.ProductListActivity
import foodie.util.Debouncer
import foodie.util.PlaceUtil
import foodie.util.PriceUtil
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/**
 * Serves as the bind, search, query-change and focus listener of one FloatingSearchView and as the
 * view that receives product search results. The fields results, productResults and newQuery are
 * shared between the query path and the bind and callback paths.
 */
class CartViewSearchCallbackAdapter(
        internal var context: Activity,
        internal var searchView: FloatingSearchView,
        internal var storeGuid: String,
        var order: Order? = null
) : SearchSuggestionsAdapter.OnBindSuggestionCallback, FloatingSearchView.OnSearchListener, FloatingSearchView.OnQueryChangeListener, FloatingSearchView.OnFocusChangeListener,
        CartViewSearchCallbackAdapterInterface.View,
        SearchFireBaseInterface
{

    // Height of the first measured product row. It is cached once positive, so every later product
    // row expands to the same target height.
    private var productItemHeight: Int = 0

    // Suggestion list currently swapped into the search view. onBindSuggestion indexes it by item
    // position, so it must be the same list given to swapSuggestions.
    private var results: MutableList<SearchObject>? = null
    // The suggestion list a product search was started for. searchCallback compares it by identity
    // with results to drop responses that belong to an older query.
    private var productResults: MutableList<SearchObject>? = null

    // Built on the IO coroutine started in init. Until that finishes it stays null, and early
    // queries pass null to findSuggestions.
    private var searchObjectList: SearchObjectList? = null
    private var searchPhraseList: SearchPhraseList? = null

    // Query whose suggestions were last received; getStylizedPhraseBuilder highlights this text in
    // each row.
    private var newQuery: String = ""
    // One debouncer serves both the keystroke delay and the product delay, so cancelling it for a
    // new keystroke also drops a pending product request.
    private val debouncer = Debouncer()
    private val placeUtil by lazy { PlaceUtil(context) }

    var viewModel: CartViewSearchCallbackAdapterViewModel = CartViewSearchCallbackAdapterViewModel(context)

    // The phrase list loads off the main thread, and the assignments are not posted back, so
    // main-thread readers can see null until loading completes.
    init {
        CoroutineScope(Dispatchers.IO).launch {
            initialiseSearchPhraseList()
        }
    }

    private suspend fun initialiseSearchPhraseList() {
        searchPhraseList = ResponseFactory.assetsJsonToResponse(context, "search_phrases_dev_prisma.json")

        // If the asset yields a null list, this assertion throws inside the coroutine and
        // searchObjectList stays null.
        searchObjectList = convertPhraseListData(this.searchPhraseList!!)
    }

    // Keeps the full list and also sorts each entry into a per-type list by its type string.
    // Unrecognised types stay only in the full list, and a null type throws.
    private fun convertPhraseListData(searchPhraseList: SearchPhraseList): SearchObjectList {
        val searchObjectList = SearchObjectList(searchPhraseList.list.toMutableList())

        for (searchObject in searchObjectList.list) {
            when (searchObject.type!!) {
                "category" -> searchObjectList.categoryList += searchObject
                "category-phrase" -> searchObjectList.categoryPhraseList.add(searchObject)
                "store" -> searchObjectList.storeList.add(searchObject)
                "recipe" -> searchObjectList.recipeList.add(searchObject)
            }
        }

        return searchObjectList
    }

    // Fills placeholder rows in place rather than rebuilding the list, so the adapter keeps the
    // same objects and positions. The n-th "productview" in results takes the phrase and entry of
    // the n-th result when that result is a "productitem". Placeholders beyond the result count
    // stay as loaders; for example, three placeholders and two products give two product rows and
    // one loader.
    private fun updateProducts(searchResults: List<SearchObject>) {

        // With no current suggestions there is nothing to update.
        val thisResults: List<SearchObject> = this.results ?: return

        val oldPViewList = ArrayList<SearchObject>()

        // Collect previous PV's
        for (searchObject: SearchObject in thisResults) {
            if (searchObject.type == "productview") {
                oldPViewList.add(searchObject)
            }
        }

        // Change PVs
        var count = 0
        for (pv: SearchObject in oldPViewList) {
            if (count < searchResults.size) {
                if (searchResults[count].type == "productitem") {
                    pv.type = "productitem"
                    pv.phrase = searchResults[count].phrase
                    pv.entry = searchResults[count].entry
                }
            }
            count++
        }
    }

    // Renders a popular term with a search icon tinted in the selected place's main colour. It
    // requires a selected place; a null place throws here.
    private fun getPopularTermView(view: View, so: SearchObject): View {
        view.findViewById<TextView>(R.id.suggestionText).text = so.phrase

        val icon = view.findViewById<ImageView>(R.id.left_icon)
        icon.setImageResource(R.drawable.ic_search_black_24dp)

        val place: Place = placeUtil.selectedPlace!!
        val theme = placeUtil.getPlaceTheme(place)
        val colorStateList = ColorStateList.valueOf(theme.mainColor)
        ImageViewCompat.setImageTintList(icon, colorStateList)

        icon.visibility = View.VISIBLE

        return view
    }

    // Inflates a separate loader layout instead of reusing the suggestion layout. The spinner
    // shows only when the phrase is "0", and a null phrase throws.
    private fun getProductView(suggestionView: LinearLayout, so: SearchObject): View {
        val view = LayoutInflater.from(suggestionView.context).inflate(R.layout.custom_search_product_loader, null)

        if (so.phrase!!.equals("0")) {
            view.findViewById<View>(R.id.loader).visibility = View.VISIBLE
        } else {
            view.findViewById<View>(R.id.loader).visibility = View.GONE
        }
        return view
    }

    private fun getHeaderView(view: View, so: SearchObject): View {
        view.findViewById<TextView>(R.id.suggestionText).setTextColor(Color.GRAY)
        view.findViewById<TextView>(R.id.suggestionText).text = so.phrase
        return view
    }

    // Splits the phrase around the first case-insensitive match of newQuery, colouring the match
    // green and the rest black. It returns null when nothing matches, so the caller falls back to
    // plain text. For example, phrase "Milk chocolate" with query "choc" gives first 5 and last 9,
    // producing "Milk ", "choc" and "olate".
    private fun getStylizedPhraseBuilder(phraseString: String): SpannableStringBuilder? {
        val first = phraseString.toUpperCase().indexOf(newQuery.toUpperCase())
        val last = first + newQuery.toUpperCase().length

        var builder: SpannableStringBuilder? = null

        if (first > -1) {
            val before = phraseString.substring(0, first)
            val match = phraseString.substring(first, last)
            val after = phraseString.substring(last)
            builder = SpannableStringBuilder()

            var spannableString = SpannableString(before)
            val blackForegroundColorSpan = ForegroundColorSpan(Color.BLACK)
            spannableString.setSpan(blackForegroundColorSpan, 0, before.length, 0)
            builder.append(spannableString)

            spannableString = SpannableString(match)
            val colorSpan2 = ForegroundColorSpan(context.resources.getColor(R.color.prisma_green))
            spannableString.setSpan(colorSpan2, 0, match.length, 0)
            builder.append(spannableString)

            spannableString = SpannableString(after)
            val colorSpan3 = ForegroundColorSpan(Color.BLACK)
            spannableString.setSpan(colorSpan3, 0, after.length, 0)
            builder.append(spannableString)
        }
        return builder
    }

    // Appends the grey joiner (14 characters, matching the span end) and then the category name in
    // black, and shows the search icon on the row.
    private fun getStylizedCategoryPhraseBuilder(builder: SpannableStringBuilder, view: View, so: SearchObject): SpannableStringBuilder {

        var spannableString = SpannableString(" kategoriassa ")
        val colorSpan2 = ForegroundColorSpan(Color.GRAY)
        spannableString.setSpan(colorSpan2, 0, 14, 0)
        builder.append(spannableString)

        spannableString = SpannableString(so.category_name)
        val colorSpan4 = ForegroundColorSpan(Color.BLACK)
        spannableString.setSpan(colorSpan4, 0, so.category_name.length, 0)
        builder.append(spannableString)

        val icon = view.findViewById<ImageView>(R.id.left_icon)
        icon.setImageResource(R.drawable.ic_search_black_24dp)
        icon.visibility = View.VISIBLE

        return builder
    }

    // Shows the formatted price and, the first time an object is bound, grows the row from 1 pixel
    // to the cached product height. The first call's measurement sets productItemHeight.
    private fun getProductItemView(view: View, so: SearchObject): View {

        view.layoutParams = LinearLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT)
        view.measure(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT)

        val priceTV = view.findViewById<TextView>(R.id.right_text)
        priceTV.visibility = View.VISIBLE
        priceTV.text = PriceUtil.getDisplayableEntryPrice(so.entry)
        val viewHeight = view.measuredHeight

        if (productItemHeight <= 0) {
            productItemHeight = viewHeight
        }

        val height = productItemHeight

        // animatedAlready is stored on the object itself, so rebinding the same row after
        // scrolling does not replay the expansion.
        if (!so.animatedAlready) {

            val param = LinearLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, 1)

            view.layoutParams = LinearLayout.LayoutParams(param)
            view.visibility = View.VISIBLE

            val a = object : Animation() {
                override fun willChangeBounds(): Boolean {
                    return true
                }

                override fun applyTransformation(interpolatedTime: Float, t: Transformation) {
                    // On the final frame the height returns to WRAP_CONTENT, so the row can size
                    // itself normally after the animation.
                    view.layoutParams.height = if (interpolatedTime == 1f)
                        ViewGroup.LayoutParams.WRAP_CONTENT
                    else
                        (height * interpolatedTime).toInt()
                    view.requestLayout()
                }
            }

            val px2dp: Float = view.context.resources.displayMetrics.density
            // Duration is five milliseconds per density-independent pixel of height. For example,
            // 150 px at density 3.0 is 50 dp, which gives 250 ms.
            a.duration = (height / px2dp).toInt().toLong()*5
            view.startAnimation(a)

            so.animatedAlready = true

        }
        return view
    }

    // Replaces the container's children on every bind and chooses the layout by checking, in
    // order: store transition, popular term, product placeholder, header, then text rows. Each
    // earlier case returns, so it takes precedence over the later ones.
    override fun onBindSuggestion(suggestionView: View, leftIcon: ImageView, textView: TextView, item: SearchSuggestion, itemPosition: Int) {

        // Reads the row from results rather than from item, so results must still be the list that
        // was swapped in.
        val so: SearchObject = results!![itemPosition]

        val suggestionContainer = suggestionView as LinearLayout

        var view: View = LayoutInflater.from(suggestionContainer.context).inflate(R.layout.custom_search_suggestion, null)

        view.layoutParams = LinearLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT)

        var phrase: String? = so.phrase

        if (so.type == "store-transition") {
            suggestionContainer.removeAllViews()
            val transitionView = LayoutInflater.from(suggestionContainer.context).inflate(R.layout.store_transition_row_in_search_bar, null)
            suggestionContainer.addView(transitionView)

            transitionView.findViewById<View>(R.id.transitionButton)?.setOnClickListener {
                context.openGooglePlayWithSKaupatApp()
            }

            return
        }

        if (so.isPopularSearchTerm) {
            suggestionContainer.removeAllViews()
            val renderedView = getPopularTermView(view, so)
            suggestionContainer.addView(renderedView)
            return
        }

        // A row that reaches this check with a null type throws here.
        if (so.type!! == "productview") {
            suggestionContainer.removeAllViews()
            val renderedView = getProductView(suggestionContainer, so)
            suggestionContainer.addView(renderedView)
            return
        }

        if (so.type == "header") {
            suggestionContainer.removeAllViews()
            val renderedView = getHeaderView(view, so)
            suggestionContainer.addView(renderedView)
            return
        }

        if (so.type == "productitem") {
            // Product rows display the entry name instead of the phrase; a missing entry shows an
            // empty string.
            phrase = so.entry?.name ?: ""
        }

        var phraseString = phrase!!

        var stylizedPhraseBuilder: SpannableStringBuilder? = getStylizedPhraseBuilder(phraseString)

        if (stylizedPhraseBuilder != null) {
            // Build string

            if (so.type == "category-phrase" && so.category_name != null) {
                // The category suffix is added only when the phrase matched the query, because it
                // extends the highlighted builder.
                stylizedPhraseBuilder = getStylizedCategoryPhraseBuilder(stylizedPhraseBuilder, view, so)
            }

            view.findViewById<TextView>(R.id.suggestionText).setText(stylizedPhraseBuilder, TextView.BufferType.SPANNABLE)
        } else {
            view.findViewById<TextView>(R.id.suggestionText).text = phraseString
        }

        // Product styling runs after the text is set, so the measured row height includes the name
        // and price.
        if (so.type == "productitem") {
            view = getProductItemView(view, so)
        }

        suggestionContainer.removeAllViews()
        suggestionContainer.addView(view)

    }

    // Logs any non-blank phrase, then navigates by kind. Popular terms open the results screen
    // without a request code. Headers and unrecognised types only clear focus.
    override fun onSuggestionClicked(sug: SearchSuggestion) {
        val so = sug as SearchObject
        val type = so.type
        val phrase = so.phrase
        if (phrase != null && !phrase.isBlank()) {
            pushSearchEvent(phrase)
        }

        if (so.isPopularSearchTerm) {
            val intent = Intent(context, SearchResultsActivity::class.java)
            intent.putExtra("type", so.type)
            intent.putExtra("phrase", so.phrase)
            intent.putExtra("order_key", order)

            context.startActivity(intent)
            searchView.clearSearchFocus()
            return
        }

        if (type != null) {
            when (type) {
                "category" -> {
                    val intent = Intent(context, ProductListActivity::class.java)
                    intent.putExtra("category_id", "" + so.category_id)
                    intent.putExtra("entry_type", "PT,KT")
                    intent.putExtra("order_key", order)
                    // Product list, results and detail screens all start with request code 100, so
                    // the activity's result handling cannot tell them apart by code.
                    context.startActivityForResult(intent, 100)
                }
                "category-phrase" -> {
                    val intent = Intent(context, SearchResultsActivity::class.java)
                    intent.putExtra("type", so.type)
                    intent.putExtra("phrase", so.phrase)
                    intent.putExtra("order_key", order)
                    context.startActivityForResult(intent, 100)
                }
                "header" -> {
                }
                "productitem" -> {
                    val intent = Intent(context, ProductDetailActivity::class.java)
                    intent.putExtra("entry", so.entry)
                    intent.putExtra("order_key", order)
                    context.startActivityForResult(intent, 100)
                }
            }
        }
        searchView.clearSearchFocus()
    }

    // The submitted query opens the results screen directly; unlike suggestion clicks, it does not
    // clear focus.
    override fun onSearchAction(currentQuery: String) {
        pushSearchEvent(currentQuery)
        val intent = Intent(context, SearchResultsActivity::class.java)
        intent.putExtra("phrase", currentQuery)
        intent.putExtra("order_key", order)
        context.startActivityForResult(intent, 100)
    }

    // Each keystroke cancels the pending run and restarts a 200 ms wait, so only a query left
    // unchanged for 200 ms is searched.
    override fun onSearchTextChanged(oldQuery: String, newQuery: String) {
        debouncer.cancel()
        val r = Runnable {
            searchSuggestions(newQuery)
        }
        debouncer.debounce(r, 200L)
    }

    private fun searchSuggestions(newQuery: String) {

        // Queries shorter than three characters clear the list and stop the spinner without
        // searching.
        if (newQuery.length < 3) {
            searchView.clearSuggestions()
            searchView.hideProgress()
            return
        }

        searchView.showProgress()
        SearchDataHelper.findSuggestions(
                placeUtil.selectedPlace,
                emptyList(),
                emptyList(),
                this.searchObjectList, context, newQuery, 4) { list ->
            results = list
            // Stored together with results, so highlighting matches the list being shown.
            this.newQuery = newQuery
            if (list == null) {
                searchView.hideProgress()
                return@findSuggestions
            }

            searchView.swapSuggestions(list)
            // The bind callback is set again after each swap, so rows keep rendering through this
            // adapter.
            searchView.setOnBindSuggestionCallback(this)

            // A second 200 ms delay precedes the product search. productResults is set when this
            // runs, so the response can be matched to this exact list.
            debouncer.cancel()
            val r = Runnable {
                productResults = list
                viewModel.getSearchEntries(newQuery)
            }
            if (newQuery.length > 2) {
                debouncer.debounce(r, 200L)
            } else {
                searchView.hideProgress()
            }
        }
    }

    // Handles product results from the view model. After the identity check, a non-200 status only
    // stops the spinner.
    override fun searchCallback(search2Response: Search2Response) {
        // Products belong to the suggestions they were requested for; other lists are left alone.
        if (productResults !== results) {
            return
        }
        searchView.hideProgress()

        if (search2Response.status != 200) {
            return
        }

        // With no products, the loader rows and the products header are removed from results
        // itself, and the view is cleared when nothing is left. A null phrase throws in the second
        // filter.
        if (search2Response.message.products.isEmpty()) {

            val results = this.results!!

            // Filtering into a copy first avoids modifying results while iterating over it.
            for (`object` in ArrayList(results.filter { so: SearchObject ->
                so.type!! == "productview"
            })) {
                results.remove(`object`)
            }

            for (`object` in ArrayList(results.filter { so: SearchObject ->
                so.phrase!! == "TUOTTEET"
            })) {
                results.remove(`object`)
            }

            if(this.results != null ) {
                if(this.results!!.size == 0) {
                    searchView.clearSuggestions()
                }
            } else {
                searchView.clearSuggestions()
            }

            searchView.adapter.notifyDataSetChanged()
            return
        }

        val pViewList: MutableList<SearchObject> = ArrayList()
        val tuotteetHeader = SearchObject()
        tuotteetHeader.type = "header"
        tuotteetHeader.phrase = context.getString(R.string.products)

        // Each product becomes a "productitem" carrying its entry. These rows fill the existing
        // loaders by position in updateProducts.
        for (entry in search2Response.message.products) {
            val pv = SearchObject()
            pv.type = "productitem"
            pv.entry = entry
            pViewList.add(pv)
        }

        updateProducts(pViewList)

        // The list animation duration is set to zero for the in-place refresh; product rows run
        // their own expansion in getProductItemView.
        searchView.setSuggestionsAnimDuration(0)
        searchView.adapter.notifyDataSetChanged()
    }

    // Attaches this adapter to the view model on every focus, so product results reach
    // searchCallback. An existing query of three or more characters is searched again through the
    // debouncer.
    override fun onFocus() {
        viewModel.attachView(this)
        searchView.clearSuggestions()

        if (searchView.query.length > 2) {
            val query = searchView.query
            onSearchTextChanged("", query)
        } else {
            searchView.setOnBindSuggestionCallback(this)
        }
    }

    override fun onFocusCleared() {
        // Detaches from the view model and empties the list, pairing with the attach in onFocus.
        viewModel.detachView()
        searchView.clearSuggestions()
    }


}
