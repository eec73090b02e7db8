/*
 * Builds a teaser card from a CMS mobile module by inflating a layout into itself and filling it
 * during construction. Setup loads the banner image first, then binds the texts and button, then
 * restyles the card for stack mode; all three steps read the same module and the lazily created
 * helpers. A teaser type of "teaser_stack" selects stack mode, and every other value, null
 * included, means list mode.
 */
package foodie.views

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import androidx.appcompat.widget.AppCompatButton
import androidx.core.content.ContextCompat

import com.lordalio.Foodie.R
import com.squareup.picasso.Picasso

import foodie.apiresponses.cms.MobileModule
import foodie.util.ActionUtil
import foodie.util.Util
import foodie.util.ViewUtil

class TeaserView(context: Context, module: MobileModule) : LinearLayout(context), View.OnClickListener {
    private var activity = context
    private var module = module
    private val actionUtil: ActionUtil by lazy { ActionUtil(activity) }
    private val viewUtil: ViewUtil by lazy { ViewUtil(activity) }
    private val isList: Boolean by lazy { module.teaserType != "teaser_stack" }

    init {
        inflate()
    }

    private fun inflate() {
        val inflater = LayoutInflater.from(activity)
        // Passing this with attachToRoot true adds the layout's views as children of this
        // LinearLayout, so the later findViewById calls can find them.
        inflater.inflate(R.layout.teaser_view, this, true)
        getModuleView()
    }

    override fun onClick(v: View?) {
        if (v == null) return
        when(v.tag as Int) {}
    }

    private fun getModuleView() {
        // checkList runs last, so its stack-mode styling is applied after the content has been
        // bound.
        checkBanner()
        initViews()
        checkList()
    }

    private fun checkList() {
        if (!isList) {
            findViewById<TextView>(R.id.teaserTitle).layoutParams = viewUtil.defaultRelativeLayoutParams
            findViewById<TextView>(R.id.teaserTitle).setTextColor(ContextCompat.getColor(activity, R.color.white))
            // In stack mode the title is moved 50 dp down, converted to pixels for the current
            // screen density.
            findViewById<TextView>(R.id.teaserTitle).setPadding(0, Util.convertDpToPixel(50.0f, activity).toInt(), 0, 0)
            findViewById<TextView>(R.id.teaserSummary).setTextColor(ContextCompat.getColor(activity, R.color.white))
            findViewById<TextView>(R.id.teaserDescription).setTextColor(ContextCompat.getColor(activity, R.color.white))
        }
    }

    private fun initViews() {
        // For an empty field, list mode uses GONE so the card shrinks, while stack mode uses
        // INVISIBLE so the field's space stays reserved.
        if (!module.title.isNullOrEmpty()) findViewById<TextView>(R.id.teaserTitle).text = module.title
        else findViewById<TextView>(R.id.teaserTitle).visibility = if (isList) View.GONE else View.INVISIBLE

        if (!module.summary.isNullOrEmpty()) findViewById<TextView>(R.id.teaserSummary).text = module.summary
        else findViewById<TextView>(R.id.teaserSummary).visibility = if (isList) View.GONE else View.INVISIBLE

        if (!module.description.isNullOrEmpty()) findViewById<TextView>(R.id.teaserDescription).text = module.description
        else findViewById<TextView>(R.id.teaserDescription).visibility = if (isList) View.GONE else View.INVISIBLE

        // The button is shown only when it has both a label and a target; if either is null or
        // empty it is hidden.
        if (!module.buttonText.isNullOrEmpty() && !module.buttonUrl.isNullOrEmpty()) {
            findViewById<AppCompatButton>(R.id.teaserButton).text = module.buttonText
            findViewById<AppCompatButton>(R.id.teaserButton).setOnClickListener { actionUtil.initAction(module.buttonUrl) }
        } else {
            findViewById<AppCompatButton>(R.id.teaserButton).visibility = View.GONE
        }
    }

    private fun checkBanner() {
        // Uses the first image source found, in this order: mobile banner imageUrl, mobile banner
        // file url, banner imageUrl, banner file url. If none is set, the image view keeps its
        // layout default.
        module.mobileBanner.let {
            if (it?.imageUrl != null) {
                // Each branch adds "https:" in front of the stored value before Picasso loads it.
                Picasso.with(activity).load("https:"+it.imageUrl).into(findViewById<ImageView>(R.id.teaserImage))
            } else if (it?.file?.url != null) {
                Picasso.with(activity).load("https:"+it.file.url).into(findViewById<ImageView>(R.id.teaserImage))
            } else if (module.banner?.imageUrl != null) {
                Picasso.with(activity).load("https:"+module.banner?.imageUrl).into(findViewById<ImageView>(R.id.teaserImage))
            } else if (module.banner?.file?.url != null) {
                Picasso.with(activity).load("https:"+module.banner?.file?.url).into(findViewById<ImageView>(R.id.teaserImage))
            }
        }
        // The image is made clickable whenever a link exists, even if no banner image was loaded.
        if (module.link != null) findViewById<ImageView>(R.id.teaserImage).setOnClickListener { actionUtil.initAction(module.link) }
    }
}
