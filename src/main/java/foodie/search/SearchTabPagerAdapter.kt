/*
 * Supplies a three-page search view pager with products, stores and recipes, in that order. All
 * three fragments are built once at construction from the same phrase. Titles are appended in step
 * with the fragments, so index i of both lists is the same page, and PAGE_COUNT must match the
 * number of pages added. The behavior flag passed to the superclass resumes only the page
 * currently shown.
 */
package foodie.search

import android.os.Bundle
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentStatePagerAdapter

class SearchTabPagerAdapter(fm: FragmentManager, val phrase: String) : FragmentStatePagerAdapter(fm, BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT) {

    private val PAGE_COUNT: Int = 3

    private val fragments: MutableList<Fragment> = ArrayList(PAGE_COUNT)

    private val titles: MutableList<CharSequence> = ArrayList(PAGE_COUNT)

    init {
        initFragments()
    }

    private fun initFragments() {
        // Initialize the fragments to show in the viewpager
        val args = Bundle()
        // All three fragments are handed this one Bundle instance as their arguments.
        args.putString("phrase", phrase)

        val productFragment = SearchTabProductFragment()
        productFragment.arguments = args
        fragments.add(productFragment)
        titles.add("Tuotteet")

        val storeFragment = SearchTabStoreFragment()
        storeFragment.arguments = args
        fragments.add(storeFragment)
        titles.add("Myymälät")

        val recipeFragment = SearchTabRecipeFragment()
        recipeFragment.arguments = args
        fragments.add(recipeFragment)
        titles.add("Reseptit")

    }

    /**
     * Only positions 0 to 2 exist; any other index throws from the list lookup.
     */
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
