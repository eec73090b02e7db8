/*
 * Supplies the two store tabs to a ViewPager and keeps references to the fragments it creates or
 * restores, so that refreshView delivers a new search key to both at once. The key is also stored
 * in searchTxt, so a fragment that getItem creates later starts with the latest key. A fragment
 * whose view does not exist yet only stores the key and applies it in its own onViewCreated.
 */
package foodie.stores

import android.location.Location
import android.view.ViewGroup

import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentPagerAdapter

import com.lordalio.Foodie.R

import foodie.master.AnalyticsApplication

/**
 * The two tabs of StoresListActivity: all stores and the stores with home delivery. Both start
 * with searchTxt and follow later search keys given to refreshView.
 */
class StoresTabPagerAdapter(
    fm: FragmentManager,
    private var searchTxt: String,
    private val loc: Location?
) : FragmentPagerAdapter(fm, FragmentPagerAdapter.BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT) {

    var storesTabFragment: StoresTabFragment? = null
    private var pickUpAndDeliveryStoresTabFragment: StoresTabFragment? = null

    override fun getItem(position: Int): Fragment {
        // Any position other than ALL_STORES gives the delivery tab; getCount limits positions to
        // 0 and 1.
        val fragment = if (position == ALL_STORES) StoresTabFragment(loc) else PickUpAndDeliveryStoresTabFragment(loc)
        fragment.searchKey = searchTxt
        return fragment
    }

    /**
     * Keeps the created (or restored) fragments so refreshView can reach them.
     */
    override fun instantiateItem(container: ViewGroup, position: Int): Any {
        // getItem runs only when the FragmentManager has no fragment for this position. After
        // recreation the restored fragment comes back through this method instead, so the
        // references are captured here and not in getItem.
        val fragment = super.instantiateItem(container, position) as StoresTabFragment
        if (position == ALL_STORES) storesTabFragment = fragment else pickUpAndDeliveryStoresTabFragment = fragment
        return fragment
    }

    override fun getCount(): Int = 2

    override fun getPageTitle(position: Int): CharSequence {
        val title = if (position == ALL_STORES) R.string.stores else R.string.home_delivery
        return AnalyticsApplication.context.getString(title)
    }

    fun refreshView(search: String) {
        searchTxt = search
        storesTabFragment?.refreshView(search)
        pickUpAndDeliveryStoresTabFragment?.refreshView(search)
    }

    companion object {
        private const val ALL_STORES = 0
    }
}
