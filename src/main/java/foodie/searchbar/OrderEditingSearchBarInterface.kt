/*
 * Wires a FloatingSearchView for editing an existing order. One CartViewSearchCallbackAdapter,
 * built for the selected place and this order, receives query, search and focus events. The
 * scanner menu item opens the barcode screen carrying the order.
 */
package foodie.searchbar

import android.content.Intent
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.drawerlayout.widget.DrawerLayout
import barcodereader.BarcodeCaptureActivity
import com.arlib.floatingsearchview.FloatingSearchView
import com.lordalio.Foodie.R
import foodie.apiresponses.order.Order
import foodie.extensions.hideKeyboard
import foodie.search.CartViewSearchCallbackAdapter
import foodie.util.PlaceUtil

interface OrderEditingSearchBarInterface {

  fun setupOrderEditingSearch(
    activity: AppCompatActivity,
    toolbar: Toolbar,
    floatingSearchView: FloatingSearchView,
    drawerLayout: DrawerLayout?,
    order: Order
  ) {

    // The !! throws if no place is selected, so callers must make sure one has been chosen first.
    val selectedPlace = PlaceUtil(activity).selectedPlace!!
    val searchCallbacksAdapter =
      CartViewSearchCallbackAdapter(activity, floatingSearchView, selectedPlace.uuid, order)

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
          val intent = Intent(activity, BarcodeCaptureActivity::class.java)
          // The order travels under "order_key", and request code 100 brings the scan result back
          // to this activity's onActivityResult.
          intent.putExtra("order_key", order)
          activity.startActivityForResult(intent, 100)
        }
      }
    }

    floatingSearchView.setOnHomeActionClickListener { activity.onBackPressed() }
    activity.hideKeyboard()

    // The left action mode changes only when the activity sits above another activity in its task.
    if (!activity.isTaskRoot) {
      floatingSearchView.setLeftActionMode(3)
    }
  }
}
