/*
 * Builds one CMS block from a MobileBlock by inflating block_view into itself, showing the title
 * and action button only when their data is present, then appending one child view per module to
 * blockContent. Modules are walked in list order. Teaser modules add their view at once, while
 * collection modules first fetch their products on an IO thread and add a CollectionView on the
 * main thread when the reply arrives. A collection view can therefore land after teasers that
 * follow it in the list.
 */
package foodie.views

import android.app.Activity
import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.widget.LinearLayout

import com.lordalio.Foodie.R

import foodie.apiresponses.cms.MobileBlock
import foodie.apiresponses.cms.MobileModule
import foodie.util.ActionUtil
import foodie.util.FoodieApiUtil

import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers

import kotlinx.android.synthetic.main.block_view.view.*

class BlockView(context: Context, private val mobileBlock: MobileBlock) : LinearLayout(context), View.OnClickListener {

    // Lazy so the helper is built on first use; a plain initializer here would run before
    // activity, declared below, is assigned.
    private val foodiApiUtil: FoodieApiUtil by lazy { FoodieApiUtil(activity) }

    private val actionUtil: ActionUtil by lazy { ActionUtil(activity) }

    // The cast requires an Activity context; any other Context throws ClassCastException during
    // construction.
    private val activity = context as Activity


    // Runs after the property initializers above, so activity is already set when inflation and
    // the module views use it.
    init {
        inflate()
    }

    private fun inflate() {
        // Attaching to this LinearLayout is what lets the synthetic blockTitle, blockButton and
        // blockContent references resolve on this view.
        LayoutInflater.from(activity).inflate(R.layout.block_view, this, true)
        getBlockView()
    }

    override fun onClick(v: View?) {
        if (v == null) return
        when (v.tag as Int) {
        }
    }


    private fun getBlockView() {

        // A null or empty title uses GONE, so the title takes no space.
        if (!mobileBlock.title.isNullOrEmpty()) blockTitle.text = mobileBlock.title else blockTitle?.visibility = View.GONE

        // The button needs both text and URL; if either is null or empty it is hidden and never
        // gets a listener.
        if (mobileBlock.buttonText.isNullOrEmpty() || mobileBlock.buttonUrl.isNullOrEmpty()) {
            blockButton.visibility = View.GONE
        } else {
            blockButton.text = mobileBlock.buttonText
            blockButton.setOnClickListener {
                actionUtil.initAction(mobileBlock.buttonUrl)
            }
        }

        initSubViews()
    }

    private fun initSubViews() {
        // Types other than the three listed match no branch and add nothing.
        mobileBlock.modules.forEach { mobileModule ->
            when (mobileModule.type) {
                "collection" -> {
                    addCollectionModuleView(mobileModule)
                }
                "teaser" -> {
                    handleTeaser(mobileModule)
                }
                "nosto" -> {
                    // nosto modules are not rendered
                }
            }
        }
    }

    private fun handleTeaser(mobileModule: MobileModule) {
        // Stack and list teasers share TeaserView, which receives the module; any other teaserType
        // adds no view.
        when (mobileModule.teaserType) {
            "teaser_stack", "teaser_list" -> {
                blockContent.addView(TeaserView(activity, mobileModule))
            }
            "categories_teaser" -> {
                blockContent.addView(CategoryTeaser(activity))
            }
            "customer_service_teaser" -> {
                blockContent.addView(CustomerServiceTeaser(activity))
            }
        }
    }

    private fun addCollectionModuleView(mobileModule: MobileModule) {
        // The limit equals the list size, so every product id is joined with nothing truncated,
        // e.g. ["a","b","c"] gives "a,b,c". The reply is observed on the main thread because
        // addView must run there.
        foodiApiUtil.getEntryList(mobileModule.products.joinToString(",", "", "", mobileModule.products.size, "")).subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({ entryResponse ->
                    if (entryResponse.message.products != null) {
                        // A reply with a null product list adds nothing.
                        blockContent.addView(CollectionView(activity, mobileModule, entryResponse.message.products))
                    }
                }, {
                    // A failed request adds no collection view.
                })
    }
}
