/*
 * Hosts the smart-cart screen: three product-list fragments in a tabbed ViewPager, a feedback
 * link, and, when an Order arrives in the intent, a bar for modifying that order. The order is
 * handed to SmartCartViewModel, which keeps it as JSON in shared preferences. Later reads go back
 * through the view model, results from request code 100 replace the stored order, and back
 * navigation returns it to the caller under "order_key". Tab appearance is driven by three
 * parallel resource lists indexed by tab position.
 */
package foodie.smartcart

import android.app.Activity
import android.content.Intent
import android.graphics.Typeface
import android.net.Uri
import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.AppCompatButton
import androidx.viewpager.widget.ViewPager
import com.lordalio.Foodie.R
import com.google.android.material.tabs.TabLayout
import foodie.apiresponses.order.Order
import foodie.extensions.getColorCompat
import foodie.extensions.getColorFromAttr
import foodie.orderdetails.OrderEditingInterface
import foodie.smartcart.productslist.SmartCartProductsListFragment
import foodie.smartcart.productslist.SmartCartType
import foodie.theme.ThemeInterface
import foodie.util.SharedPrefsUtil

class SmartCartActivity : AppCompatActivity(), ThemeInterface, OrderEditingInterface, SmartCartInterface.View {

    companion object {
        /**
         * Opened in an external viewer by the feedback button.
         */
        private const val FEEDBACK_URL = "https://feedback.example/answer?restartApplication&brand=example&survey=YOUR_SURVEY_ID"
        /**
         * Intent extra key for the incoming Order; results use the separate key "order_key".
         */
        const val ORDER_KEY = "order"
    }

    private lateinit var viewModel: SmartCartInterface.ViewModel
    /**
     * tabIcons, selectedTabIcons and tabTitles are indexed by tab position and must stay aligned
     * with the fragment order in initPagerAndTabs.
     */
    private val tabIcons = listOf(R.drawable.ic_smart_cart_most_purchased, R.drawable.ic_smart_cart_you_may_need, R.drawable.ic_smart_cart_recommended)
    private val selectedTabIcons = listOf(R.drawable.ic_smart_cart_most_purchased_selected, R.drawable.ic_smart_cart_you_may_need_selected, R.drawable.ic_smart_cart_recommended_selected)
    private val tabTitles = listOf(R.string.smart_cart_frequently_purchased, R.string.smart_cart_you_may_need, R.string.smart_cart_recommendations)

    /**
     * Resolved on first use in setupTab, after checkTheme and onCreate have run, rather than at
     * construction.
     */
    private val color by lazy { getColorFromAttr(R.attr.smartCartIconForegroundColor) }

    @Override
    override fun onCreate(savedInstanceState: Bundle?) {
        // Runs before super.onCreate and setContentView, so a theme it sets is in place when the
        // layout is inflated.
        checkTheme()
        super.onCreate(savedInstanceState)
        setContentView(R.layout.foodie_smart_cart)

        //get the order from intent data
        val order = intent.getSerializableExtra(ORDER_KEY) as? Order
        // render the order modify dialog if the order data present, else don't render
        order?.let { renderOrderModifyDialog(it.vendorId.toString()) }

        // Constructing the view model writes the order's JSON into shared preferences, even when
        // the order is null, replacing whatever was stored before.
        viewModel = SmartCartViewModel(SharedPrefsUtil(this), order).also {
            it.attachView(this)
        }

        initPagerAndTabs(order)

        findViewById<Button>(R.id.feedbackButton).setOnClickListener {
            val viewIntent = Intent(Intent.ACTION_VIEW, Uri.parse(FEEDBACK_URL))
            startActivity(viewIntent)
        }
    }

    @Override
    override fun onDestroy() {
        super.onDestroy()
        viewModel.detachView()
    }

