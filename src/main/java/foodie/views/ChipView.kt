/*
 * Selectable chip for a flexbox that shows a title, an optional count and a delete icon. Its
 * stroke and fill colours come from the selected place's text colour. updateState draws the look
 * for the current isChecked and then flips it, so each call toggles the chip. Construction calls
 * it once, so a new chip shows the unchecked look while isChecked reads true.
 */
package foodie.views

import android.app.Activity
import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import com.lordalio.Foodie.R
import com.google.android.flexbox.FlexboxLayout

import foodie.util.PlaceUtil
import foodie.util.Util

class ChipView : LinearLayout {

    var title: String
    var count: String
    var isChecked = false
    /**
     * Set from the constructor's context, which must be an Activity.
     */
    private var activity: Activity

    /**
     * These lookups are lazy because the views exist only after inflate() has run.
     */
    private val chipTitle by lazy {
        findViewById<TextView>(R.id.chip_title)
    }
    private val chipCount by lazy {
        findViewById<TextView>(R.id.chip_count)
    }
    private val deleteImage by lazy {
        findViewById<ImageView>(R.id.delete_image)
    }
    private val placeUtil by lazy {
        PlaceUtil(context)
    }

    constructor(context: Context, title: String, count: String) : super(context) {
        this.title = title.capitalize()
        this.count = count
        this.title = title
        this.count = count
        activity = context as Activity
        inflate()
    }

    fun inflate() {
        LayoutInflater.from(activity).inflate(R.layout.chip_view, this, true)
        chipTitle.text = title
        if (count == "") chipCount.visibility = View.GONE
        chipCount.text = count
        updateState()
    }

    fun updateState() {
        // Height, margins and minimum width are raw pixel values, not dp.
        val layoutparams = FlexboxLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, 130)
        layoutparams.setMargins(15, 15, 15, 15)
        minimumWidth = 100
        val chipDrawableChecked = context.resources.getDrawable(R.drawable.shape_chip_selected)
        val chipDrawableUnchecked = context.resources.getDrawable(R.drawable.shape_chip)
        var background =
                Util.changeDrawableStroke(chipDrawableUnchecked, placeUtil.getTextColor(placeUtil.selectedPlace!!))
        if (isChecked) {
            background = Util.changeDrawableSolid(chipDrawableChecked, placeUtil.getTextColor(placeUtil.selectedPlace!!))
            deleteImage.visibility = View.VISIBLE
            // INVISIBLE rather than GONE keeps the chip's width the same in both states.
            chipCount.visibility = View.INVISIBLE
            chipTitle.setTextColor(activity.resources.getColor(R.color.white))
        } else {
            deleteImage.visibility = View.INVISIBLE
            chipCount.visibility = View.VISIBLE
            chipTitle.setTextColor(activity.resources.getColor(R.color.black))
        }

        this.layoutParams = layoutparams
        this.setBackgroundDrawable(background)
        // Flipping after drawing is what makes the next call show the opposite state.
        isChecked = !isChecked
    }
}
