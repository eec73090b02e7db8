/*
 * Supplies a view pager with a single product search page. The page's fragment is built once at
 * construction and gets both the search phrase and the order in its arguments bundle. The fragment
 * and title lists are filled in the same order, so position 0 maps to the product fragment and its
 * title.
 */
package foodie.search

import android.os.Bundle
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentStatePagerAdapter
import foodie.apiresponses.order.Order

class SearchTabOrderEditingPagerAdapter(fm: FragmentManager, val phrase: String, val order: Order) : FragmentStatePagerAdapter(fm) {

    private val PAGE_COUNT: Int = 1
    private val fragments: MutableList<Fragment> = ArrayList(PAGE_COUNT)
    private val titles: MutableList<CharSequence> = ArrayList(PAGE_COUNT)

    init {
        initFragments()
    }

    private fun initFragments() {
        // Initialize the fragments to show in the viewpager
        val args = Bundle()
        args.putString("phrase", phrase)
        // putSerializable only accepts a Serializable value, so Order must implement it. The
        // fragment reads the order back under the same "order_key" string.
        args.putSerializable("order_key", order)

        val productFragment = SearchTabProductFragment()
        productFragment.arguments = args
        fragments.add(productFragment)
        titles.add("Tuotteet")
    }

    override fun getItem(position: Int): Fragment {
        return fragments[position]
    }

    override fun getCount(): Int {
        return PAGE_COUNT
    }

    override fun getPageTitle(position: Int): CharSequence? {
        return titles[position]
    }
}
