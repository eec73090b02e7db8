/*
 * Builds a filter and sort panel for a product list, shown in a bottom sheet or in the host
 * activity's popover. Construction inflates the layout, restores the display-style and sort radio
 * selections from shared preferences, and emits a first options snapshot to a ReplaySubject.
 * refreshData rebuilds the facet sections from a search response's aggregations, re-applies the
 * brand and category selections passed in, and updates the result-count button. Each radio change
 * or facet tag change rebuilds a ProductBrowsingOptions from the current view state and emits it.
 * The clear button resets everything, emits once more and closes the panel.
 */
package foodie.views

import android.app.Activity
import android.content.Context
import android.content.res.ColorStateList
import android.os.Build
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RadioButton
import android.widget.RadioGroup
import android.widget.RelativeLayout
import android.widget.ScrollView
import android.widget.TextView

import androidx.appcompat.widget.AppCompatRadioButton
import androidx.core.content.ContextCompat

import com.flipboard.bottomsheet.BottomSheetLayout
import com.lordalio.Foodie.R

import foodie.apiresponses.entry.Aggregations
import foodie.apiresponses.entry.Brand
import foodie.apiresponses.entry.Category
import foodie.apiresponses.entry.ValueCount
import foodie.apiresponses.search.Search2Response
import foodie.master.BaseFrameActivity
import foodie.util.PlaceUtil
import foodie.util.SharedPrefsUtil
import foodie.util.Util
import foodie.views.facet.FacetSection

import io.reactivex.subjects.ReplaySubject

import kotlinx.android.synthetic.main.product_filter_menu.view.*

import net.cachapa.expandablelayout.ExpandableLayout

/**
 * Acts as the click listener for the two expandable headers and as the listener for every facet
 * section it creates.
 */
