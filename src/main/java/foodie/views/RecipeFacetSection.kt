/*
 * Builds a collapsible filter section with a title header, one chip per distinct tag name and a
 * line listing the selected names. Tapping a chip updates that line and the list of selected
 * Filter objects. It then reports the whole list, with the capitalised title, to
 * facetSectionListener. The header button expands or collapses the chip area and flips its arrow.
 * clearMenuOptions resets chips, selections and text without calling the listener.
 */
package foodie.views

import android.app.Activity
import android.content.Context
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.View
import android.widget.LinearLayout

import com.lordalio.Foodie.R

import foodie.apiresponses.recipe.Filter

import io.reactivex.Observable

import kotlinx.android.synthetic.main.recipe_facet_section.view.*

import net.cachapa.expandablelayout.ExpandableLayout

import org.json.JSONException

class RecipeFacetSection(context: Context, title:String, private var tags: List<Filter>): LinearLayout(context), View.OnClickListener {

    private var activity: Activity = context as Activity
    /**
     * The capitalised form is both shown and passed to the listener as the section name.
     */
    private var title: String = title.capitalize()
    private val selectedTagsArray: ArrayList<String> = arrayListOf()
    private val chipViews: ArrayList<ChipView> = arrayListOf()
    /**
     * Keyed by name, so tags sharing a name collapse into one chip, and HashMap order decides the
     * chip order.
     */
    private var facetData: HashMap<String, String> = hashMapOf()
    private var selectedAttributes: MutableList<Filter> = mutableListOf()
    var isChecked: Boolean = false

    /**
     * While null, selection changes are tracked but not reported.
     */
    var facetSectionListener: RecipeSectionListener? = null

    interface RecipeSectionListener {
        @Throws(JSONException::class)
        fun onTagSelectionUpdated(section: String, selectedTags: List<Filter>, isAdded: Boolean)
    }


    private fun generateTagData(){
        tags.forEach {
            facetData[it.name] = it.id.toString()
        }
    }

    private fun inflate(){

        val inflater = LayoutInflater.from(activity)
        inflater.inflate(R.layout.recipe_facet_section, this, true)
        sectionTitle.text = title
        // Tag 0 routes clicks to the expand toggle in onClick; views with any other Int tag are
        // ignored there.
        buttonSection!!.tag = 0
        buttonSection!!.setOnClickListener(this)
        initTags()
    }

    private fun initTags() {
        generateTagData()
        facetData.forEach {
            val tagName = it.key
            val tagId = it.value
            val view = ChipView(activity, tagName, "")
            view.setOnClickListener {v -> tagClicked(v) }
            chipViews.add(view)
            tagWrapper!!.addView(view)

        }
    }

    /**
     * The chip's own state flips first, then one branch keeps selectedTagsArray and
     * selectedAttributes in step before the text is rebuilt.
     */
    private fun tagClicked(v: View){
        val chipView = (v as ChipView)
        chipView.updateState()
        if(!chipView.isChecked){
            selectedTagsArray.add(chipView.title)
            updateSelectedSuggestion(chipView.title, true)
        } else {
            selectedTagsArray.remove(chipView.title)
            updateSelectedSuggestion(chipView.title, false)
        }
        // Joins in selection order, for example ["Vegan", "Quick"] gives "Vegan, Quick".
        val selectedString = TextUtils.join(", ", selectedTagsArray)
        sectionTagsSelected!!.text = selectedString

    }

    /**
     * Runs synchronously on the calling thread; each Filter with this name is added or removed and
     * triggers one callback, so no match means no callback.
     */
    private fun updateSelectedSuggestion(tagTitle: String, isAdded: Boolean) {
        Observable.fromIterable(tags)
                .filter { it.name == tagTitle }
                .subscribe { tag ->
                    if (isAdded) {
                        selectedAttributes.add(tag)
                    } else {
                        selectedAttributes.remove(tag)
                    }

                    // Passes selectedAttributes itself, so the listener sees the section's live
                    // list.
                    facetSectionListener?.onTagSelectionUpdated(title, selectedAttributes, isAdded)
                }
    }

    override fun onClick(v: View?) {
        v?.let {
            val image = R.drawable.chevron_down
            when(it.tag as Int){
                0-> {
                    toggleExpandable(expandableLayoutSection)
                    // The arrow is chosen from isExpanded read after the toggle: up when expanded,
                    // down otherwise.
                    val displayImage = if(!expandableLayoutSection!!.isExpanded) R.drawable.chevron_down else R.drawable.chevron_up
                    buttonSectionArrow!!.setImageDrawable(activity.resources.getDrawable( displayImage ))

                }
            }
        }
    }

    private fun toggleExpandable(expandableLayout: ExpandableLayout?){
        if(expandableLayout!!.isExpanded){
            expandableLayout.collapse()
        } else {
            expandableLayout.expand()
        }
    }

    /**
     * Resets chip states and both selection lists but leaves the summary text and does not notify
     * the listener.
     */
    fun clearTags(){
        chipViews.forEach {
            it.isChecked = false
            it.updateState()
            selectedTagsArray.remove(it.title)
        }
        selectedAttributes.clear()
    }

    fun clearSelectedTexts(){
        sectionTagsSelected!!.text = ""
        // Blanks the image only when the view exists in the inflated layout.
        if(buttonDisplayImage!=null) buttonDisplayImage!!.setImageResource(android.R.color.transparent)
    }

    fun clearMenuOptions(){
        clearTags()
        clearSelectedTexts()
    }

    /**
     * Placed last so the lists and maps above already exist when inflate builds the chips.
     */
    init {
        inflate()
    }

}
