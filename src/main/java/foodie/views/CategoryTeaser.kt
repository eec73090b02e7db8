/*
 * Teaser for the first four top-level categories, requested once at construction and retried
 * through RetryWithDelayObservable(3, 3000). The layout is inflated only in the success callback,
 * so the view stays empty until categories arrive, and stays empty for good on a null reply or an
 * error. Each of the four tiles gets its name, a click that opens that category through the
 * navigation view model, and an image fetched separately from the category's example product. The
 * all-categories button selects the groceries menu and opens the drawer.
 */
package foodie.views

import android.content.Context
import android.view.Gravity
import android.view.LayoutInflater
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView

import androidx.appcompat.widget.AppCompatButton

import com.lordalio.Foodie.R
import com.squareup.picasso.Picasso

import foodie.apiresponses.category.Children
import foodie.navigation.NavigationInterface
import foodie.stores.PlaceDataUtil
import foodie.util.FoodieImageUtil
import foodie.util.MenuUtil
import foodie.util.RetryWithDelayObservable

import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers

class CategoryTeaser(context: Context) : RelativeLayout(context) {

    /**
     * The context must implement NavigationInterface.View, or the cast throws.
     */
    val activity = context as NavigationInterface.View

    val menuUtil by lazy { MenuUtil(context) }
    private val picasso by lazy { Picasso.with(context) }
    /**
     * Assigned only in the success callback just before inflate(), so every read below happens
     * after assignment.
     */
    private lateinit var categories: List<Children>


    init {
        activity.navigationViewModel.foodieApiUtil.getCategories(null).subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .retryWhen(RetryWithDelayObservable(3, 3000))
                .subscribe({ categoryResponse ->
                    if (categoryResponse != null) {
                        categories = categoryResponse.categoryData.children
                        inflate()
                    }
                }, { })
    }

    private fun inflate() {
        LayoutInflater.from(context).inflate(R.layout.category_teaser, this, true)

        // Requires at least four categories; a shorter list throws IndexOutOfBoundsException on
        // the main thread.
        findViewById<TextView>(R.id.cat1Title).text = categories[0].name
        findViewById<TextView>(R.id.cat2Title).text = categories[1].name
        findViewById<TextView>(R.id.cat3Title).text = categories[2].name
        findViewById<TextView>(R.id.cat4Title).text = categories[3].name

        findViewById<LinearLayout>(R.id.cat1).setOnClickListener {
            toggleCategory(categories[0].name)
        }
        findViewById<LinearLayout>(R.id.cat2).setOnClickListener {
            toggleCategory(categories[1].name)
        }
        findViewById<LinearLayout>(R.id.cat3).setOnClickListener {
            toggleCategory(categories[2].name)
        }
        findViewById<LinearLayout>(R.id.cat4).setOnClickListener {
            toggleCategory(categories[3].name)
        }

        findViewById<AppCompatButton>(R.id.catAll).setOnClickListener {
            activity.navigationViewModel.groceriesMenuItemSelected()
            activity.drawerLayout?.openDrawer(Gravity.START)
        }

        // Each image loads on its own, so a failed request leaves only that tile's image empty.
        getExampleProducts(categories[0], findViewById<ImageView>(R.id.cat1Image))
        getExampleProducts(categories[1], findViewById<ImageView>(R.id.cat2Image))
        getExampleProducts(categories[2], findViewById<ImageView>(R.id.cat3Image))
        getExampleProducts(categories[3], findViewById<ImageView>(R.id.cat4Image))
    }

    private fun toggleCategory(catName: String) {
        // The groceries menu is selected even when the drawer ends up staying closed.
        activity.navigationViewModel.groceriesMenuItemSelected()
        // Null only when getCategoryNames returns null; a name missing from that list gives -1,
        // which is still passed on.
        val index = menuUtil.getCategoryNames(false)?.indexOf(catName)
        // With duplicate names, first picks the earliest match; the drawer opens only when
        // checkForSubCategories returns true.
        if (index != null && activity.navigationViewModel.checkForSubCategories(categories.first { it.name == catName }, index)) {
            activity.drawerLayout?.openDrawer(Gravity.START)
        }
    }

    private fun getExampleProducts(cat: Children, iv: ImageView) {
        // The example EAN is sent as a string together with the selected place's uuid, which is
        // null when no place is selected.
        activity.navigationViewModel.foodieApiUtil.getEntryDetails(cat.exampleEan.toString(), false, PlaceDataUtil(context).selectedPlace?.uuid).subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .retryWhen(RetryWithDelayObservable(3, 3000))
                .subscribe({ entryResponse ->
                    if (entryResponse != null) {
                        val entry = entryResponse.message.entry
                        // Picasso loads the 320x480 image asynchronously into this tile's
                        // ImageView.
                        picasso.load(FoodieImageUtil.getImageUrl("320x480", entry.imageGuid, entry.ean)).into(iv)
                    }
                }, { })
    }
}