    @Override
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Any other request code or a cancelled result leaves the stored order unchanged; a
        // missing extra stores null.
        if (requestCode == 100 && resultCode == Activity.RESULT_OK) {
            // retrieve updated order data from intent and store it into sharedpreferences
            val order = data?.getSerializableExtra("order_key") as Order?
            viewModel.updateOrder(order)
        }
    }

    @Override
    override fun onBackPressed() {
        // Returns the order currently stored, read back from preferences, under "order_key" with
        // RESULT_OK.
        val intent = Intent()
                .putExtra("order_key", viewModel.getOrder())
        setResult(Activity.RESULT_OK, intent)
        finish()
        super.onBackPressed()
    }

    @get:Override
    override val cxt get() = this

    @Override
    override fun cancelChanges() {
        launchOrderDetailActivity(viewModel.getOrder(), false)
    }

    /**
     * Each fragment gets the same order; their position in this list fixes which tab, title and
     * icon index they use.
     */
    private fun initPagerAndTabs(order: Order?) {
        val fragments = listOf(SmartCartProductsListFragment.newInstance(SmartCartType.FREQUENTLY_PURCHASED, order),
                SmartCartProductsListFragment.newInstance(SmartCartType.YOU_MAY_NEED, order),
                SmartCartProductsListFragment.newInstance(SmartCartType.RECOMMENDATIONS, order))
        findViewById<ViewPager>(R.id.smartCartPager).adapter = SmartCartTabAdapter(supportFragmentManager, fragments)
        findViewById<TabLayout>(R.id.smartCartTabs).setupWithViewPager(findViewById<ViewPager>(R.id.smartCartPager))
        initTabs()
    }

    private fun initTabs() {
        // Tab 0 starts styled as selected to match the pager's initial page; the listener then
        // restyles tabs as the selection moves.
        initTab(0, true)
        initTab(1, false)
        initTab(2, false)

        findViewById<TabLayout>(R.id.smartCartTabs).addOnTabSelectedListener(object : TabLayout.OnTabSelectedListener {
            override fun onTabReselected(tab: TabLayout.Tab) {}

            override fun onTabUnselected(tab: TabLayout.Tab) {
                setupTab(tab.position, false)
            }

            override fun onTabSelected(tab: TabLayout.Tab) {
                setupTab(tab.position, true)
            }
        })
    }

    private fun initTab(position: Int, select: Boolean) {
        // Inflates the shared custom tab layout before setupTab fills it; setupTab does nothing
        // for a tab without a custom view.
        findViewById<TabLayout>(R.id.smartCartTabs).getTabAt(position)?.setCustomView(R.layout.foodie_smart_cart_tab_item)
        setupTab(position, select)
    }

    private fun setupTab(position: Int, select: Boolean) {
        findViewById<TabLayout>(R.id.smartCartTabs).getTabAt(position)?.customView?.let {
            it.findViewById<TextView>(R.id.tabTitle).text = getString(tabTitles[position])
            it.findViewById<TextView>(R.id.tabTitle).setTypeface(null, if (select) Typeface.BOLD else Typeface.NORMAL)
            it.findViewById<TextView>(R.id.tabTitle).setTextColor(if (select) color else this.getColorCompat(R.color.gray))
            it.findViewById<ImageView>(R.id.tabIcon).setImageResource(if (select) selectedTabIcons[position] else tabIcons[position])
        }
    }

    /**
     * Shows the modify bar and labels it with the vendorId string passed from onCreate.
     */
    private fun renderOrderModifyDialog(orderId: String) {
        findViewById<View>(R.id.orderModifyDialog).visibility = View.VISIBLE
        // Set order id
        findViewById<TextView>(R.id.orderId).text = orderId

        // Set click listeners for button and order id label
        findViewById<AppCompatButton>(R.id.cancelChanges).setOnClickListener { showEditCancelConfirmation() }
        // Applying and tapping the id row both open the order detail with the current stored
        // order; cancelling goes through showEditCancelConfirmation first.
        findViewById<AppCompatButton>(R.id.applyChanges).setOnClickListener { launchOrderDetailActivity(viewModel.getOrder(), true) }
        findViewById<LinearLayout>(R.id.orderIdLlt).setOnClickListener { launchOrderDetailActivity(viewModel.getOrder()) }
    }
}
