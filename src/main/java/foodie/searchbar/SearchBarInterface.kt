/*
 * Sets up the main search toolbar for an activity that implements this interface. setupSearch
 * colours the toolbar and app bar from the selected place's theme, tints the cart and store icons
 * and installs the toolbar as the action bar. It then hands the FloatingSearchView wiring to
 * getSuggestionAdapter. The store bar opens the stores list and the cart area opens the cart.
 * getSuggestionAdapter can also be called on its own, and it returns the adapter it registers.
 */
package foodie.searchbar

import android.content.Intent
import android.view.View
import android.widget.ImageView
import android.widget.RelativeLayout
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.drawerlayout.widget.DrawerLayout
import barcodereader.BarcodeCaptureActivity
import com.arlib.floatingsearchview.FloatingSearchView
import com.lordalio.Foodie.R
import com.google.android.material.appbar.AppBarLayout
import foodie.cart.CartActivity
import foodie.extensions.hideKeyboard
import foodie.search.SearchCallbackAdapter
import foodie.util.ActionUtil
import foodie.util.FoodieImageUtil
import foodie.util.PlaceUtil

interface SearchBarInterface {

    fun getSuggestionAdapter(
        activity: AppCompatActivity,
        floatingSearchView: FloatingSearchView,
        drawerLayout: DrawerLayout?): SearchCallbackAdapter {

        // A single adapter serves as the query, search and focus listener, so suggestions and
        // submitted searches go through the same object.
        val searchCallbacksAdapter = SearchCallbackAdapter(activity, floatingSearchView)

        floatingSearchView.setOnQueryChangeListener(searchCallbacksAdapter)

        // only attach the drawer to the menu button when there is a drawer
        if (drawerLayout != null) {
            floatingSearchView.attachNavigationDrawerToMenuButton(drawerLayout)
        }

        floatingSearchView.setOnSearchListener(searchCallbacksAdapter)
        floatingSearchView.setSearchHint(activity.resources.getString(R.string.search_hint))
        floatingSearchView.setOnFocusChangeListener(searchCallbacksAdapter)
        floatingSearchView.setOnMenuItemClickListener { item ->
            when (item.itemId) {
                R.id.action_scanner -> {
                    // Unlike the order-editing search bar, this starts the scanner with no extras
                    // and expects no result.
                    activity.startActivity(Intent(activity, BarcodeCaptureActivity::class.java))
                }
            }
        }

        floatingSearchView.setOnHomeActionClickListener { activity.onBackPressed() }
        activity.hideKeyboard()

        if (!activity.isTaskRoot) {
            floatingSearchView.setLeftActionMode(3)
        }

        return searchCallbacksAdapter
    }

    /**
     * Opens the cart sliding in from the right while the current screen fades out.
     */
    fun openCart(activity: AppCompatActivity) {
        activity.startActivity(Intent(activity, CartActivity::class.java))
        activity.overridePendingTransition(R.anim.slide_in_right, android.R.anim.fade_out)
    }

    fun setupSearch(
        activity: AppCompatActivity,
        toolbar: Toolbar,
        floatingSearchView: FloatingSearchView,
        drawerLayout: DrawerLayout) {

      // the implementing class is expected to be the activity itself
      val placeUtil = PlaceUtil(this as AppCompatActivity)
      // Throws if no place is selected, because the theme colours are read from that place.
      val place = placeUtil.selectedPlace!!
      val theme = placeUtil.getPlaceTheme(place)

      toolbar.setBackgroundColor(theme.mainColor)

      findViewById<AppBarLayout>(R.id.appBar)
        .setBackgroundColor(theme.mainColor)

      activity.findViewById<ImageView>(R.id.cartIv).setImageDrawable(
          FoodieImageUtil.getSecondaryColorTintedImage(
          this,
          R.drawable.ic_cart))
      activity.findViewById<ImageView>(R.id.storeArrow).setImageDrawable(
          FoodieImageUtil.getSecondaryColorTintedImage(
          this,
          R.drawable.chevron_down_white))

      activity.setSupportActionBar(toolbar)

      // The returned adapter is not kept here; the listeners registered on floatingSearchView keep
      // hold of it.
      getSuggestionAdapter(activity, floatingSearchView, drawerLayout)
      activity.hideKeyboard()

      // Tapping the store bar loads the stores list through ActionUtil.
      activity.findViewById<RelativeLayout>(R.id.toolbarStorebar).setOnClickListener {
      ActionUtil(activity).loadStoresList() }

      val cartLayout = activity.findViewById<View>(R.id.toolbarCart)
      cartLayout.setOnClickListener {
          openCart(activity)
      }
  }
}
