/*
 * Loads the full brand list once and shows it as an alphabetical index of groups. The response
 * goes from executeServerQuery to showBrands, which groups names with generateBrandListValues and
 * turns the groups into header and child items for ExpandableListAdapter in setRecylerAdapter. A
 * failed request, or an empty or non-200 response, only writes the error text.
 */
package foodie.brands

import android.os.Bundle
import android.view.View
import android.widget.FrameLayout
import android.widget.TextView

import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.lordalio.Foodie.R

import foodie.apiresponses.brand.BrandListResponse
import foodie.master.BaseFrameActivity
import foodie.util.FoodieApiUtil

import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import io.reactivex.schedulers.Schedulers

import java.util.TreeMap

class BrandsListActivity : BaseFrameActivity() {

    lateinit var disposable: Disposable
    /**
     * Shared group key for every brand whose name starts with a digit.
     */
    val categoryZeroToNine = "0-9"

    /**
     * Inflated into the content frame on first access, which happens in onCreate through
     * showLoader.
     */
    val mainView : View by lazy { layoutInflater.inflate(R.layout.brand_list_view , findViewById<FrameLayout>(R.id.contentFrameLayout))}
    val rView: RecyclerView by lazy { initRecyclerView()}

    public override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        showLoader(true)
        executeServerQuery()
    }

    private fun initRecyclerView(): RecyclerView {
        // Searched inside mainView, so the first use also inflates the layout if that has not
        // happened yet.
        val recyclerView = mainView.findViewById<RecyclerView>(R.id.recycler_view)
        val layoutManager = LinearLayoutManager(this)
        layoutManager.orientation = RecyclerView.VERTICAL
        recyclerView.setHasFixedSize(true)
        recyclerView.setNestedScrollingEnabled(false)
        recyclerView.layoutManager = layoutManager
        return recyclerView
    }


    private fun showLoader(show: Boolean) {
        // Looks the progress view up on each call instead of keeping a reference.
        if (show) mainView.findViewById<View>(R.id.progressloader).visibility = View.VISIBLE else mainView.findViewById<View>(R.id.progressloader).visibility = View.GONE
    }

    private fun executeServerQuery() {
        disposable = FoodieApiUtil(this)
                .getBrandList()
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe( {brandListResponse ->
                    showLoader(false)
                    showBrands(brandListResponse)
                }, { throwable ->
                    throwable.printStackTrace()
                    showLoader(false)
                    showError()
                })
    }

    private fun showBrands(brandsResponse: BrandListResponse) {
        if (brandsResponse.status == 200 && !brandsResponse.message.brands.isEmpty()) {
            val expandableListHashMap: Map<String, List<String>>? = generateBrandListValues(brandsResponse)
            setRecylerAdapter(expandableListHashMap!!)

        } else {
            showError()
        }
    }


    // groups brand names by their upper-cased first letter, digits go to one shared group
    fun generateBrandListValues(brandsResponse: BrandListResponse) : TreeMap<String, List<String>> {
        // A TreeMap keeps its keys in String order, so "0-9" comes before the letters because '0'
        // sorts below 'A'.
        val brandsListHashMap = TreeMap<String, List<String>>()
        try {
            val list = brandsResponse.message.brands
            list.forEach { brand ->
                val brandName = brand.name
                var firstChar = ""
                // For example, "Apple", "7Up" and "avocado" give "0-9": [7Up] and "A": [Apple,
                // avocado], with names kept in input order within a group.
                brandName?.let {
                    if(brandName[0].isDigit()) {
                        firstChar = categoryZeroToNine
                    } else {
                        firstChar = brandName[0].toString().toUpperCase()
                    }
                }
                if(!brandsListHashMap.containsKey(firstChar)) {
                    val temp: MutableList<String> = mutableListOf(brandName)
                    brandsListHashMap.put(firstChar, temp)
                }
                else {
                    brandsListHashMap.get(firstChar)?.let {
                        // The cast holds because every value put into the map was created with
                        // mutableListOf.
                        val temp: MutableList<String>? = it as MutableList
                        temp?.add(brandName)
                    }
                }
            }
        }catch (e : Exception) {
            e.printStackTrace()
        }

        return brandsListHashMap
    }

    fun setRecylerAdapter(expandableListHashMap: Map<String, List<String>>) {
        // add top level items
        val itemsMainList = ArrayList<ExpandableListAdapter.Item>()
        // Iteration follows the sorted key order of the TreeMap passed in from showBrands, so the
        // headers appear alphabetically.
        for((k,v) in expandableListHashMap) {
            val mainItem = ExpandableListAdapter.Item(ExpandableListAdapter.HEADER, k)
            // Children go only into the header's invisibleChildren, so itemsMainList holds just
            // one header per group.
            mainItem.invisibleChildren = ArrayList<ExpandableListAdapter.Item>();
            v.forEach { subItemText ->
                mainItem.invisibleChildren.add(ExpandableListAdapter.Item(ExpandableListAdapter.CHILD,subItemText))
            }
            itemsMainList.add(mainItem)
        }

        val adapter = ExpandableListAdapter(this, itemsMainList)
        rView.adapter = adapter
    }


    fun showError() {
        // Writes the failure message into the loader's text view in the error colour.
        val errorTextView = mainView.findViewById<TextView>(R.id.loadertext)
        errorTextView.setText(resources.getText(R.string.error_perform_action))
        errorTextView.setTextColor(resources.getColor(R.color.errortext))
    }

    fun getLayoutResource(): Int {
        return R.layout.tag_text_brand_list_view
    }
}
