/*
 * Builds a scrollable filter panel, shown in a bottom sheet, where the user picks a recipe list
 * display mode and facet filters, and streams the combined choice to subscribers. Construction
 * loads the place theme, inflates the layout and adds one RecipeFacetSection per filter group. The
 * display radio group and the facet sections' callbacks write into the shared filterOptions map.
 * Facet changes are emitted through a ReplaySubject after a one-second timer delay. refreshData
 * swaps in new results and optionally rebuilds the sections, and show must run before the result
 * button is tapped, because that button dismisses the sheet passed to show.
 */
package foodie.views

import android.app.Activity
import android.content.Context
import android.graphics.PorterDuff
import android.view.LayoutInflater
import android.view.View
import android.widget.FrameLayout
import android.widget.RadioButton
import android.widget.RadioGroup
import android.widget.ScrollView

import com.flipboard.bottomsheet.BottomSheetLayout
import com.lordalio.Foodie.R

import foodie.apiresponses.recipe.Filter
import foodie.apiresponses.recipe.Group
import foodie.apiresponses.recipe.RecipeFiltersResponse
import foodie.apiresponses.recipe.RecipeListResponse
import foodie.apiresponses.store.PlaceTheme
import foodie.util.PlaceUtil
import foodie.util.SharedPrefsUtil

import io.reactivex.subjects.ReplaySubject

import java.util.Locale
import java.util.Timer
import java.util.TimerTask

import kotlinx.android.synthetic.main.product_filter_menu.view.*

import net.cachapa.expandablelayout.ExpandableLayout

import org.json.JSONArray
import org.json.JSONObject

