/*
 * A LinearLayout section with a header that expands and collapses, and a wrapping list of
 * selectable chips built from ValueCount tags. Construction inflates the layout and builds one
 * chip per distinct tag value. It wires adapter clicks to tagClicked, and toggleSelected drives
 * the same path from code. Each toggle flips the chip and updates selectedChips, which feeds the
 * summary text, and selectedAttributes, the matching ValueCount objects. It then notifies the
 * listener, and clearMenuOptions resets every chip and the summary.
 */
package foodie.views.facet

import android.app.Activity
import android.content.Context
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.lordalio.Foodie.R
import com.google.android.flexbox.FlexboxLayoutManager

import foodie.apiresponses.entry.ValueCount
import foodie.extensions.ignore
import foodie.generics.GenericAdapter
import foodie.util.PlaceUtil
import foodie.util.Util

import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers

import kotlinx.android.synthetic.main.facet_section.view.*

import net.cachapa.expandablelayout.ExpandableLayout

class FacetSection(context: Context, title: String, private var tags: List<ValueCount>) : LinearLayout(context), View.OnClickListener {

    /**
     * The cast throws if the section is built from a Context that is not an Activity.
     */
    private var activity = context as Activity
    private var title: String = title.capitalize()
    private val placeUtil by lazy { PlaceUtil(context) }
    private var facetData = HashMap<String, String>()
    private val selectedChips = mutableListOf<Chip>()
    private lateinit var chips: List<Chip>
    private lateinit var adapter: GenericAdapter<Chip>
    private var textColor = 0
    val selectedAttributes: MutableList<ValueCount> = mutableListOf()

    var facetSectionListener: FacetSectionListener? = null

    init {
        inflate()
    }

    private fun generateTagData() {
        // Duplicate values collapse into one key and the last count wins, e.g. ("a",2) then
        // ("a",5) gives "a"→"5".
        tags.forEach {
            facetData[it.value] = it.count.toString()
        }
    }

    private fun inflate() {
        LayoutInflater.from(activity).inflate(R.layout.facet_section, this, true)
        sectionTitle.text = title
        // Tag 0 marks the header button that expands or collapses the section
        buttonSection.tag = 0
        buttonSection.setOnClickListener(this)
        initTags()
        // Runs during construction, so a place must already be selected or the !! throws.
        textColor = placeUtil.getTextColor(placeUtil.selectedPlace!!)
        buttonSectionArrow.setImageDrawable(
                Util.changeDrawableColor(resources.getDrawable(R.drawable.chevron_down), textColor))
    }

    private fun initTags() {
        generateTagData()
        // Chip order follows HashMap iteration, not the order of tags.
        chips = facetData.map { (key, count) -> Chip(key, count, false) }

        adapter = object : GenericAdapter<Chip>(chips) {
            override fun getLayoutId(position: Int, obj: Chip): Int = R.layout.chip_row
            override fun getViewHolder(view: View, viewType: Int): ChipViewHolder = ChipViewHolder(view)
        }

        // The returned subscription is discarded, so clicks stay connected for the adapter's
        // lifetime.
        adapter.positionClicks.subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).subscribe {
            tagClicked(it.obj as Chip, it.position)
        }.ignore()
        tagWrapper.adapter = adapter
        tagWrapper.layoutManager = FlexboxLayoutManager(activity)
    }

    fun toggleSelected(value: String) {
        val itemIndex = chips.indexOfFirst { it.title == value }
        // Values with no matching chip are silently ignored.
        if (itemIndex < 0) { return }
        tagClicked(chips[itemIndex], itemIndex)
    }

    private fun tagClicked(chip: Chip, position: Int) {
        // The state is flipped before notifyItemChanged so the rebound row shows the new checked
        // state.
        chip.checked = !chip.checked
        adapter.notifyItemChanged(position)
        when {
            chip.checked -> {
                selectedChips.add(chip)
                updateSelectedSuggestion(chip.title, true)
            }
            else -> {
                selectedChips.remove(chip)
                updateSelectedSuggestion(chip.title, false)
            }
        }
        // The summary follows selection order, e.g. selecting "b" then "a" shows "b, a".
        val displayString = TextUtils.join(", ", selectedChips.map { it.title })
        sectionTagsSelected.setText(displayString)
    }

    private fun updateSelectedSuggestion(tagTitle: String, isAdded: Boolean) {
        // Every tag whose value is the same instance as tagTitle is added or removed, and the
        // listener fires once per match. With no match, nothing changes and no callback fires.
        Observable.fromIterable(tags).filter { it.value === tagTitle }.subscribe {
            if (isAdded) {
                selectedAttributes.add(it)
            } else {
                selectedAttributes.remove(it)
            }
            // The listener receives the live selectedAttributes list, not a copy.
            facetSectionListener?.onTagSelectionUpdated(title, selectedAttributes, isAdded)
        }
    }

    override fun onClick(v: View?) {
        val view = v ?: return
        // Only tag 0 is handled, and a view whose tag is not an Int would throw here.
        when (view.tag as Int) {
            0 -> {
                toggleExpandable(expandableLayoutSection)
                // The chevron is chosen from the state after toggling.
                val imageRes = if (!expandableLayoutSection.isExpanded) R.drawable.chevron_down else R.drawable.chevron_up
                buttonSectionArrow.setImageDrawable(
                        Util.changeDrawableColor(resources.getDrawable(imageRes), textColor))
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

    /**
     * updateSelectedSuggestion runs for every chip, even unselected ones, so the listener fires
     * with isAdded false for each match.
     */
    private fun clearTags() {
        selectedChips.clear()
        chips.forEach {
            it.checked = false
            updateSelectedSuggestion(it.title, false)
        }
        adapter.notifyDataSetChanged()
    }

    private fun clearSelectedTexts() {
        sectionTagsSelected.setText("")
        // The image is cleared only when the inflated layout provides buttonDisplayImage.
        if (buttonDisplayImage != null) {
            buttonDisplayImage.setImageResource(android.R.color.transparent)
        }
    }

    fun clearMenuOptions() {
        clearTags()
        clearSelectedTexts()
    }

    interface FacetSectionListener {
        fun onTagSelectionUpdated(section: String, selectedTags: List<ValueCount>, isAdded: Boolean)
    }
}