class ProductFilterMenu(context: Context) :
  ScrollView(context),
  View.OnClickListener,
  FacetSection.FacetSectionListener {

    /**
     * A ReplaySubject replays every earlier emission, so a subscriber that attaches after
     * construction still receives the initial snapshot and all later ones.
     */
    val observer: ReplaySubject<ProductBrowsingOptions>
        get() = notifier
    /**
     * The constructor's context must be an Activity; any other context makes this cast throw
     * during construction.
     */
    private val activity = context as Activity
    private val sharedPrefsUtil by lazy { SharedPrefsUtil(context) }
    private val placeUtil by lazy { PlaceUtil(context) }
    /**
     * Evaluated on first use inside inflate, so a selected place must already exist when the menu
     * is constructed or the !! throws.
     */
    private val textColor by lazy { placeUtil.getTextColor(placeUtil.selectedPlace!!) }
    private lateinit var sheetView: BottomSheetLayout
    private var isRefresh: Boolean = false

    private val facetSections: ArrayList<FacetSection> = ArrayList()
    /**
     * Only this section and categoriesView are read by createProductBrowsingOptions; both stay
     * null until a response supplies brands or categories.
     */
    private var brandsView: FacetSection? = null
    private var categoriesView: FacetSection? = null
    private var aggregations: Aggregations? = null
    private var totalNumberOfProducts: Int? = null

    /**
     * The order of this list must match the order of the radio buttons in radioGroupDisplay,
     * because onCheckedChange maps the checked button's child index straight into it.
     */
    private val sortDisplayArray by lazy { generateSortDisplayData() }
    private val sortOptionsArray by lazy { generateSortOptionData() }

    /**
     * Declared above init on purpose: property initializers and init run in textual order, so if
     * these sat below init, their defaults would overwrite the values that inflate restores from
     * preferences. Index 1 is the grid entry.
     */
    private var selectedDisplayStyleIndex: Int = 1
    private var selectedSortingIndex: Int = 0

    /**
     * Must also be initialized before init, because init calls publishChanges and onNext would
     * otherwise run on a null subject.
     */
    private val notifier: ReplaySubject<ProductBrowsingOptions> =
      ReplaySubject.create()

    /**
     * The layout is inflated first so the synthetic view references are available to everything
     * that follows.
     */
    init {
        this.inflate()
        layoutParams = FrameLayout.LayoutParams(
          FrameLayout.LayoutParams.MATCH_PARENT,
          FrameLayout.LayoutParams.MATCH_PARENT
        )

        // Publishes the restored display and sort indices, with no facet selections, since no
        // response has arrived yet.
        publishChanges()
    }

    /**
     * Without a sheet given here, the clear and count buttons close the host's popover instead.
     */
    fun show(view: BottomSheetLayout) {
        // Keeping the sheet lets dismiss close it instead of the popover.
        this.sheetView = view
        this.sheetView.showWithSheetView(this)
    }

    private fun dismiss() {
        // If no sheet was given and the activity is not a BaseFrameActivity, the safe cast yields
        // null and nothing closes.
        if (::sheetView.isInitialized) sheetView.dismissSheet() else (activity as? BaseFrameActivity)?.closePopOver()
    }

    /**
     * Replaces the stored aggregations and total, then rebuilds the sections, so selections that
     * exist only in the old sections are lost unless they are passed in again.
     */
    fun refreshData(
      response: Search2Response,
      selectedBrands: List<Brand>?,
      selectedCategories: List<Category>?
    ) {
        isRefresh = true
        aggregations = response.message.aggregations
        totalNumberOfProducts = response.message.numTotal

        updateFacetSections(selectedBrands, selectedCategories)
        updateResultCountText()
    }

    private fun updateFacetSections(
      selectedBrands: List<Brand>?,
      selectedCategories: List<Category>?
    ) {
        // Clearing the wrapper and nulling both references means a response without brands or
        // categories publishes null for them rather than stale selections.
        facetSectionWrapper.removeAllViews()
        brandsView = null
        categoriesView = null

        if (aggregations != null) {
            if (aggregations!!.attributeSuggestions != null) {
                // Attribute-suggestion sections report changes through the listener but are not
                // stored in brandsView or categoriesView, so their selections never reach the
                // published options.
                for (attribute in aggregations!!.attributeSuggestions!!) {
                    val section = FacetSection(
                      activity,
                      attribute.key,
                      attribute.values
                    )

                    section.facetSectionListener = this
                    facetSectionWrapper.addView(section)
                    facetSections.add(section)
                }
            }
            if (aggregations!!.categories != null) {
                val section = FacetSection(activity, "Kategoria", aggregations!!.categories!!)
                section.facetSectionListener = this
                facetSections.add(section)
                facetSectionWrapper.addView(section)
                // The section is new, so earlier category choices are restored by their value
                // here.
                if (selectedCategories != null) {
                    for (cat in selectedCategories) {
                        section.toggleSelected(cat.value)
                    }
                }
                categoriesView = section
            }
            if (aggregations!!.brands != null) {
                val section = FacetSection(activity, "Tuotemerkki", aggregations!!.brands!!)
                section.facetSectionListener = this
                facetSectionWrapper.addView(section)
                facetSections.add(section)

                // The same restoration as for categories, using each brand's value.
                if (selectedBrands != null) {
                    for (brand in selectedBrands) {
                        section.toggleSelected(brand.value)
                    }
                }

                brandsView = section
            }
        }
    }

    private fun inflate() {
        // With attachToRoot set to true, the inflated layout becomes this ScrollView's child;
        // fill-viewport lets a short panel stretch to the visible height.
        LayoutInflater.from(activity).inflate(R.layout.product_filter_menu, this, true)
        isFillViewport = true

        // Tags tell the headers apart in onClick: 0 = order, 1 = display
        buttonOrder.tag = 0
        buttonOrder.setOnClickListener(this)
        buttonDisplay.tag = 1
        buttonDisplay.setOnClickListener(this)

        // At construction aggregations is still null, so this only empties the wrapper and nulls
        // the section references.
        updateFacetSections(null, null)

        buttonProductCount.setBackgroundColor(textColor)
        buttonProductCount.setOnClickListener { dismiss() }
        val circle = Util.changeDrawableColor(
          ContextCompat.getDrawable(context, R.drawable.circle_textview), textColor
        )
        selectedFiltersCount.background = circle
        buttonOrderArrow.setImageDrawable(
          Util.changeDrawableColor(
            ContextCompat.getDrawable(
              context,
              R.drawable.chevron_down
            ), textColor
          )
        )
        buttonDisplayArrow.setImageDrawable(
          Util.changeDrawableColor(
            ContextCompat.getDrawable(
              context,
              R.drawable.chevron_down
            ), textColor
          )
        )

        this.initRadioButtons()
        this.initClearButton()
        updateResultCountText()
        // The preference named productListSortType holds the display-style index, and
        // productListOrderType holds the sort index.
        setDisplaySelected(sharedPrefsUtil.productListSortType, true)
        setOrderSelected(sharedPrefsUtil.productListOrderType, true)

        // The listeners are attached only after the restore calls above, so checking the restored
        // buttons neither re-enters onCheckedChange nor publishes extra snapshots.
        radioGroupDisplay.setOnCheckedChangeListener { group, _ -> onCheckedChange(group) }
        radioGroupOrder.setOnCheckedChangeListener { group, _ -> onCheckedChange(group) }
    }

    private fun initRadioButtons() {
        // A ColorStateList uses the first matching state, so checked buttons get the place's text
        // color and all others get faded gray.
        val states = arrayOf(
          intArrayOf(android.R.attr.state_checked),
          intArrayOf(-android.R.attr.state_checked)
        )

        val colors = intArrayOf(
          textColor,
          ContextCompat.getColor(context, R.color.faded_gray)
        )

        val buttonColorStateList = ColorStateList(states, colors)

        for (option in sortDisplayArray) {
            val button = findViewById<AppCompatRadioButton>(option.id)
            // Display buttons tint their compound drawable and sort buttons tint their radio
            // circle; below API 23 both keep their default look.
            if (Build.VERSION.SDK_INT >= 23) {
                button.compoundDrawableTintList = buttonColorStateList
            }
        }
        for (option in sortOptionsArray) {
            val button = findViewById<AppCompatRadioButton>(option.id)
            if (Build.VERSION.SDK_INT >= 23) {
                button.buttonTintList = buttonColorStateList
            }
        }
    }

    private fun initClearButton() {
        val icon = Util.changeDrawableColor(
          ContextCompat.getDrawable(context, R.drawable.ic_close), textColor
        )
        clearBtn.setOnClickListener { clearMenuOptionsAndDismiss() }
        clearBtn.setTextColor(textColor)
        clearBtn.setCompoundDrawablesWithIntrinsicBounds(
          null,
          null,
          icon,
          null
        )
    }

    private fun updateResultCountText() {
        // runOnUiThread runs at once on the main thread and posts otherwise, so refreshData may be
        // called from a background thread; a missing total shows as "0 tulosta".
        activity.runOnUiThread {
            buttonProductCount.text = "${totalNumberOfProducts
                ?: 0} tulosta"
        }
    }

    private fun onCheckedChange(group: RadioGroup) {
        // When no button is checked, the id is -1, no view is found, and indexOfChild(null)
        // returns -1, which takes the reset branches below. Every child counts toward the index,
        // so non-radio children in a group would shift it.
        val selectedId = group.checkedRadioButtonId
        val radioButton = group.findViewById<RadioButton>(selectedId)
        val idx = group.indexOfChild(radioButton)

        if (group.id == radioGroupDisplay.id) {
            setDisplaySelected(idx, false)
        } else if (group.id == radioGroupOrder.id) {
            setOrderSelected(idx, false)
            // The filter count is refreshed only after a sort change, not after a display change.
            updateOptionCount()
        }

        publishChanges()
    }

    private fun setOrderSelected(idx: Int, setSelected: Boolean) {
        // With no checked button the label is blanked and the stored sort falls back to 0, the
        // relevance entry. Index 3, for example, shows the cheapest label and stores 3.
        if (idx < 0) {
            buttonOrderSelected.text = ""
            sharedPrefsUtil.productListOrderType = 0
            selectedSortingIndex = 0
        } else {
            buttonOrderSelected.text = sortOptionsArray[idx].name

            sharedPrefsUtil.productListOrderType = idx
            selectedSortingIndex = idx
        }

        if (setSelected) {
            radioGroupOrder.check(sortOptionsArray[idx].id)
        }
    }

    private fun setDisplaySelected(idx: Int, setSelected: Boolean) {
        // A missing selection falls back to index 1 (grid) but keeps the previous label and image.
        if (idx < 0) {
            sharedPrefsUtil.productListSortType = 1
            selectedDisplayStyleIndex = 1
        } else {
            buttonDisplaySelected.text = sortDisplayArray[idx].name
            val imageId = sortDisplayArray[idx].drawableId
            // Only display entries carry a drawable; sort entries have null, so this method must
            // only index sortDisplayArray.
            buttonDisplayImage.setImageDrawable(ContextCompat.getDrawable(context, imageId!!))

            sharedPrefsUtil.productListSortType = idx
            selectedDisplayStyleIndex = idx
        }

        if (setSelected) {
            radioGroupDisplay.check(sortDisplayArray[idx].id)
        }
    }

    override fun onClick(v: View?) {
        if (v == null) {
            return
        }
        // Only the two header buttons are registered with this listener; their tags are 0 for
        // order and 1 for display.
        when (v.tag as Int) {
            0 -> {
                toggleExpandable(expandableLayoutOrder)
                // The chevron points up when the section is expanded after the toggle and down
                // when it is collapsed.
                val drawable = if (!expandableLayoutOrder.isExpanded) {
                    R.drawable.chevron_down
                } else {
                    R.drawable.chevron_up
                }
                buttonOrderArrow.setImageDrawable(
                  Util.changeDrawableColor(
                    ContextCompat.getDrawable(context, drawable), textColor
                  )
                )
            }

            1 -> {
                toggleExpandable(expandableLayoutDisplay)
                val drawable = if (!expandableLayoutDisplay.isExpanded) {
                    R.drawable.chevron_down
                } else {
                    R.drawable.chevron_up
                }
                buttonDisplayArrow.setImageDrawable(
                  Util.changeDrawableColor(
                    ContextCompat.getDrawable(context, drawable), textColor
                  )
                )
            }
        }
    }

    private fun toggleExpandable(expandableLayout: ExpandableLayout) {
        if (expandableLayout.isExpanded) {
            expandableLayout.collapse()
        } else {
            expandableLayout.expand()
        }
    }

    private fun updateOptionCount() {
        if (selectedFiltersCount != null) {
            var numberOfOptions = 0
            val options = createProductBrowsingOptions()
            val aggr = options.aggregations

            // The snapshot never carries attribute suggestions, so the count is selected brands
            // plus selected categories: for example, two brands and one category give "3".
            aggr.attributeSuggestions?.let { numberOfOptions += it.size }
            aggr.brands?.let { numberOfOptions += it.size }
            aggr.categories?.let { numberOfOptions += it.size }

            selectedFiltersCount.text = numberOfOptions.toString()
        }
    }

    private fun publishChanges() {
        val options = createProductBrowsingOptions()
        notifier.onNext(options)
    }

    private fun createProductBrowsingOptions(): ProductBrowsingOptions {
        // Each selected attribute is cast to the section's type, so the sections must hold
        // Category and Brand items or these maps throw.
        val categories: List<Category>? =
          categoriesView?.selectedAttributes?.map { it as Category }
        val brands: List<Brand>? =
          brandsView?.selectedAttributes?.map { it as Brand }
        val aggregations = Aggregations(null, brands, categories)

        return ProductBrowsingOptions(
          aggregations,
          selectedDisplayStyleIndex,
          selectedSortingIndex
        )
    }

    private fun clearRadioGroups() {
        // Resets to the same defaults the fields start with: sort 0 (relevance) and display 1
        // (grid).
        setOrderSelected(0, true)
        setDisplaySelected(1, true)
    }

    private fun clearSelectedTexts() {
        selectedFiltersCount.text = ""
    }

    /**
     * Checking the reset radio buttons already fires onCheckedChange and publishes. The final
     * publish runs after the facet sections are cleared, so it carries empty facet selections. The
     * menu is closed last.
     */
    private fun clearMenuOptionsAndDismiss() {
        clearRadioGroups()
        clearSelectedTexts()
        clearFacetSections()
        // Recomputed after the sections are cleared, so the empty text set just before is replaced
        // by the new count.
        updateOptionCount()
        publishChanges()
        dismiss()
    }

    private fun clearFacetSections() {
        for (view in facetSections) {
            view.clearMenuOptions()
        }
    }

    /**
     * Entry indices 0, 1 and 2 are list, grid and full-width; getSpanCount treats index 1 as the
     * two-column layout.
     */
    private fun generateSortDisplayData(): MutableList<DisplayOption> {
        val list: MutableList<DisplayOption> = mutableListOf()

        list.add(
          DisplayOption(
            R.id.radioList,
            R.drawable.view_list,
            "Lista",
            context.getString(R.string.facet_view_list)
          )
        )
        list.add(
          DisplayOption(
            R.id.radioGrid,
            R.drawable.view_grid_big,
            "Ruudukko",
            context.getString(R.string.facet_view_grid)
          )
        )
        list.add(
          DisplayOption(
            R.id.radioLarge,
            R.drawable.view_single,
            "Täysleveä",
            context.getString(R.string.facet_view_large)
          )
        )

        return list
    }

    /**
     * The position in this list is both the persisted sort preference and the sorting value
     * emitted in ProductBrowsingOptions.
     */
    private fun generateSortOptionData(): MutableList<DisplayOption> {
        val list: MutableList<DisplayOption> = mutableListOf()

        list.add(
          DisplayOption(
            R.id.radioNatural,
            null,
            "natural",
            context.getString(R.string.sort_relevancy)
          )
        )
        list.add(
          DisplayOption(
            R.id.radioA,
            null,
            "asc",
            context.getString(R.string.sort_alpha_asc)
          )
        )
        list.add(
          DisplayOption(
            R.id.radioZ,
            null,
            "desc",
            context.getString(R.string.sort_alpha_desc)
          )
        )
        list.add(
          DisplayOption(
            R.id.radioCheap,
            null,
            "cheap",
            context.getString(R.string.sort_cheapest)
          )
        )
        list.add(
          DisplayOption(
            R.id.radioExpensive,
            null,
            "expensive",
            context.getString(R.string.sort_expensive)
          )
        )

        return list
    }

    /**
     * The arguments do not shape the result: the published snapshot is read back from brandsView
     * and categoriesView, which already reflect the change.
     */
    override fun onTagSelectionUpdated(
      section: String,
      selectedTags: List<ValueCount>,
      isAdded: Boolean
    ) {
        val tags: MutableList<Any> = mutableListOf()

        for (tag in selectedTags) {
            tags.add(tag.value)
        }

        updateOptionCount()
        publishChanges()
    }

    /**
     * An immutable snapshot with value equality, so subscribers can compare consecutive emissions.
     */
    data class ProductBrowsingOptions(
      val aggregations: Aggregations,
      val displayStyle: Int,
      val sorting: Int
    )

    /**
     * id is the radio button's view id, drawableId is the header icon (null for sort entries), and
     * name is the header label.
     */
    data class DisplayOption(
      val id: Int,
      val drawableId: Int?,
      val key: String,
      val name: String
    )

    companion object {

        /**
         * Reads the preference directly, so it works without a menu instance: grid (index 1) gives
         * two columns; list, full-width or any other value gives one.
         */
        fun getSpanCount(context: Context): Int {
            val sharedPrefsUtil = SharedPrefsUtil(context)
            return if (sharedPrefsUtil.productListSortType == 1) 2 else
                1
        }
    }
}