class RecipeFilterMenu(context: Context, private var serverResponse: RecipeListResponse, filterResponse: RecipeFiltersResponse?) :
    ScrollView(context), View.OnClickListener, RecipeFacetSection.RecipeSectionListener {

    /**
     * Key in filterOptions holding the chosen display position as an Int.
     */
    private val displayType = "product_display_type"
    /**
     * Key in filterOptions holding the facetData map itself, so later edits to facetData show
     * through it.
     */
    private val facetKey = "facet_attribute"
    /**
     * The cast throws ClassCastException unless the view is created with an Activity context.
     */
    private var activity = context as Activity

    private var clr = 0
    private val sharedPrefsUtil: SharedPrefsUtil by lazy { SharedPrefsUtil(context) }
    private val placeUtil: PlaceUtil by lazy { PlaceUtil(context) }

    /**
     * Indexed by radio button position, from 0 to 2.
     */
    private val sortDisplayArray : List<DisplayOption> by lazy { generateSortDisplayData() }

    lateinit var placeTheme: PlaceTheme
    private var filterOptions = HashMap<String,Any>()
    /**
     * Maps each section name to a JSON object with its lowercase key and the selected filter ids.
     */
    private var facetData= HashMap<String, JSONObject>()
    private var filters: List<Group>? = filterResponse?.message?.searchFilters?.groups
    private val chipViews = ArrayList<ChipView>()
    private val facetSections = ArrayList<RecipeFacetSection>()

    private val textColor by lazy {   placeUtil.getTextColor(placeUtil.selectedPlace!!)}

    private lateinit var sheetView: BottomSheetLayout

    private var isRefresh = false

    /**
     * A ReplaySubject replays every earlier emission to late subscribers, and observer exposes
     * this same subject.
     */
    private val notifier: ReplaySubject<HashMap<String, Any>> = ReplaySubject.create()
    val observer: ReplaySubject<HashMap<String, Any>> get() = notifier

    private var filtersDisabled = false

    /**
     * inflate must run before any synthetic view access, and getTheme runs first so the theme is
     * ready when the panel is built.
     */
    init {
        getTheme()
        filtersDisabled = true
        inflate()
        layoutParams = FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT)
    }

    /**
     * The stored sheet is what the result count button dismisses.
     */
    fun show(view: BottomSheetLayout) {
        sheetView = view
        view.showWithSheetView(this)
    }

    /**
     * A null group list adds no sections.
     */
    private fun generateFacetSections() {
        filters?.let {
            it.forEach { group ->
                val section = RecipeFacetSection(activity, group.name, group.filters)
                section.facetSectionListener = this@RecipeFilterMenu
                facetSectionWrapper.addView(section)
                facetSections.add(section)
            }
       }
    }

    data class DisplayOption(val id: Int, val drawableId: Int?, val key: String, val name: String)

    /**
     * Example: display type plus two facets with selections gives filterOptions size 2 and
     * facetData size 2, so the count is 2 + 1 = 3.
     */
    private fun updateOptionCount() {
        var noOfFilters = filterOptions.size
        // all facet selections sit under a single key in filterOptions, so count each facet instead of that key
        if(facetData.size > 0) noOfFilters += facetData.size - 1
        selectedFiltersCount.text = noOfFilters.toString()
    }

    /**
     * Each call starts a new Timer and emits on its thread after 1000 ms, sending the live map, so
     * subscribers see its contents at emit time.
     */
    private fun publishChanges() {
        Timer().schedule(object : TimerTask() {
            override fun run() {
                notifier.onNext(filterOptions)
            }
        }, 1000)
    }

    /**
     * Old sections are removed before regenerating so groups are not duplicated, while the
     * selections already in facetData are kept.
     */
    fun refreshData(updatedResponse: RecipeListResponse, updatedFilters: RecipeFiltersResponse?) {
        this.serverResponse = updatedResponse
        filters = updatedFilters?.message?.searchFilters?.groups
        isRefresh = true
        activity.runOnUiThread {
            facetSections.forEach { facetSectionWrapper.removeView(it) }
            facetSections.clear()
            generateFacetSections()
        }

        initDisplayedData()
    }

    /**
     * Updates only the result count and leaves the facet sections as they are.
     */
    fun refreshData(updatedResponse: RecipeListResponse) {
        this.serverResponse = updatedResponse
        isRefresh = true
        initDisplayedData()
    }

    /**
     * Posted to the UI thread so refreshes can arrive from background threads.
     */
    private fun initDisplayedData() {
        activity.runOnUiThread {
            buttonProductCount.text = "Näytä " + serverResponse.numResults + " tulosta"
        }
    }

    /**
     * attachToRoot adds the layout under this ScrollView. The checked-change listener is set
     * before setDisplaySelected(..., true), so checking the stored button also fires
     * onCheckedChange.
     */
    private fun inflate() {
        LayoutInflater.from(activity)
            .inflate(R.layout.product_filter_menu, this, true)

        isFillViewport = true
        // The tag value 1 routes this button's clicks in onClick.
        buttonDisplay.tag = 1
        buttonDisplay.setOnClickListener(this)
        checkDisabledFilter()

        radioGroupDisplay.setOnCheckedChangeListener { group, i -> onCheckedChange(group, i) }
        buttonProductCount.setOnClickListener { sheetView.dismissSheet() }
        initDisplayedData()
        setDisplaySelected( sharedPrefsUtil.getProductListSortType(), true)
        clearBtn.setOnClickListener {  clearMenuOptions()  }

        buttonOrder.visibility = View.GONE
        buttonOrder.visibility = View.GONE

    }

    /**
     * Resets the views first and then empties the stored maps, so the count is recomputed from
     * empty data.
     */
    private fun clearMenuOptions() {
        clearTags()
        clearRadioGroups()
        clearSelectedTexts()
        clearFacetSections()

        facetData.clear()
        filterOptions.clear()
        updateProductCountSection()
        updateOptionCount()
    }

    private fun clearSelectedTexts() {
        selectedFiltersCount.text = ""
    }

    private fun clearFacetSections() {
        facetSections.forEach {
            it.clearMenuOptions()
        }
    }

    private fun clearTags() {
        chipViews.forEach {
            it.isChecked = false
            it.updateState()
        }
    }

    /**
     * Uses the checked button's index in the group rather than checkedId, because that index
     * addresses sortDisplayArray. No checked button gives -1.
     */
    private fun onCheckedChange(group: RadioGroup, checkedId: Int) {
        val selectedId = group.checkedRadioButtonId
        val selectedRadioButton = group.findViewById<RadioButton>(selectedId)
        val selectedRadioPosition = group.indexOfChild(selectedRadioButton)

        when (group.id) {
            radioGroupDisplay.id -> {
                setDisplaySelected(selectedRadioPosition, false)
            }
        }
    }

    /**
     * The tag is cast to Int, and the arrow icon reflects the state after toggling.
     */
    override fun onClick(v: View?) {
        if(v == null) return

        when (v.tag as Int) {
            1 -> {
                toggleExpandable(expandableLayoutDisplay)
                val drawableResource = if (!expandableLayoutDisplay.isExpanded) R.drawable.chevron_down else R.drawable.chevron_up
                buttonDisplayArrow!!.setImageDrawable(activity.resources.getDrawable(drawableResource))
            }
        }

    }

    /**
     * Position 1 is the grid entry in sortDisplayArray.
     */
    private fun clearRadioGroups() {
        setDisplaySelected(1, true)
    }

    private fun toggleExpandable(expandableLayout: ExpandableLayout) {
        if (expandableLayout.isExpanded) {
            expandableLayout.collapse()
        } else {
            expandableLayout.expand()
        }
    }

    /**
     * Example: section "Diet" with ids 3 and 7 stores {"key":"diet","values":["3","7"]}. An empty
     * selection removes the section instead.
     */
    override fun onTagSelectionUpdated(section: String, selectedTags: List<Filter>, isAdded: Boolean) {
        val tagList = ArrayList<String>()

        selectedTags.forEach {
            tagList.add(it.id.toString())
        }

        val data = JSONObject()
            .put("key", section.lowercase(Locale.getDefault()))
            .put("values", JSONArray(tagList))


        if (tagList.size > 0) { facetData[section] = data }
        else { facetData.remove(section) }

        filterOptions[facetKey] = facetData
        updateProductCountSection()
        updateOptionCount()
        publishChanges()
    }

    /**
     * Does nothing when getTheme found no selected place. Otherwise it tints the loader with the
     * secondary colour when useMainColorOnly is set, else the main colour.
     */
    private fun updateProductCountSection() {
        if (!::placeTheme.isInitialized) return
        clr = if (placeTheme.useMainColorOnly) placeTheme.secondaryColor else placeTheme.mainColor

        filteredItemsCountloader.indeterminateDrawable.setColorFilter(
            clr,
            PorterDuff.Mode.SRC_IN)

    }

    /**
     * Radio positions index this list, so the entry order has to follow the order of the group's
     * buttons.
     */
    private fun generateSortDisplayData(): List<DisplayOption> {
        val displayList = ArrayList<DisplayOption>()

        displayList.add(DisplayOption(R.id.radioList, R.drawable.view_list, "Lista", "Lista"))
        displayList.add(DisplayOption(R.id.radioGrid, R.drawable.view_grid_big, "Ruudukko", "Ruudukko"))
        displayList.add(DisplayOption(R.id.radioLarge, R.drawable.view_single, "Täysleveä", "Täysleveä"))

        return displayList
    }

    /**
     * Example: position 2 shows the view_single entry, saves 2 to preferences and stores 2 under
     * displayType. A negative position stores 1 instead.
     */
    private fun setDisplaySelected(position: Int, setSelected: Boolean) {
        if(position >= 0) {
            buttonDisplaySelected.text = sortDisplayArray[position].name

            val drawableId = sortDisplayArray[position].drawableId
            buttonDisplayImage.setImageDrawable(activity.resources.getDrawable(drawableId!!))
            sharedPrefsUtil.setProductListSortType(position)
            filterOptions[displayType] = position
        } else {
            filterOptions[displayType] = 1
            sharedPrefsUtil.setProductListSortType(1)
        }

        if(setSelected)
        radioGroupDisplay.check(sortDisplayArray[position].id)
    }

    /**
     * Leaves placeTheme uninitialised when no place is selected, which is why
     * updateProductCountSection checks isInitialized.
     */
    private fun getTheme() {
        placeUtil.selectedPlace?.let {
            placeTheme = placeUtil.getPlaceTheme(it)
        }
    }

    private fun checkDisabledFilter() {
        generateFacetSections()
    }



}
