/*
 * Shows one product's details. It starts from an Entry or an ean passed in the launching intent,
 * asks EntryDetailsInterface.ViewModel for full details, favourites and variants, and redraws
 * every section when the view model answers through onDetailsReady, which leads to refreshView.
 * refreshView sets the five hideSection flags to true, lets each show method clear its flag when
 * it finds data, and only then calls hideEmptySections, so that order of calls must be kept. When
 * an Order arrives under "order_key", the quantity buttons edit that order's entries in memory
 * instead of the cart, and onBackPressed returns the edited order as the activity result. Section
 * headers carry Int tags that onClick maps to expandable layouts, and languageTrigger uses the
 * languageSwitchTriggered flag to choose between default and "_se" string resources.
 */
package foodie.productdetails

import android.app.Activity
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.os.Build
import android.os.Bundle
import android.text.Html
import android.view.LayoutInflater
import android.view.View
import android.widget.Button
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.ScrollView
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.widget.AppCompatButton
import androidx.core.app.ActivityOptionsCompat
import androidx.core.content.ContextCompat
import androidx.core.view.ViewCompat
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager.widget.ViewPager

import com.lordalio.Foodie.R
import com.google.android.material.snackbar.Snackbar
import com.google.gson.Gson
import com.squareup.picasso.Callback
import com.squareup.picasso.Picasso

import foodie.InternalConfig
import foodie.activityInterfaces.NetworkMonitorInterface
import foodie.apiresponses.cart.ShoppingItem
import foodie.apiresponses.entry.AlternativesResponse
import foodie.apiresponses.entry.Entry
import foodie.apiresponses.entry.EntryNutrient
import foodie.apiresponses.entry.EntryVitamins
import foodie.apiresponses.entry.ProductType
import foodie.apiresponses.entry.Variants
import foodie.apiresponses.entry.WarningImage
import foodie.apiresponses.order.Order
import foodie.cart.CartUtil
import foodie.extensions.toViewVisibility
import foodie.master.MainBaseActivity
import foodie.orderdetails.OrderEditingInterface
import foodie.productdetails.attributes.ProductAttributesAdapter
import foodie.productdetails.labels.EntryLabelsAdapter
import foodie.productdetails.productrecommendation.ProductRecommendationView
import foodie.productdetails.reciperecommendation.RecipeRecommendationView
import foodie.productdetails.variants.VariantsView
import foodie.util.AutoScrollUtil
import foodie.util.EntryUtil
import foodie.util.PriceUtil
import foodie.util.RxBus
import foodie.util.StringUtil

import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

import net.cachapa.expandablelayout.ExpandableLayout

import org.json.JSONObject

import java.math.BigDecimal
import java.util.Collections
import java.util.Locale

/**
 * This activity is the view for the view model and also the click listener for every section
 * header; the tag set on a header decides which section onClick toggles.
 */
class ProductDetailActivity : MainBaseActivity() , View.OnClickListener,
    EntryDetailsInterface.View, NetworkMonitorInterface, OrderEditingInterface, ProductDetailFireBaseInterface {

    /**
     * These two fields are held for NetworkMonitorInterface. onStop passes broadcastReceiver to
     * unregisterReceiver, which pairs with the initNetworkMonitor call in onStart.
     */
    override var broadcastReceiver: BroadcastReceiver? = null
    override var connectionSnackbar: Snackbar? = null
    /**
     * The Context that the interface code asks for is this activity itself.
     */
    override val cxt: Context
        get() = this
    /**
     * The view model is created and attached in onCreate, attached again in each onResume, and
     * detached in onDestroy.
     */
    private lateinit var viewModel: EntryDetailsInterface.ViewModel
    /**
     * A non-null order switches the screen to order-editing mode. In that mode the quantity
     * buttons change order.entries, the alternatives, recommendations and recipes sections are
     * hidden, bottom padding is added, and onBackPressed hands the object back.
     */
    private var order : Order? = null
    /**
     * When only "ean" is passed, the value comes from that extra. When an Entry is passed, it
     * stays empty until onCreate copies entry.ean into it. Every fetchEntryDetails call uses this
     * value.
     */
    var ean = ""
    /**
     * The entry is lateinit. It is set from the "entry" extra or by refreshView, so code that can
     * run before either of those happens checks ::entry.isInitialized first.
     */
    lateinit var entry: Entry
    /**
     * This is the cart amount as text, read with StringUtil.parseStringToDouble. It starts at "0",
     * which keeps the deduct button disabled until CartUtil.resolveAmount supplies a real value.
     */
    internal var amountInCart = "0"
    private val entryUtil: EntryUtil = EntryUtil()
    /**
     * When false, default strings are used and langFi is highlighted. When true, languageTrigger
     * prefers "_se" resources and langSe is highlighted. Only onLanguageSwitchTriggered flips it.
     */
    private var languageSwitchTriggered: Boolean = false
    /**
     * Each flag is set back to true at the start of every refreshView. The matching show method
     * sets it to false when it finds content, and hideEmptySections then reads all five.
     */
    private var hideSectionProperties = true
    private var hideSectionManufacturers = true
    private var hideSectionWarnings = true
    private var hideSectionNutrients = true
    private var hideSectionRecommendations = true
    /**
     * The view is kept so that onStart can call refreshList on it. It is replaced each time
     * showRecommendationsContent runs.
     */
    private var productRecommendationView: ProductRecommendationView? = null
    /**
     * The layouts are looked up on first use, which happens in resetState after setContentView, so
     * the ids resolve. They are listed in the same order as the onClick tags 0 to 11.
     */
    private val expandables: List<ExpandableLayout> by lazy {
        listOf(
            findViewById<ExpandableLayout>(R.id.expandableLayoutFeatures),
            findViewById<ExpandableLayout>(R.id.expandableLayoutManufacturerInfo),
            findViewById<ExpandableLayout>(R.id.expandableLayoutWarnings),
            findViewById<ExpandableLayout>(R.id.expandableLayoutPropertiesInfo),
            findViewById<ExpandableLayout>(R.id.expandableLayoutNutrientContent),
            findViewById<ExpandableLayout>(R.id.expandableLayoutAlternativesContent),
            findViewById<ExpandableLayout>(R.id.expandableLayoutPostageInfo),
            findViewById<ExpandableLayout>(R.id.expandableLayoutReviewsContent),
            findViewById<ExpandableLayout>(R.id.expandableLayoutSupportContent),
            findViewById<ExpandableLayout>(R.id.expandableLayoutRecommendationsContent),
            findViewById<ExpandableLayout>(R.id.expandableLayoutRecipesContent),
            findViewById<ExpandableLayout>(R.id.expandableLayoutEnergyInfo)
        )
    }

    /**
     * This method reads entry, which refreshView sets before it calls fetchVariants.
     */
    override fun onVariantsReady(variants: Variants) {
        // A VariantsView is added only when there are colour variants. Any earlier one is removed
        // from detailsViewContainer first, so at most one is shown.
        val container = findViewById<LinearLayout>(R.id.detailsViewContainer)
        (0 until container.childCount).map { container.getChildAt(it) }
            .filterIsInstance<VariantsView>().forEach { container.removeView(it) }
        // The removal above runs even when nothing new is added here, so a product with no colour
        // variants is left with no VariantsView.
        variants.message.topProduct?.colorVariants?.takeIf { it.isNotEmpty() }?.let {
            VariantsView(this, variants, entry)
                .let { container.addView(it) }
        }
    }

    override fun setLoading(isLoading: Boolean) {
        if (isLoading) {
            findViewById<View>(R.id.progressLoader).visibility = View.VISIBLE
        } else {
            findViewById<View>(R.id.progressLoader).visibility = View.GONE
        }
    }

    /**
     * Favourites can arrive before entry is set when the launch carried only an ean. The icon is
     * then drawn later, when refreshView calls setupLikeIcon.
     */
    override fun onFavouritesReady(favourites: List<Entry>) {
        favouriteProducts = favourites
        if (::entry.isInitialized) {
            setupLikeIcon(entry)
        }
    }

    /**
     * The flag argument is not used. The redraw depends only on the entry that was delivered.
     */
    override fun onDetailsReady(entry: Entry, languageSwitchTriggered: Boolean) {
        recreate(entry, languageSwitchTriggered)
    }

    /**
     * The click handler passes the flag's current value. The fetch asks for its negation, which is
     * the state the flag is about to take: false leads to a fetch with true, and the flag then
     * becomes true. The colours set here still read the old flag, and refreshView sets them again
     * from the flipped flag once the new details arrive.
     */
    override fun onLanguageSwitchTriggered(triggered: Boolean) {
        setupLanguageSwitchColors()
        viewModel.fetchEntryDetails(this, ean, !triggered)
        languageSwitchTriggered = !languageSwitchTriggered
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        checkTheme()
        super.onCreate(savedInstanceState)
        setContentView(R.layout.product_detail_layout)
        // getSerializableExtra gives null when "order_key" is absent, which leaves the screen in
        // normal cart mode.
        order = intent.getSerializableExtra("order_key") as Order?
        showOrderModifyDialog(order != null)
        // The view model is attached before any request, so its callbacks can reach this view.
        viewModel = EntryDetailsViewModel()
        viewModel.attachView(this)
        // This must run before the ean check below, because it decides whether entry or ean is
        // set.
        getEntryDataFromIntentExtras()
        viewModel.getFavouriteEntries(this)

        // An empty ean means an Entry was passed, so the header and image are drawn from it right
        // away while the full details load. If the intent has neither extra, or has an empty
        // "ean", reading entry here throws UninitializedPropertyAccessException.
        if (ean == "") {
            ean = entry.ean
            startupImageTransition()
            setupInitialExistingFields(entry)
            setupLanguageSwitch()
        }
        // The first fetch always uses the default language, which matches the flag's initial value
        // of false.
        viewModel.fetchEntryDetails(this, ean, false)

        if (order != null) {
            applyBottomViewPadding()
        }
        // The item view event is pushed only for launches that carry an Entry. With an ean-only
        // launch, entry is still unset at this point.
        if (::entry.isInitialized) {
            pushItemViewEvent(entry)
        }
    }

    /**
     * Bottom padding is added only in order-editing mode, where orderModifyDialog is visible. The
     * padding on the other three sides is set to zero.
     */
    private fun applyBottomViewPadding() {
        val paddingBottom = resources.getDimensionPixelOffset(R.dimen.order_details_edit_view_padding)
        findViewById<LinearLayout>(R.id.productDetailMainLlt).setPadding(0,0,0,paddingBottom)
    }

    /**
     * The "entry" extra takes priority over "ean", so only one of the two fields is filled here. A
     * value under "entry" that is not an Entry makes the cast throw.
     */
    private fun getEntryDataFromIntentExtras() {
        if(intent.hasExtra("entry")){
            entry = intent.extras?.getSerializable("entry") as Entry
        } else {
            ean = intent.extras?.getString("ean") ?: ""
        }
    }

    /**
     * This runs on the first draw and on every refresh. setOnClickListener replaces the earlier
     * listener, so listeners do not pile up. The lambda reads the flag when the click happens.
     */
    private fun setupLanguageSwitch() {
        setupLanguageSwitchColors()
        findViewById<LinearLayout>(R.id.languageButton).setOnClickListener { onLanguageSwitchTriggered(languageSwitchTriggered) }
    }

    private fun setupLanguageSwitchColors() {
        if (languageSwitchTriggered) {
            findViewById<TextView>(R.id.langFi).setTextColor(ContextCompat.getColor(this, R.color.light_gray))
            findViewById<TextView>(R.id.langSe).setTextColor(ContextCompat.getColor(this, R.color.foodie_green))
        } else {
            findViewById<TextView>(R.id.langFi).setTextColor(ContextCompat.getColor(this, R.color.foodie_green))
            findViewById<TextView>(R.id.langSe).setTextColor(ContextCompat.getColor(this, R.color.light_gray))
        }
    }

    /**
     * Unlike the no-argument Activity.recreate(), this does not restart the activity. It redraws
     * the current views in place for the given entry and ignores the flag.
     */
    override fun recreate(entry: Entry, languageSwitchTriggered: Boolean) {
        refreshView(entry)
    }

    /**
     * The icon comes from whether favouriteProducts contains the entry. The click listener
     * captures this entry, so each refresh binds the listener to the newly shown product.
     */
    private fun setupLikeIcon(entry: Entry) {
        val res = if (userUtil.isFavourite(favouriteProducts, entry)) R.drawable.ic_fave_selected else R.drawable.ic_fave_normal
        findViewById<ImageView>(R.id.favoriteButton).setImageResource(res)
        findViewById<View>(R.id.favoriteButtonArea).setOnClickListener(favoriteButtonClick(entry))
    }

    /**
     * The three restriction icons are shown or hidden by the view model through
     * setupRestrictionsBlock.
     */
    override fun showAgeRestrictionIcon(toShow: Boolean) {
        findViewById<View>(R.id.restrictionsProductDetailAgeLimit).visibility = if (toShow) View.VISIBLE else View.GONE
    }

    override fun showOrderRestrictionIcon(toShow: Boolean) {
        findViewById<View>(R.id.restrictionsProductDetailPickup).visibility = if (toShow) View.VISIBLE else View.GONE
    }

    override fun showError() {
        Toast.makeText(this, R.string.error_perform_action, Toast.LENGTH_LONG).show()
    }

    override fun showDeliveryRestrictionIcon(toShow: Boolean) {
        findViewById<View>(R.id.restrictionsProductDetailDelivery).visibility = if (toShow) View.VISIBLE else View.GONE
    }

    private fun favoriteButtonClick(product: Entry): View.OnClickListener {
        return View.OnClickListener { updateFavorite(product) }
    }

    /**
     * Whether to add or remove depends on membership in favouriteProducts, not on
     * product.favourite.
     */
    private fun updateFavorite(product: Entry) {
        if (!userUtil.isFavourite(favouriteProducts, product)) {
            addEntryFavorite(product)
        } else {
            removeEntryFavorite(product)
        }
    }
 
    /**
     * Only a response with status 200 counts as success and updates the icon and list. Any other
     * status or any error shows a toast and leaves everything unchanged.
     */
    private fun addEntryFavorite(product: Entry) {
        entryUtil.addEntryFavorite(product, foodieApiUtil).subscribe({
            if (it.status == 200) {
                onUpdateFavourite(product)
            } else {
                Toast.makeText(this, getText(R.string.error_perform_action), Toast.LENGTH_SHORT).show()
            }
        }, {
            Toast.makeText(this, getText(R.string.error_perform_action), Toast.LENGTH_SHORT).show()
        })
    }

    /**
     * This follows the same rules as addEntryFavorite: status 200 updates the icon and list, and
     * anything else only shows a toast.
     */
    private fun removeEntryFavorite(product: Entry) {
        entryUtil.removeEntryFavorite(product, foodieApiUtil).subscribe({
            if (it.status == 200) {
                onUpdateFavourite(product)
            } else {
                Toast.makeText(this, getText(R.string.error_perform_action), Toast.LENGTH_SHORT).show()
            }
        }, {
            Toast.makeText(this, getText(R.string.error_perform_action), Toast.LENGTH_SHORT).show()
        })
    }

    /**
     * It runs before the list changes, so the new state is the opposite of the current membership.
     * For example, if the product is in the list, fav is false, the normal icon is drawn and the
     * product is removed. The updated product is then published on RxBus.
     */
    private fun onUpdateFavourite(product: Entry) {
        var fav = !userUtil.isFavourite(favouriteProducts, product)
        val res = if (fav) R.drawable.ic_fave_selected else R.drawable.ic_fave_normal
        product.favourite = !product.favourite
        findViewById<ImageView>(R.id.favoriteButton).setImageResource(res)
        if (fav) {
            userUtil.addFavoriteProduct(favouriteProducts, product)
        } else {
            userUtil.removeFavoriteProduct(favouriteProducts, product)
        }
        RxBus.publish(product)
    }

    /**
     * entry is assigned first because later helpers, such as updateOrderEditingAmountInSelector,
     * read the field rather than the parameter.
     */
    private fun refreshView(entry: Entry) {
        this.entry = entry
        // The flags are reset before any show method runs. Without this, a section that had
        // content for the previous product would stay visible for one that has none.
        hideSectionProperties = true
        hideSectionManufacturers = true
        hideSectionWarnings = true
        hideSectionNutrients = true
        hideSectionRecommendations = true
        showImage(entry)
        hideLayoutsForKTProducts(entry)
        // The header is drawn again from the full details, replacing what onCreate drew from the
        // entry that was passed in.
        setupInitialExistingFields(entry)
        // Closing goes through onBackPressed, so the order result is set however the screen is
        // left.
        findViewById<FrameLayout>(R.id.closeButtonLayout).setOnClickListener { onBackPressed() }
        viewModel.setupIndoorMap(entry)
        setupLikeIcon(entry)
        viewModel.setupRestrictionsBlock(entry)

        // In cart mode the buttons change the cart. In order mode they change order.entries.
        if (order == null) {
            setupAddToCartSection(entry)
        } else {
            setupOrderEditingAddToCartSection()
        }
        setupLanguageSwitch()
        showInfoContent(entry)
        showManufacturerInfo(entry)
        viewModel.handleEnergyInfo(entry)
        showWarnings(entry)
        showPropertiesInfo(entry)
        showNutrientContent(entry)
        // KT products skip recommendations and recipes but still load alternatives. In order mode
        // all three sections are hidden.
        if (order == null) {
            if (entry.type != ProductType.KT) {
                showRecommendationsContent(entry)
                showRecipesContent(entry)
            }
            showAlternativesContent(entry)
        } else {
            findViewById<View>(R.id.layoutProductAlternatives).visibility = View.GONE
            findViewById<View>(R.id.layoutProductRecommendations).visibility = View.GONE
            findViewById<View>(R.id.layoutRecipeRecommendations).visibility = View.GONE
        }
        // This has to come after every show method, because it reads the flags those methods
        // clear.
        hideEmptySections()
        hideLoaderShowCard()
        // Variants are requested only when the entry reports that it has them. The answer arrives
        // in onVariantsReady.
        if (entry.hasVariants) {
            viewModel.fetchVariants(this, entry)
        }
        // This runs last so that it sees the final visibility and collapses only the sections that
        // are shown.
        resetState()
    }

    private fun resetState() {
        // Each visible section collapses with animation, and while it animates the scroll view is
        // pulled back to the top, so a switched product shows from its top.
        val visible = expandables.filter { it.visibility == View.VISIBLE }
        visible.forEach { it.setOnExpansionUpdateListener { _, _ ->
            findViewById<ScrollView>(R.id.productDetailScrollView).smoothScrollTo(0, 0) } ;it.collapse(true) }
    }

    /**
     * The listeners read the entry field when they are clicked, whereas the cart listeners capture
     * the entry parameter. Changes stay in the in-memory Order until onBackPressed or applyChanges
     * passes it on.
     */
    private fun setupOrderEditingAddToCartSection() {
        findViewById<Button>(R.id.deductFromCart).setOnClickListener {
            val shopItem = order?.entries?.find { it.entry.ean == entry.ean }
            if (shopItem != null) {
                shopItem.updateAmount(false)
                // Any amount below 0.01 counts as zero and the item is removed. Using a threshold
                // instead of an equality check also catches tiny leftover values.
                if (shopItem.amount < 0.01) {
                    order?.entries?.remove(shopItem)
                }
                updateOrderEditingAmountInSelector()
            }
        }
        findViewById<Button>(R.id.addToCart).setOnClickListener {
            val shopItem = order?.entries?.find { it.entry.ean == entry.ean }
            // If an item with this ean exists, its amount goes up. Otherwise a new item from
            // entry.createShoppingItem() is inserted at the front of order.entries.
            shopItem?.updateAmount(true) ?: order?.entries?.add(0, entry.createShoppingItem())
            updateOrderEditingAmountInSelector()
        }
        updateOrderEditingAmountInSelector()
        // In order mode the add button reads add_to_order instead of its cart wording.
        findViewById<Button>(R.id.addToCart).text = getString(R.string.add_to_order)
        findViewById<LinearLayout>(R.id.addToCartContainer).visibility = View.VISIBLE
    }

    /**
     * The local amountInCart hides the field of the same name, so order editing never changes the
     * cart amount.
     */
    private fun updateOrderEditingAmountInSelector() {
        val shopItem = order?.entries?.find { it.entry.ean == entry.ean }
        val amountInCart = shopItem?.let { CartUtil.resolveAmount(it.entry, it) } ?: "0"
        if (shopItem != null) {
            findViewById<TextView>(R.id.quantityInCart).text = amountInCart
            findViewById<Button>(R.id.deductFromCart).setBackgroundResource(R.color.prisma_cta_color)
            findViewById<Button>(R.id.deductFromCart).isClickable = true
            findViewById<Button>(R.id.deductFromCart).setTextColor(resources.getColor(R.color.white))
        } else {
            findViewById<TextView>(R.id.quantityInCart).text = "0"
            findViewById<Button>(R.id.deductFromCart).setBackgroundResource(R.drawable.button_square_border)
            findViewById<Button>(R.id.deductFromCart).isClickable = false
            findViewById<Button>(R.id.deductFromCart).setTextColor(resources.getColor(R.color.gray))
        }

        findViewById<TextView>(R.id.productPrice).text = viewModel.getCartAwarePrice(entry, amountInCart)
        findViewById<TextView>(R.id.productUnit).text = entryUtil.getSalesUnitName(entry)
        if (entry.productClass == "picked") {
            findViewById<TextView>(R.id.bottomText).visibility = View.VISIBLE
            // For picked products the estimate is the amount times avgQuantity, rounded to two
            // decimals. For example, amount "3" with avgQuantity 0.25 and unitName "kg" gives
            // "~0.75 kg". The decimal separator follows the device's default locale.
            findViewById<TextView>(R.id.bottomText).text = String.format("~%.2f %s", StringUtil.parseStringToDouble(amountInCart) * entry.avgQuantity, entry.unitName)
        } else {
            findViewById<TextView>(R.id.bottomText).visibility = View.GONE
        }
    }

    /**
     * The button listeners are bound before the lookup. addToCartContainer becomes visible only
     * inside the subscription, so if findCartItem returns null or never emits, this method leaves
     * the quantity row as it was.
     */
    private fun setupAddToCartSection(entry: Entry) {
        findViewById<Button>(R.id.deductFromCart).setOnClickListener(deductFromCart(entry))
        findViewById<Button>(R.id.addToCart).setOnClickListener(addToCart(entry))
        val cartItem = CartUtil.findCartItem(this, entry)
        // The cart lookup runs on the io scheduler, and the result comes back on the main thread
        // for the view updates.
        cartItem?.subscribeOn(Schedulers.io())
            ?.observeOn(AndroidSchedulers.mainThread())
            ?.subscribe {
                // A value that is not a ShoppingItem leaves amountInCart unchanged. The selector
                // is redrawn in either case.
                val shoppingItem = (it as? ShoppingItem)
                if (shoppingItem != null) {
                    amountInCart = CartUtil.resolveAmount(entry, shoppingItem)
                }
                updateAmountInSelector(entry)
                findViewById<LinearLayout>(R.id.addToCartContainer).visibility = View.VISIBLE
            }
    }


    /**
     * A new CoroutineScope on Dispatchers.IO is created for each click. It is not tied to the
     * activity's lifecycle, so the increase continues even if the screen closes.
     */
    private fun addToCart(entry: Entry): View.OnClickListener {
        return View.OnClickListener {
            CoroutineScope(Dispatchers.IO).launch {
                this@ProductDetailActivity.increaseCartAmount(entry)
            }
        }
    }

    /**
     * When the amount parses to 0.0, no decrease is requested. Otherwise the decrease runs in a
     * fresh scope on Dispatchers.IO, just like add.
     */
    private fun deductFromCart(entry: Entry): View.OnClickListener {
        return View.OnClickListener {
            if (StringUtil.parseStringToDouble(amountInCart) == 0.0) return@OnClickListener
                CoroutineScope(Dispatchers.IO).launch {
                    this@ProductDetailActivity.decreaseCartAmount(entry)
                }
        }
    }

    /**
     * The deduct button is enabled and coloured only while the amount is above 0.0. The price
     * shown comes from getCartAwarePrice for that amount, and it replaces the plain price that
     * setupInitialExistingFields set.
     */
    internal fun updateAmountInSelector(entry: Entry) {
        findViewById<TextView>(R.id.quantityInCart).text = amountInCart
        if (StringUtil.parseStringToDouble(amountInCart) > 0.0) {
            findViewById<Button>(R.id.deductFromCart).setBackgroundResource(R.color.prisma_cta_color)
            findViewById<Button>(R.id.deductFromCart).isClickable = true
            findViewById<Button>(R.id.deductFromCart).setTextColor(resources.getColor(R.color.white))
        } else {
            findViewById<Button>(R.id.deductFromCart).setBackgroundResource(R.drawable.button_square_border)
            findViewById<Button>(R.id.deductFromCart).isClickable = false
            findViewById<Button>(R.id.deductFromCart).setTextColor(resources.getColor(R.color.gray))
        }
        findViewById<TextView>(R.id.productPrice).text = viewModel.getCartAwarePrice(entry, amountInCart)
        findViewById<TextView>(R.id.productUnit).text = entryUtil.getSalesUnitName(entry)

        if (entry.productClass == "picked") {
            findViewById<TextView>(R.id.bottomText).visibility = View.VISIBLE
            findViewById<TextView>(R.id.bottomText).text = String.format("~%.2f %s", StringUtil.parseStringToDouble(amountInCart) * entry.avgQuantity, entry.unitName)
        } else {
            findViewById<TextView>(R.id.bottomText).visibility = View.GONE
        }
    }

    /**
     * This hides progressloader once refreshView has filled the sections. setLoading controls a
     * different view, progressLoader.
     */
    private fun hideLoaderShowCard() {
        findViewById<RelativeLayout>(R.id.progressloader).visibility = View.GONE
    }

    /**
     * The pager receives a one-item list, so the position passed to launchProductImageActivity
     * indexes into that single image. A new adapter is created on every refresh.
     */
    private fun showImage(entry: Entry) {
        val images: List<String> = listOf(entry.entryImage)
        val productImageAdapter = ProductImageAdapter(this, images, R.layout.product_image_pager_item)
        productImageAdapter.setOnClickListener(object : ProductImageAdapter.OnClickListenerInterface {
            override fun onClick(position: Int) {
                launchProductImageActivity(position, images)
            }
        })
        findViewById<ViewPager>(R.id.productVp).adapter = productImageAdapter
    }

    /**
     * The image list travels as a string ArrayList extra together with the tapped position, and
     * the screen slides in from the right.
     */
    fun launchProductImageActivity(position : Int, images: List<String>) {
        val intent = Intent(this, ProductDetailImageActivity::class.java)
        intent.putStringArrayListExtra("images", ArrayList(images))
        intent.putExtra("position", position)
        startActivity(intent)
        overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left)
    }

    /**
     * For KT products the language switch, the disclaimer and the recipes layout are hidden. For
     * other types only languageButton is turned back on.
     */
    private fun hideLayoutsForKTProducts(entry: Entry) {
        if (entry.type == ProductType.KT) {
            findViewById<LinearLayout>(R.id.languageButton).visibility = View.GONE
            findViewById<View>(R.id.layoutProductDisclaimer).visibility = View.GONE
            findViewById<View>(R.id.layoutRecipeRecommendations).visibility = View.GONE
        } else {
            findViewById<LinearLayout>(R.id.languageButton).visibility = View.VISIBLE
        }
    }

    /**
     * Each of the five flags controls both a header button and its expandable layout. Alternatives
     * and energy info get their visibility elsewhere, from populateAlternatives and from the view
     * model's energy callbacks.
     */
    private fun hideEmptySections() {
        if (hideSectionNutrients) {
            findViewById<RelativeLayout>(R.id.buttonNutrientContent).visibility = View.GONE
            findViewById<ExpandableLayout>(R.id.expandableLayoutNutrientContent).visibility = View.GONE
        } else {
            findViewById<RelativeLayout>(R.id.buttonNutrientContent).visibility = View.VISIBLE
            findViewById<ExpandableLayout>(R.id.expandableLayoutNutrientContent).visibility = View.VISIBLE
        }
        if (hideSectionRecommendations) {
            findViewById<RelativeLayout>(R.id.buttonRecommendationsContent).visibility = View.GONE
            findViewById<ExpandableLayout>(R.id.expandableLayoutRecommendationsContent).visibility = View.GONE
        } else {
            findViewById<RelativeLayout>(R.id.buttonRecommendationsContent).visibility = View.VISIBLE
            findViewById<ExpandableLayout>(R.id.expandableLayoutRecommendationsContent).visibility = View.VISIBLE
        }
        if (hideSectionProperties) {
            findViewById<RelativeLayout>(R.id.buttonPropertiesInfo).visibility = View.GONE
            findViewById<ExpandableLayout>(R.id.expandableLayoutPropertiesInfo).visibility = View.GONE
        } else {
            findViewById<RelativeLayout>(R.id.buttonPropertiesInfo).visibility = View.VISIBLE
            findViewById<ExpandableLayout>(R.id.expandableLayoutPropertiesInfo).visibility = View.VISIBLE
        }
        if (hideSectionWarnings) {
            findViewById<RelativeLayout>(R.id.buttonWarnings).visibility = View.GONE
            findViewById<ExpandableLayout>(R.id.expandableLayoutWarnings).visibility = View.GONE
        } else {
            findViewById<RelativeLayout>(R.id.buttonWarnings).visibility = View.VISIBLE
            findViewById<ExpandableLayout>(R.id.expandableLayoutWarnings).visibility = View.VISIBLE
        }
        if (hideSectionManufacturers) {
            findViewById<RelativeLayout>(R.id.buttonManufacturerInfo).visibility = View.GONE
            findViewById<ExpandableLayout>(R.id.expandableLayoutManufacturerInfo).visibility = View.GONE
        } else {
            findViewById<RelativeLayout>(R.id.buttonManufacturerInfo).visibility = View.VISIBLE
            findViewById<ExpandableLayout>(R.id.expandableLayoutManufacturerInfo).visibility = View.VISIBLE
        }
    }

    /**
     * Tag 5 sends header clicks to the alternatives layout. The section's visibility is set later,
     * when the request answers.
     */
    private fun showAlternativesContent(entry: Entry) {
        findViewById<TextView>(R.id.buttonAlternativesContentTitle).text = languageTrigger("product_alternatives")
        findViewById<RelativeLayout>(R.id.buttonAlternativesContent).tag = 5
        findViewById<RelativeLayout>(R.id.buttonAlternativesContent).setOnClickListener(this)
        getAlternativesFromApi(entry)
    }

    /**
     * Old child views are removed first so repeated refreshes do not stack recommendation views.
     * The flag is cleared without checking whether any recommendations exist.
     */
    private fun showRecommendationsContent(entry: Entry) {
        findViewById<ExpandableLayout>(R.id.expandableLayoutRecommendationsContent).removeAllViews()
        hideSectionRecommendations = false
        findViewById<TextView>(R.id.buttonRecommendationsContentTitle).text = languageTrigger("product_recommendations")
        findViewById<RelativeLayout>(R.id.buttonRecommendationsContent).tag = 9
        findViewById<RelativeLayout>(R.id.buttonRecommendationsContent).setOnClickListener(this)
        ProductRecommendationView(this, entry).let {
            productRecommendationView = it
            findViewById<ExpandableLayout>(R.id.expandableLayoutRecommendationsContent).addView(it)
        }
    }

    /**
     * Tag 10 is used, and the old views are cleared in the same way as for recommendations. This
     * section has no hide flag.
     */
    private fun showRecipesContent(entry: Entry) {
        findViewById<ExpandableLayout>(R.id.expandableLayoutRecipesContent).removeAllViews()
        findViewById<TextView>(R.id.buttonRecipesContentTitle).text = languageTrigger("recipes")
        findViewById<RelativeLayout>(R.id.buttonRecipesContent).tag = 10
        findViewById<RelativeLayout>(R.id.buttonRecipesContent).setOnClickListener(this)
        findViewById<ExpandableLayout>(R.id.expandableLayoutRecipesContent).addView(RecipeRecommendationView(this, entry))
    }

    /**
     * The request runs on io and delivers on the main thread. On error only the showError toast
     * appears, and the section's visibility is left as it was.
     */
    private fun getAlternativesFromApi(entry: Entry) {
        foodieApiUtil.getEntryAlternatives(entry)
            .subscribeOn(Schedulers.io())
            ?.observeOn(AndroidSchedulers.mainThread())
            ?.subscribe({ entryAlternativesResponse -> populateAlternatives(entryAlternativesResponse) }, { showError() })
    }

    /**
     * An empty list hides both the header and the expandable layout, and any other size shows
     * them. The rows are then rebuilt from scratch, so a previous product's alternatives never
     * remain.
     */
    private fun populateAlternatives(alternativesResponse: AlternativesResponse) {
        val entryList = alternativesResponse.message.entryList
        if(entryList.isEmpty()) {
            findViewById<ExpandableLayout>(R.id.expandableLayoutAlternativesContent).visibility = View.GONE
            findViewById<RelativeLayout>(R.id.buttonAlternativesContent).visibility = View.GONE
        } else {
            findViewById<ExpandableLayout>(R.id.expandableLayoutAlternativesContent).visibility = View.VISIBLE
            findViewById<RelativeLayout>(R.id.buttonAlternativesContent).visibility = View.VISIBLE
        }

        findViewById<LinearLayout>(R.id.productAlternativesList).removeAllViews()
        for (entry in entryList) {
            // The row is inflated with a null parent, so the layout_ attributes on its XML root
            // are not applied. Category, price, overflow and quantity views are hidden in each
            // row.
            val cellView = LayoutInflater.from(this@ProductDetailActivity).inflate(R.layout.shopping_list_entry_row, null, false)
            cellView.findViewById<TextView>(R.id.productName).text = entry.displayName
            cellView.findViewById<TextView>(R.id.productSubName).text = entry.subname
            cellView.findViewById<TextView>(R.id.categoryHeader).visibility = View.GONE
            cellView.findViewById<LinearLayout>(R.id.productPriceContainer).visibility = View.GONE
            cellView.findViewById<ImageView>(R.id.productOverflow).visibility = View.GONE
            cellView.findViewById<TextView>(R.id.productQuantity).visibility = View.GONE
            cellView.setOnClickListener(switchProduct(entry))
            Picasso.with(this@ProductDetailActivity).load(entry.entryImage).placeholder(R.drawable.ic_product_placeholder).noFade().into(cellView.findViewById<ImageView>(R.id.entryImage))
            findViewById<LinearLayout>(R.id.productAlternativesList).addView(cellView)
        }
    }

    /**
     * A tap redraws this same activity with the chosen alternative instead of opening a new one.
     * No details are fetched and no item view event is pushed for it.
     */
    private fun switchProduct(entry: Entry): View.OnClickListener {
        return View.OnClickListener {
            recreate(entry, false)
            // productImage was loaded only by startupImageTransition, for the product the activity
            // opened with. It is hidden so that it does not keep showing that image after a
            // switch.
            hideTransitionImageView()
        }
    }

    private fun hideTransitionImageView() {
        findViewById<ImageView>(R.id.productImage).visibility = View.GONE
    }


    /**
     * Each of the three helpers can clear hideSectionNutrients on its own, so the section appears
     * if any one of them has data.
     */
    private fun showNutrientContent(entry: Entry) {
        findViewById<TextView>(R.id.buttonNutrientContentTitle).text = languageTrigger("nutrition")
        findViewById<RelativeLayout>(R.id.buttonNutrientContent).tag = 4
        findViewById<RelativeLayout>(R.id.buttonNutrientContent).setOnClickListener(this)
        showNutrients(entry)
        showVitamins(entry)
        showNutritionalProperties(entry)
    }

    /**
     * The block is made visible only when the list is non-empty. Each property becomes a plain
     * TextView showing its name.
     */
    private fun showNutritionalProperties(entry: Entry) {
        val nutritionalProperties = entry.entryNutritionalProperties
        findViewById<LinearLayout>(R.id.nutritionalPropertiesList).removeAllViews()
        if (nutritionalProperties != null && nutritionalProperties.isNotEmpty()) {
            hideSectionNutrients = false
            for (value in nutritionalProperties) {
                val view = TextView(this)
                view.text = value.name
                findViewById<LinearLayout>(R.id.nutritionalPropertiesList).addView(view)
            }
            findViewById<LinearLayout>(R.id.nutritionalPropertiesBlock).visibility = View.VISIBLE
        }
    }

    /**
     * Each vitamin row shows a name, an amount and the percentage from newEntryString. An empty
     * result hides the whole vitamins block.
     */
    private fun showVitamins(entry: Entry) {
        findViewById<LinearLayout>(R.id.productVitaminsList).removeAllViews()
        val vitamins = reorderVitamins(entry)
        if (vitamins.size > 0) {
            hideSectionNutrients = false
            for (entryStrings in vitamins) {
                val vitaminRow = LayoutInflater.from(this).inflate(R.layout.product_nutrition_row, null, false)
                vitaminRow.findViewById<TextView>(R.id.product_nutrition_name).text = entryStrings.name
                vitaminRow.findViewById<TextView>(R.id.product_nutrition_amount).text = entryStrings.amount
                vitaminRow.findViewById<TextView>(R.id.nutrition_ri).text = entryStrings.ri
                findViewById<LinearLayout>(R.id.productVitaminsList).addView(vitaminRow)
            }
            findViewById<TextView>(R.id.vitaminsCategoryTitle).text = languageTrigger("vitamins_category_title")
            findViewById<TextView>(R.id.vitaminsRda).text = languageTrigger("vitamins_rda")
            findViewById<LinearLayout>(R.id.productVitaminsBlock).visibility = View.VISIBLE
        } else {
            findViewById<LinearLayout>(R.id.productVitaminsBlock).visibility = View.GONE
        }
    }

    /**
     * The output keeps the order of entry.entryVitamins. The code only chooses the divisor that
     * newEntryString uses for the percentage column. Codes not listed get 0.0, which leaves that
     * column empty. A null or empty list gives an empty result, and a null element makes the !!
     * throw.
     */
    private fun reorderVitamins(entry: Entry): ArrayList<EntryStrings> {
        val entryVitamins = entry.entryVitamins
        val result: ArrayList<EntryStrings> = ArrayList()
        if (entryVitamins != null && entryVitamins.size > 0) {
            for (vitamin in entryVitamins) {
                when (vitamin!!.gdsnCode) {
                    "PANTAC" -> result.add(newEntryString(vitamin, 6.0))
                    "BIOT" -> result.add(newEntryString(vitamin, 50.0))
                    "CLD" -> result.add(newEntryString(vitamin, 800.0))
                    "CR" -> result.add(newEntryString(vitamin, 40.0))
                    "CU" -> result.add(newEntryString(vitamin, 1.0))
                    "FOLDFE" -> result.add(newEntryString(vitamin, 200.0))
                    "ID" -> result.add(newEntryString(vitamin, 150.0))
                    "FE" -> result.add(newEntryString(vitamin, 14.0))
                    "MG" -> result.add(newEntryString(vitamin, 375.0))
                    "MN" -> result.add(newEntryString(vitamin, 2.0))
                    "MO" -> result.add(newEntryString(vitamin, 50.0))
                    "NIA" -> result.add(newEntryString(vitamin, 16.0))
                    "P" -> result.add(newEntryString(vitamin, 700.0))
                    "K" -> result.add(newEntryString(vitamin, 2000.0))
                    "RIBF" -> result.add(newEntryString(vitamin, 1.4))
                    "SE" -> result.add(newEntryString(vitamin, 55.0))
                    "THIA" -> result.add(newEntryString(vitamin, 1.1))
                    "VITA" -> result.add(newEntryString(vitamin, 800.0))
                    "VITB12" -> result.add(newEntryString(vitamin, 2.5))
                    "VITB6" -> result.add(newEntryString(vitamin, 1.4))
                    "VITC" -> result.add(newEntryString(vitamin, 80.0))
                    "VITD" -> result.add(newEntryString(vitamin, 5.0))
                    "VITE" -> result.add(newEntryString(vitamin, 12.0))
                    "VITK" -> result.add(newEntryString(vitamin, 75.0))
                    "ZN" -> result.add(newEntryString(vitamin, 10.0))
                    "CA" -> result.add(newEntryString(vitamin, 800.0))
                    "FD" -> result.add(newEntryString(vitamin, 3.5))
                    else -> result.add(newEntryString(vitamin, 0.0))
                }
            }
        }
        return result
    }

    /**
     * The percentage is the amount divided by the divisor and multiplied by 100, then rounded
     * half-up to two decimals. For example, amount 40 with divisor 80 gives "50.00%", and amount 1
     * with divisor 1.4 gives 71.428…, shown as "71.43%". The amount column is the amount, a space
     * and amountUnit.
     */
    private fun newEntryString(vitamin: EntryVitamins, divisor: Double): EntryStrings {
        return if (divisor != 0.0) {
            EntryStrings(vitamin!!.name, vitamin.amount.toString() + " " + vitamin.amountUnit, BigDecimal(vitamin.amount / divisor * 100)
                .setScale(2, BigDecimal.ROUND_HALF_UP).toString() + "%")
        } else {
            EntryStrings(vitamin!!.name, vitamin.amount.toString() + " " + vitamin.amountUnit, "")
        }
    }

    /**
     * Rows come back already sorted by their Int key. When there is at least one row, the flag is
     * cleared and the ri title and description are shown.
     */
    private fun showNutrients(entry: Entry) {
        findViewById<TextView>(R.id.nutritionCategoryTitle).text = languageTrigger("nutrition_category_title")
        findViewById<LinearLayout>(R.id.nutrientList).removeAllViews()
        val nutrients = reorderNutrients(entry)
        for (nutrientPair in nutrients) {
            val nutrientRow = LayoutInflater.from(this).inflate(R.layout.product_nutrition_row, null, false)
            nutrientRow.findViewById<TextView>(R.id.product_nutrition_name).text = nutrientPair.second.name
            nutrientRow.findViewById<TextView>(R.id.product_nutrition_amount).text = nutrientPair.second.amount
            nutrientRow.findViewById<TextView>(R.id.nutrition_ri).text = nutrientPair.second.ri
            findViewById<LinearLayout>(R.id.nutrientList).addView(nutrientRow)
        }
        if (!nutrients.isEmpty()) {
            hideSectionNutrients = false
            findViewById<LinearLayout>(R.id.nutrientListBlock).visibility = View.VISIBLE
            findViewById<TextView>(R.id.riTitle).visibility = View.VISIBLE
            findViewById<TextView>(R.id.riDesc).visibility = View.VISIBLE
            findViewById<TextView>(R.id.riDesc).text = languageTrigger("nutrition_ri")
        } else {
            findViewById<LinearLayout>(R.id.nutrientListBlock).visibility = View.GONE
        }
    }

    /**
     * The energy row uses key 0 and is added only when kj is not 0. For example, kj 1000 and kcal
     * 239 give "1000 kJ/239 kcal" and 239/2000×100 = 11.95, shown as "11.95%".
     */
    private fun reorderNutrients(entry: Entry): ArrayList<Pair<Int, EntryStrings>> {
        val entryNutrients = entry.entryNutrients
        val result = ArrayList<Pair<Int, EntryStrings>>()
        if (entry.kj != 0)
            result.add(Pair(0, EntryStrings(resources.getText(R.string.nutrition_kj).toString(), entry.kj.toString() + " kJ" + "/" + entry.kcal + " kcal", BigDecimal(entry.kcal.toDouble() / 2000 * 100).setScale(2, BigDecimal.ROUND_HALF_UP).toString() + "%")))
        if (entryNutrients != null && entryNutrients.size > 0) {
            for (nutrient in entryNutrients) {
                // Listed codes get fixed sort keys from 1 to 13, and any other code gets 14.
                // Collections.sort is stable, so codes sharing key 14 keep their input order at
                // the end.
                when (nutrient.gdsnCode) {
                    "FAT" -> result.add(createNutrientPairWithPercentage(1, nutrient, 70))
                    "FASAT" -> result.add(createNutrientPairWithPercentage(2, nutrient, 20))
                    "FAMSCIS" -> result.add(createNutrientPairWithPercentage(3, nutrient, 0))
                    "FAPUCIS" -> result.add(createNutrientPairWithPercentage(4, nutrient, 0))
                    "CHOLC" -> result.add(createNutrientPairWithPercentage(5, nutrient, 0))
                    "CHOAVL" -> result.add(createNutrientPairWithPercentage(6, nutrient, 260))
                    "SUGAR-" -> result.add(createNutrientPairWithPercentage(7, nutrient, 90))
                    "POLYL" -> result.add(createNutrientPairWithPercentage(8, nutrient, 0))
                    "STARCH" -> result.add(createNutrientPairWithPercentage(9, nutrient, 0))
                    "LACS" -> result.add(createNutrientPairWithPercentage(10, nutrient, 0))
                    "FIBTG" -> result.add(createNutrientPairWithPercentage(11, nutrient, 0))
                    "PRO-" -> result.add(createNutrientPairWithPercentage(12, nutrient, 50))
                    "SALTEQ" -> result.add(createNutrientPairWithPercentage(13, nutrient, 6))
                    else -> result.add(createNutrientPairWithPercentage(14, nutrient, 0))
                }
            }
        } else {
            // This fallback is used when there are no detailed nutrients. Each field is added only
            // when it is non-zero, so a true zero value is also left out. All these rows share key
            // 1, so the stable sort keeps them in the order written here, after the energy row.
            showGDA()
            if (entry.fat != 0.0)
                result.add(createGDANutrient(R.string.nutrition_fat, entry.fat, 70))
            if (entry.fatSaturated != 0.0)
                result.add(createGDANutrient(R.string.nutrition_fat_saturated, entry.fatSaturated, 20))
            if (entry.carbohydrate != 0.0)
                result.add(createGDANutrient(R.string.nutrition_carbohydrate, entry.carbohydrate, 260))
            if (entry.sugar != 0.0)
                result.add(createGDANutrient(R.string.nutrition_sugar, entry.sugar, 90))
            if (entry.fiber != 0.0)
                result.add(createGDANutrient(R.string.nutrition_fiber, entry.fiber, 0))
            if (entry.protein != 0.0)
                result.add(createGDANutrient(R.string.nutrition_protein, entry.protein, 50))
            if (entry.saltPercentage != 0.0)
                result.add(createGDANutrient(R.string.nutrition_salt_percentage, entry.saltPercentage, 6))
            if (entry.sodium != 0.0)
                result.add(createGDANutrient(R.string.nutrition_sodium, entry.sodium, 6))
        }
        Collections.sort(result) { o1, o2 -> Integer.valueOf(o1.first).compareTo(Integer.valueOf(o2.first)) }
        return result
    }

    /**
     * The arithmetic matches createNutrientPairWithPercentage, but the name comes from a string
     * resource and the sort key is always 1. For example, fat 14.0 with divisor 70 gives "14.0 g"
     * and "20.00%".
     */
    private fun createGDANutrient(nutritionName: Int, nutritionAmount: Double, divisor: Int): Pair<Int, EntryStrings> {
        return if (divisor != 0) {
            Pair(1,
                    EntryStrings(resources.getText(nutritionName).toString(), "$nutritionAmount g",
                            BigDecimal(nutritionAmount * 100.0 / divisor).setScale(2, BigDecimal.ROUND_HALF_UP).toString() + "%"))
        } else {
            Pair(1, EntryStrings(resources.getText(nutritionName).toString(), "$nutritionAmount g", ""))
        }
    }

    /**
     * The percentage is amountG × 100 / divisor, rounded half-up to two places. For example,
     * SALTEQ at 1.5 with divisor 6 gives "25.00%". A divisor of 0 leaves the percentage text
     * empty.
     */
    private fun createNutrientPairWithPercentage(sortKey: Int, nutrient: EntryNutrient, divisor: Int): Pair<Int, EntryStrings> {
        return if (divisor != 0) {
            Pair(sortKey, EntryStrings(nutrient.name, "${nutrient.amountG} g",
                    BigDecimal(nutrient.amountG * 100.0 / divisor).setScale(2, BigDecimal.ROUND_HALF_UP).toString() + "%"))
        } else {
            Pair(sortKey, EntryStrings(nutrient.name, "${nutrient.amountG} g", ""))
        }
    }

    private fun showGDA() {
        findViewById<LinearLayout>(R.id.nutrientGdaBlock).visibility = View.VISIBLE
    }

    /**
     * KT products show the attributes list. All other products show up to four blocks:
     * classification, packaging, temperature and measurements.
     */
    private fun showPropertiesInfo(entry: Entry) {
        findViewById<TextView>(R.id.buttonPropertiesInfoTitle).text = languageTrigger("product_properties")
        findViewById<RelativeLayout>(R.id.buttonPropertiesInfo).tag = 3
        findViewById<RelativeLayout>(R.id.buttonPropertiesInfo).setOnClickListener(this)

        if (entry.type == ProductType.KT) {
            showKtPropertiesInfo(entry)
        } else {
            // All four blocks are made visible first, so the else branches below hide only the
            // ones that are empty. Without this, a block hidden for an earlier product would stay
            // hidden.
            showNonKtPropertiesInfoViews(true)
            findViewById<RecyclerView>(R.id.attributesList).visibility = View.GONE
            findViewById<TextView>(R.id.classificationTitle).text = languageTrigger("classification_title")
            findViewById<LinearLayout>(R.id.classificationList).removeAllViews()
            if (entry.entryGpcCategory != null) {
                hideSectionProperties = false
                val classificationRow = LayoutInflater.from(this).inflate(R.layout.product_feature_row, null, false)
                classificationRow.findViewById<TextView>(R.id.name).text = languageTrigger("classification")
                classificationRow.findViewById<TextView>(R.id.value).text = entry.entryGpcCategory?.name
                findViewById<LinearLayout>(R.id.classificationList).addView(classificationRow)
            } else {
                findViewById<TextView>(R.id.classificationTitle).visibility = View.GONE
                findViewById<LinearLayout>(R.id.classificationList).visibility = View.GONE
            }

            findViewById<TextView>(R.id.packagingTitle).text = languageTrigger("additional_info_title")
            findViewById<LinearLayout>(R.id.packagingList).removeAllViews()
            if (entry.entryPackagingType != null) {
                hideSectionProperties = false
                val packagingRow = LayoutInflater.from(this).inflate(R.layout.product_feature_row, null, false)
                packagingRow.findViewById<TextView>(R.id.name).text = languageTrigger("additional_info_packaging_type")
                packagingRow.findViewById<TextView>(R.id.value).text = entry.entryPackagingType?.name
                findViewById<LinearLayout>(R.id.packagingList).addView(packagingRow)
            } else {
                findViewById<TextView>(R.id.packagingTitle).visibility = View.GONE
                findViewById<LinearLayout>(R.id.packagingList).visibility = View.GONE
            }

            findViewById<TextView>(R.id.temperatureTitle).text = languageTrigger("storage_info_title")
            val temperatures = entryUtil.getTemperatures(entry)
            findViewById<LinearLayout>(R.id.temperatureList).removeAllViews()
            if (temperatures.isNotEmpty()) {
                hideSectionProperties = false
                for (temp in temperatures) {
                    val temperatureRow = LayoutInflater.from(this).inflate(R.layout.product_feature_row, null, false)
                    // temp.first is used as a string-resource name through languageTrigger. If it
                    // matches no resource, languageTrigger calls getText(0), which throws
                    // Resources.NotFoundException.
                    temperatureRow.findViewById<TextView>(R.id.name).text = languageTrigger(temp.first)
                    temperatureRow.findViewById<TextView>(R.id.value).text = temp.second
                    findViewById<LinearLayout>(R.id.temperatureList).addView(temperatureRow)
                }
            } else {
                findViewById<TextView>(R.id.temperatureTitle).visibility = View.GONE
                findViewById<LinearLayout>(R.id.temperatureList).visibility = View.GONE
            }

            findViewById<TextView>(R.id.measurementsTitle).text = languageTrigger("storage_info_title")
            val measurements = entryUtil.getMeasurements(entry)
            findViewById<LinearLayout>(R.id.measurementsList).removeAllViews()
            if (measurements.isNotEmpty()) {
                hideSectionProperties = false
                for (measurement in measurements) {
                    val measurementRow = LayoutInflater.from(this).inflate(R.layout.product_feature_row, null, false)
                    measurementRow.findViewById<TextView>(R.id.name).text = languageTrigger(measurement.first)
                    measurementRow.findViewById<TextView>(R.id.value).text = measurement.second
                    findViewById<LinearLayout>(R.id.measurementsList).addView(measurementRow)
                }
            } else {
                findViewById<TextView>(R.id.measurementsTitle).visibility = View.GONE
                findViewById<LinearLayout>(R.id.measurementsList).visibility = View.GONE
            }
        }
    }

    /**
     * Tag 2 is used. The phrases are converted to JSON with Gson so their "name" can be read. By
     * default Gson leaves out null fields, so length() > 0 means at least one field has a value.
     */
    private fun showWarnings(entry: Entry) {
        findViewById<TextView>(R.id.buttonWarningsTitle).text = languageTrigger("precautions")
        findViewById<RelativeLayout>(R.id.buttonWarnings).tag = 2
        findViewById<RelativeLayout>(R.id.buttonWarnings).setOnClickListener(this)
        if (entry.entryHPhrase != null) {
            val hphrase_json = JSONObject(Gson().toJson(entry.entryHPhrase))
            if (hphrase_json.length() > 0) {
                hideSectionWarnings = false
                // getString throws JSONException when the serialized phrase has no "name" key,
                // even if it has other fields.
                findViewById<TextView>(R.id.hazards_text).text = hphrase_json.getString("name")
                findViewById<TextView>(R.id.hazards_text).visibility = View.VISIBLE
            }
        }
        if (entry.entryPPhrase != null) {
            val pphrase_json = JSONObject(Gson().toJson(entry.entryPPhrase))
            if (pphrase_json.length() > 0) {
                hideSectionWarnings = false
                pphrase_json.keys()
                findViewById<TextView>(R.id.precautions_text).text = pphrase_json.getString("name")
                findViewById<TextView>(R.id.precautions_text).visibility = View.VISIBLE
            }
        }
        // This additional text does not clear hideSectionWarnings on its own.
        if (entry.entryHPhraseAdditionalInfo != null) {
            findViewById<TextView>(R.id.hazardsAdditionalInfoTv).text = entry.entryHPhraseAdditionalInfo
            findViewById<TextView>(R.id.hazardsAdditionalInfoTv).visibility = View.VISIBLE
        }
        // LABELS
        if (entry.entryWarningPictograms != null) {
            // Each pictogram row loads its image from the URL built by getWarningIconResource, and
            // each row clears hideSectionWarnings. An empty list removes the old rows but leaves
            // the flag unchanged.
            val warnings: List<WarningImage> = entry.entryWarningPictograms!!
            findViewById<LinearLayout>(R.id.product_warnings).removeAllViews()
            for (v in warnings) {
                val cellView = LayoutInflater.from(this).inflate(R.layout.preference_cell, null, false)

                cellView.findViewById<TextView>(R.id.preference_name).text = v.name
                Picasso.with(this).load(getWarningIconResource(v.image_name)).noFade().into(cellView.findViewById<ImageView>(R.id.preference_icon))
                findViewById<LinearLayout>(R.id.product_warnings).addView(cellView)
                hideSectionWarnings = false
            }
        }
    }

    /**
     * Tag 1 is used. Origin and manufacturer each clear the flag and reveal their own title and
     * value views.
     */
    private fun showManufacturerInfo(entry: Entry) {
        findViewById<TextView>(R.id.buttonManufacturerInfoTitle).text = languageTrigger("origin")
        findViewById<RelativeLayout>(R.id.buttonManufacturerInfo).tag = 1
        findViewById<RelativeLayout>(R.id.buttonManufacturerInfo).setOnClickListener(this)
        // try to localize Country, if fail just set obtained origin
        if (entry.origin != null) {
            hideSectionManufacturers = false
            var origin: CharSequence
            // Any exception from the resource lookup or from getText falls back to showing
            // entry.origin exactly as received.
            try {
                origin = resources.getText(entryUtil.getOriginCountryResource(entry, this))
            } catch (e: Exception) {
                origin = entry.origin!!
            }

            findViewById<TextView>(R.id.product_origin).text = origin
            findViewById<TextView>(R.id.product_origin).visibility = View.VISIBLE
            findViewById<TextView>(R.id.product_origin_title).text = languageTrigger("origin")
            findViewById<TextView>(R.id.product_origin_title).visibility = View.VISIBLE
        }
        if (entry.manufacturer != null) {
            hideSectionManufacturers = false
            findViewById<TextView>(R.id.manufacturer).text = entry.manufacturer?.name
            findViewById<TextView>(R.id.manufacturer).visibility = View.VISIBLE
            findViewById<TextView>(R.id.manufacturer_title).text = languageTrigger("manufacturers")
            findViewById<TextView>(R.id.manufacturer_title).visibility = View.VISIBLE
        }
    }

    /**
     * Tapping energyLabelTv either scrolls to the energy info section or expands it; see
     * handleEnergyLabelView.
     */
    override fun showEnergyClassImage(cloudinaryImageUrl: String) {
        findViewById<RelativeLayout>(R.id.energyLlt).visibility = View.VISIBLE
        Picasso.with(this)
            .load(cloudinaryImageUrl)
            .into(findViewById<ImageView>(R.id.energyClassIv))
        findViewById<TextView>(R.id.energyLabelTv).setOnClickListener { handleEnergyLabelView() }
    }

    /**
     * This reveals the energy info section and gives its header tag 11 so onClick can toggle it.
     */
    override fun showEnergyLabelImage(cloudinaryImageUrl: String) {
        findViewById<View>(R.id.layoutEnergyInfo).visibility = View.VISIBLE
        findViewById<TextView>(R.id.buttonEnergyInfoTitle).text = languageTrigger("energy_info_heading")
        findViewById<RelativeLayout>(R.id.buttonEnergyInfo).tag = 11
        findViewById<RelativeLayout>(R.id.buttonEnergyInfo).setOnClickListener(this)
        Picasso.with(this)
            .load(cloudinaryImageUrl)
            .into(findViewById<ImageView>(R.id.energyInfoIv))
    }

    override fun hideEnergyLabelView() {
        findViewById<View>(R.id.layoutEnergyInfo).visibility = View.GONE
    }

    override fun hideEnergyClassView() {
        findViewById<RelativeLayout>(R.id.energyLlt).visibility = View.GONE
    }

    override fun hideEnergyTextView() {
        findViewById<TextView>(R.id.energyLabelTv).visibility = View.GONE
    }

    private fun toggleExpandable(expandableLayout: ExpandableLayout) {
        if (expandableLayout.isExpanded) {
            expandableLayout.collapse()
        } else {
            expandableLayout.expand()
        }
    }

    /**
     * Every view given this listener must have an Int tag, because a null or non-Int tag makes the
     * cast throw. A tag with no branch does nothing. Tags 9 and 10 scroll to the section's header
     * rather than its content.
     */
    override fun onClick(v: View?) {
        if (v == null) return
        when (v.tag as Int) {
            0 -> handleExpandableView(
                findViewById<ScrollView>(R.id.productDetailScrollView),
                findViewById<ExpandableLayout>(R.id.expandableLayoutFeatures),
                findViewById<LinearLayout>(R.id.productFeaturesLayout)
            )
            1 -> handleExpandableView(
                findViewById<ScrollView>(R.id.productDetailScrollView),
                findViewById<ExpandableLayout>(R.id.expandableLayoutManufacturerInfo),
                findViewById<LinearLayout>(R.id.manufacturerInfoLayout)
            )
            2 -> handleExpandableView(
                findViewById<ScrollView>(R.id.productDetailScrollView),
                findViewById<ExpandableLayout>(R.id.expandableLayoutWarnings),
                findViewById<LinearLayout>(R.id.productWarningsLayout)
            )
            3 -> handleExpandableView(
                findViewById<ScrollView>(R.id.productDetailScrollView),
                findViewById<ExpandableLayout>(R.id.expandableLayoutPropertiesInfo),
                findViewById<LinearLayout>(R.id.productPropertiesLayout)
            )
            4 -> handleExpandableView(
                findViewById<ScrollView>(R.id.productDetailScrollView),
                findViewById<ExpandableLayout>(R.id.expandableLayoutNutrientContent),
                findViewById<LinearLayout>(R.id.productNutrientsLayout)
            )
            5 -> handleExpandableView(
                findViewById<ScrollView>(R.id.productDetailScrollView),
                findViewById<ExpandableLayout>(R.id.expandableLayoutAlternativesContent),
                findViewById<LinearLayout>(R.id.productAlternativesList)
            )
            6 -> handleExpandableView(
                findViewById<ScrollView>(R.id.productDetailScrollView),
                findViewById<ExpandableLayout>(R.id.expandableLayoutPostageInfo),
                findViewById<LinearLayout>(R.id.productPostageOptionsLayout)
            )
            7 -> handleExpandableView(
                findViewById<ScrollView>(R.id.productDetailScrollView),
                findViewById<ExpandableLayout>(R.id.expandableLayoutReviewsContent),
                findViewById<LinearLayout>(R.id.productReviewLayout)
            )
            8 -> handleExpandableView(
                findViewById<ScrollView>(R.id.productDetailScrollView),
                findViewById<ExpandableLayout>(R.id.expandableLayoutSupportContent),
                findViewById<LinearLayout>(R.id.productCardSupportLayout)
            )
            9 -> handleExpandableView(
                findViewById<ScrollView>(R.id.productDetailScrollView),
                findViewById<ExpandableLayout>(R.id.expandableLayoutRecommendationsContent),
                findViewById<RelativeLayout>(R.id.buttonRecommendationsContent)
            )
            10 -> handleExpandableView(
                findViewById<ScrollView>(R.id.productDetailScrollView),
                findViewById<ExpandableLayout>(R.id.expandableLayoutRecipesContent),
                findViewById<RelativeLayout>(R.id.buttonRecipesContent)
            )
            11 -> handleExpandableView(
                findViewById<ScrollView>(R.id.productDetailScrollView),
                findViewById<ExpandableLayout>(R.id.expandableLayoutEnergyInfo),
                findViewById<LinearLayout>(R.id.energyInfoLayout)
            )
        }
    }

    /**
     * isExpanded is read after toggleExpandable, so for the energy section the chevron shows the
     * new state: up when expanded, down when collapsed. The AutoScrollUtil listener is then set to
     * scroll parentScrollView towards targetView.
     */
    private fun handleExpandableView(parentScrollView: ScrollView, expandableView: ExpandableLayout, targetView: View) {
        toggleExpandable(expandableView)
        val expanded = findViewById<ExpandableLayout>(R.id.expandableLayoutEnergyInfo).isExpanded
        val arrowDrawable = if (!expanded) R.drawable.chevron_down else R.drawable.chevron_up
        findViewById<ImageView>(R.id.buttonEnergyInfoArrow).setImageDrawable(resources.getDrawable(arrowDrawable))
        AutoScrollUtil.setOnExpansionListener(
            parentScrollView,
            expandableView,
            targetView
        )
    }

    /**
     * An already expanded section is only scrolled to. Otherwise handleExpandableView is used,
     * which expands it because it is collapsed, so a tap on the label never collapses the section.
     */
    private fun handleEnergyLabelView() {
        if (findViewById<ExpandableLayout>(R.id.expandableLayoutEnergyInfo).isExpanded)
            AutoScrollUtil.scrollToView(
                findViewById<ScrollView>(R.id.productDetailScrollView),
                findViewById<LinearLayout>(R.id.energyInfoLayout)
            )
        else {
            handleExpandableView(
                findViewById<ScrollView>(R.id.productDetailScrollView),
                findViewById<ExpandableLayout>(R.id.expandableLayoutEnergyInfo),
                findViewById<LinearLayout>(R.id.energyInfoLayout)
            )
        }
    }

    /**
     * The key is lowercased with the default locale and looked up as a string resource. When the
     * flag is on, the "_se" variant is tried first; for example, "product_alternatives" becomes
     * "product_alternatives_se", while "origin" maps to "product_origin_se". A missing variant
     * returns 0 and falls back to the base id. A missing base id makes getText(0) throw.
     */
    private fun languageTrigger(fieldName: String): CharSequence {
        val localFieldName = fieldName.lowercase(Locale.getDefault())
        val localFieldId = resources.getIdentifier(localFieldName, "string", packageName)
        if (languageSwitchTriggered) {
            val sweFieldId =
                if (localFieldName.equals("origin", ignoreCase = true)) {
                    resources.getIdentifier("product_origin_se", "string", packageName)
                } else {
                    resources.getIdentifier(localFieldName + "_se", "string", packageName)
                }
            if (sweFieldId != 0) {
                return getText(sweFieldId)
            }
        }
        return getText(localFieldId)
    }


    /**
     * These seven helpers fill the info blocks. Each one reveals only its own block and does
     * nothing to it when the data is absent.
     */
    private fun showInfoContent(entry: Entry) {
        showDescription(entry)
        showLabels(entry)
        showIngredients(entry)
        showAllergens(entry)
        showAdditives(entry)
        showEnumbers(entry)
        showEntryCharacteristics(entry)
    }

    /**
     * Each characteristic row shows the name and the percentage followed by " %". A null element
     * makes the !! throw.
     */
    private fun showEntryCharacteristics(entry: Entry) {
        val entryCharacteristics = entry.entryCharacteristics
        if (entryCharacteristics != null && entryCharacteristics.isNotEmpty()) {
            findViewById<LinearLayout>(R.id.fatBlock).visibility = View.VISIBLE
            findViewById<TextView>(R.id.fatBlockHeading).text = languageTrigger("product_composition")
            findViewById<LinearLayout>(R.id.fatBlockList).removeAllViews()
            for (chars in entryCharacteristics) {
                val gdaRow = LayoutInflater.from(this).inflate(R.layout.recipe_nutrition_row, null, false)
                gdaRow.findViewById<TextView>(R.id.recipeNutritionName).text = chars!!.name
                gdaRow.findViewById<TextView>(R.id.recipeNutritionAmount).text = chars.percentage.toString() + " %"
                findViewById<LinearLayout>(R.id.fatBlockList).addView(gdaRow)
            }
        }
    }

    /**
     * A null enumbers value returns early. Otherwise the object is turned into JSON with Gson, and
     * each key is shown as a code with its string value next to it.
     */
    private fun showEnumbers(entry: Entry) {
        if (entry.enumbers == null) return
        val entryEnumbers = JSONObject(Gson().toJson(entry.enumbers))
        if (entryEnumbers.length() > 0) {
            findViewById<LinearLayout>(R.id.product_enumbers_layout).visibility = View.VISIBLE
            findViewById<TextView>(R.id.product_enumbers_title).text = languageTrigger("ecodes")
            findViewById<LinearLayout>(R.id.product_enumbers).removeAllViews()
            val keys = entryEnumbers.keys()
            for (key in keys) {
                val cellView = LayoutInflater.from(this).inflate(R.layout.product_enumber_row, null, false)
                cellView.findViewById<TextView>(R.id.enumber).text = key
                cellView.findViewById<TextView>(R.id.enumber_value).text = entryEnumbers.getString(key)
                findViewById<LinearLayout>(R.id.product_enumbers).addView(cellView)
            }
        }
    }

    /**
     * Each additive becomes a plain TextView showing its name. The block appears only when the
     * list is non-empty.
     */
    private fun showAdditives(entry: Entry) {
        val entryAdditives = entry.entryAdditives
        if (entryAdditives != null && entryAdditives.isNotEmpty()) {
            findViewById<LinearLayout>(R.id.product_additives).removeAllViews()
            findViewById<LinearLayout>(R.id.product_additives_layout).visibility = View.VISIBLE
            findViewById<TextView>(R.id.product_additives_title).text = languageTrigger("additives")
            for (additive in entryAdditives) {
                val view = TextView(this)
                view.text = additive.name
                findViewById<LinearLayout>(R.id.product_additives).addView(view)
            }
        }
    }

    /**
     * containment_level is used as a string-resource name through languageTrigger, so it must
     * match an existing resource or the lookup throws.
     */
    private fun showAllergens(entry: Entry) {
        val entryAllergens = entry.entryAllergens
        if (entryAllergens != null && entryAllergens.isNotEmpty()) {
            findViewById<LinearLayout>(R.id.product_allergens_list).removeAllViews()
            findViewById<LinearLayout>(R.id.product_allergens_layout).visibility = View.VISIBLE
            findViewById<TextView>(R.id.product_allergens_title).text = languageTrigger("product_allergens")
            for (allergen in entryAllergens) {
                val gdaRow = LayoutInflater.from(this).inflate(R.layout.recipe_nutrition_row, null, false)
                gdaRow.findViewById<TextView>(R.id.recipeNutritionName).text = languageTrigger(allergen.containment_level)
                gdaRow.findViewById<TextView>(R.id.recipeNutritionAmount).text = allergen.name
                findViewById<LinearLayout>(R.id.product_allergens_list).addView(gdaRow)
            }
        }
    }

    /**
     * An empty description hides the container, but the text and title are still set, so the views
     * always reflect the current product.
     */
    private fun showDescription(entry: Entry) {
        var description = viewModel.getDescription(this, entry)

        if (description.isEmpty()) {
            findViewById<LinearLayout>(R.id.productDescriptionContainer).visibility = View.GONE
        } else {
            findViewById<LinearLayout>(R.id.productDescriptionContainer).visibility = View.VISIBLE
        }
        findViewById<TextView>(R.id.productDescription).text = description
        findViewById<TextView>(R.id.productDescriptionTitle).text = languageTrigger("product_description")
    }

    /**
     * Labels appear in a horizontal RecyclerView with a new EntryLabelsAdapter on each refresh.
     */
    private fun showLabels(entry: Entry) {
        val entryLabels = entry.entryLabels

        if (entryLabels == null || entryLabels.isEmpty()) {
            findViewById<LinearLayout>(R.id.productLabelsContainer).visibility = View.GONE
        } else {
            findViewById<LinearLayout>(R.id.productLabelsContainer).visibility = View.VISIBLE
            findViewById<RecyclerView>(R.id.productLabelsImages).layoutManager = LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false)
            findViewById<RecyclerView>(R.id.productLabelsImages).adapter = EntryLabelsAdapter(entry.entryLabels)
        }
    }

    /**
     * Ingredients are parsed as HTML. API 24 and above use FROM_HTML_MODE_COMPACT, and older
     * versions use the deprecated single-argument fromHtml.
     */
    private fun showIngredients(entry: Entry) {
        val ingredients = entry.ingredients
        if (ingredients != null && ingredients.isNotEmpty()) {
            findViewById<LinearLayout>(R.id.product_ingredients_layout).visibility = View.VISIBLE
            findViewById<TextView>(R.id.product_ingredients_title).text = languageTrigger("ingredients")

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                findViewById<TextView>(R.id.product_ingredients).text = Html.fromHtml(ingredients, Html.FROM_HTML_MODE_COMPACT)
            } else {
                @Suppress("DEPRECATION")
                findViewById<TextView>(R.id.product_ingredients).text = Html.fromHtml(ingredients)
            }
        }
    }

    private fun showPreferences(entry: Entry) {
        val userPreferencesJson = JSONObject(Gson().toJson(entry.userPreferences))
        if (userPreferencesJson.length() > 0) {
            findViewById<LinearLayout>(R.id.productPreferences)?.visibility = View.VISIBLE
            findViewById<LinearLayout>(R.id.productPreferences)?.removeAllViews()
            val prefKeys = userPreferencesJson.keys()
            for (key in prefKeys) {
                showPreferenceItem(findViewById(R.id.productPreferences), key)
            }
        }
    }

    private fun showPreferenceItem(product_preferences: LinearLayout?, key: String) {
        val resourceName = getLocalizedName(key)
        if (resourceName != 0) {
            val cellView = LayoutInflater.from(this).inflate(R.layout.preference_cell, null, false)
            cellView.findViewById<TextView>(R.id.preference_name).text = resources.getText(resourceName)
            Picasso.with(this).load(getIconResource(key)).noFade().into(cellView.findViewById<View>(R.id.preference_icon) as ImageView)
            product_preferences?.addView(cellView)
        }
    }

    /**
     * The URL is IMAGE_DOMAIN followed by "/images/labels/entry_warning_pictograms/" and the key,
     * and Picasso loads it.
     */
    private fun getWarningIconResource(key: String): String {
        return InternalConfig.IMAGE_DOMAIN+"/images/labels/"+ "entry_warning_pictograms/" +key
    }

    private fun getIconResource(key: String): Int {
        return resources.getIdentifier(key, "drawable", packageName)
    }

    private fun getLocalizedName(key: String): Int {
        return resources.getIdentifier("pref_$key", "string", packageName)
    }

    /**
     * Shared by the four availability callbacks: both availability rows are shown and locationIv
     * is hidden. showPtProductView does the reverse.
     */
    private fun showAvailabilityViews() {
        findViewById<LinearLayout>(R.id.availabilityOnline).visibility = View.VISIBLE
        findViewById<LinearLayout>(R.id.storeAvailability).visibility = View.VISIBLE
        findViewById<ImageView>(R.id.locationIv).visibility = View.GONE
    }

    override fun showOnlineAvailable() {
        showAvailabilityViews()
        findViewById<TextView>(R.id.availabilityOnlineText).text = getString(R.string.availaible_online_text)
        findViewById<ImageView>(R.id.availabilityOnlineIcon).setImageResource(R.drawable.green)
    }

    override fun showOnlineNotAvailable() {
        showAvailabilityViews()
        findViewById<TextView>(R.id.availabilityOnlineText).text = getString(R.string.unavailaible_online_text)
        findViewById<ImageView>(R.id.availabilityOnlineIcon).setImageResource(R.drawable.red)
    }

    /**
     * locationText is shown only when the product is available in store.
     */
    override fun showInStoreAvailable() {
        showAvailabilityViews()
        findViewById<TextView>(R.id.locationText).visibility = View.VISIBLE
        findViewById<TextView>(R.id.availabilityStoreText).text = getString(R.string.availaible_instore_text)
        findViewById<ImageView>(R.id.availabilityStoreIcon).setImageResource(R.drawable.green)
    }

    override fun showInStoreNotAvailable() {
        showAvailabilityViews()
        findViewById<TextView>(R.id.locationText).visibility = View.GONE
        findViewById<TextView>(R.id.availabilityStoreText).text = getString(R.string.unavailaible_instore_text)
        findViewById<ImageView>(R.id.availabilityStoreIcon).setImageResource(R.drawable.red)
    }

    override fun showPtProductView() {
        findViewById<LinearLayout>(R.id.availabilityOnline).visibility = View.GONE
        findViewById<LinearLayout>(R.id.storeAvailability).visibility = View.GONE
        findViewById<ImageView>(R.id.locationIv).visibility = View.VISIBLE
        findViewById<TextView>(R.id.locationText).visibility = View.VISIBLE
    }

    /**
     * Taps on the location bar go to the view model's handleLocationClick with this entry.
     */
    override fun showLocationView(entry: Entry) {
        findViewById<LinearLayout>(R.id.locationBar).visibility = View.VISIBLE
        findViewById<LinearLayout>(R.id.locationBar).setOnClickListener{ viewModel.handleLocationClick(this, entry)}
        findViewById<TextView>(R.id.locationText).text = viewModel.getLocationName(entry)
        findViewById<LinearLayout>(R.id.locationBar).findViewById<ImageView>(R.id.chevron).visibility = View.VISIBLE
    }

    /**
     * This runs once from onCreate with the entry that was passed in and again in each
     * refreshView. In cart mode the price set here is later replaced by the cart-aware price from
     * updateAmountInSelector. The deposit line appears only when totalDeposit is both non-null and
     * non-zero.
     */
    private fun setupInitialExistingFields(entry: Entry) {
        findViewById<TextView>(R.id.productName).text = viewModel.getEntryName(entry)
        findViewById<TextView>(R.id.productPrice).text = PriceUtil.getDisplayableCompPrice(entry)
        findViewById<TextView>(R.id.productEan).text  = viewModel.getEntryEan(entry)
        findViewById<TextView>(R.id.productQuantity).text = viewModel.getEntryQuantity(entry)
        findViewById<TextView>(R.id.productCompPrice).text = viewModel.getEntryCompPrice(entry)
        if (entry.totalDeposit != null && entry.totalDeposit != 0.0) {
            val depositValue = "${languageTrigger("deposit_incl")} ${viewModel.getProductDeposit(entry)}"
            findViewById<TextView>(R.id.productDeposit).text = depositValue
            findViewById<TextView>(R.id.productDeposit).visibility = View.VISIBLE
        } else {
            findViewById<TextView>(R.id.productDeposit).visibility = View.GONE
        }
        findViewById<TextView>(R.id.productSubName).text = viewModel.getEntryBrandName(entry)

        if (!viewModel.isProductAvailable(entry)) {
            findViewById<TextView>(R.id.productPrice).visibility = View.GONE
            findViewById<TextView>(R.id.productCompPrice).visibility = View.GONE
        }
    }

    /**
     * The enter transition is postponed until Picasso reports success or error, and both callbacks
     * resume it, so it never stays postponed. The transition name is entry.ean, the same name
     * openDetailActivity gives the source image.
     */
    private fun startupImageTransition() {
        supportPostponeEnterTransition()
        findViewById<ImageView>(R.id.productImage)
            .let { ViewCompat.setTransitionName(it, entry.ean) }
        Picasso.with(this)
            .load(entry.entryImage)
            .placeholder(R.drawable.ic_product_placeholder)
            .noFade()
            .into(findViewById<ImageView>(R.id.productImage),
                object : Callback {
                    override fun onSuccess() {
                        supportStartPostponedEnterTransition()
                    }

                    override fun onError() {
                        supportStartPostponedEnterTransition()
                    }
                })
    }

    /**
     * When there are no attributes, the section is left hidden. Otherwise the four non-KT blocks
     * are hidden and the attributes list is shown with a fresh adapter.
     */
    private fun showKtPropertiesInfo(entry: Entry) {
        if (entry.productAttributes == null || entry.productAttributes!!.isEmpty()) {
            hideSectionProperties = true
        } else {
            hideSectionProperties = false
            showNonKtPropertiesInfoViews(false)
            findViewById<RecyclerView>(R.id.attributesList).visibility = View.VISIBLE
            findViewById<RecyclerView>(R.id.attributesList).layoutManager = LinearLayoutManager(this)
            findViewById<RecyclerView>(R.id.attributesList).adapter = ProductAttributesAdapter(entry.productAttributes)
        }
    }

    /**
     * The same visibility is applied to all eight title and list views of the non-KT blocks.
     */
    private fun showNonKtPropertiesInfoViews(toShow: Boolean) {
        findViewById<TextView>(R.id.classificationTitle).visibility = toShow.toViewVisibility()
        findViewById<LinearLayout>(R.id.classificationList).visibility = toShow.toViewVisibility()
        findViewById<TextView>(R.id.packagingTitle).visibility = toShow.toViewVisibility()
        findViewById<LinearLayout>(R.id.packagingList).visibility = toShow.toViewVisibility()
        findViewById<TextView>(R.id.temperatureTitle).visibility = toShow.toViewVisibility()
        findViewById<LinearLayout>(R.id.temperatureList).visibility = toShow.toViewVisibility()
        findViewById<TextView>(R.id.measurementsTitle).visibility = toShow.toViewVisibility()
        findViewById<LinearLayout>(R.id.measurementsList).visibility = toShow.toViewVisibility()

    }
    /**
     * The source image gets entry.ean as its transition name, which has just been set, and that
     * name is used for the shared-element animation. When there is no image, the activity starts
     * without a transition.
     */
    fun openDetailActivity(activity: Activity, productImage : ImageView?, entry: Entry) {
        val intent = Intent(activity, ProductDetailActivity::class.java)
        intent.putExtra("entry", entry)
        if (productImage == null) {
            activity.startActivity(intent)
        } else {
            productImage.let { ViewCompat.setTransitionName(it, entry.ean) }
            intent.putExtra("TRANSITION_NAME", ViewCompat.getTransitionName(productImage))
            val transitionName = ViewCompat.getTransitionName(productImage)!!
            val options = ActivityOptionsCompat.makeSceneTransitionAnimation(activity, productImage, transitionName)
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                activity.startActivity(intent, options.toBundle())
            } else {
                activity.startActivity(intent)
            }
        }
    }

    override fun onResume() {
        super.onResume()
        viewModel.attachView(this)
    }

    /**
     * The view is detached before super.onDestroy so that later view model callbacks do not reach
     * a destroyed activity.
     */
    override fun onDestroy() {
        viewModel.detachView()
        super.onDestroy()
    }

    /**
     * The network monitor starts here and is unregistered in onStop. The recommendations list is
     * refreshed each time the screen becomes visible again.
     */
    override fun onStart() {
        super.onStart()
        initNetworkMonitor()
        productRecommendationView?.refreshList()
    }

    override fun onStop() {
        super.onStop()
        unregisterReceiver(broadcastReceiver)
    }

    /**
     * This is called in both modes. The dialog is hidden when show is false. With a null order,
     * orderId shows the text "null", but the dialog holding it is hidden. Apply opens the order
     * details with true, and tapping the id opens them with the default argument.
     */
    private fun showOrderModifyDialog(show: Boolean) {
        findViewById<View>(R.id.orderModifyDialog).visibility = show.toViewVisibility()
        findViewById<TextView>(R.id.orderId).text = order?.vendorId.toString()
        findViewById<AppCompatButton>(R.id.cancelChanges).setOnClickListener { showEditCancelConfirmation() }
        findViewById<AppCompatButton>(R.id.applyChanges).setOnClickListener { launchOrderDetailActivity(order,true) }
        findViewById<LinearLayout>(R.id.orderIdLlt).setOnClickListener { launchOrderDetailActivity(order) }
    }

    /**
     * The activity always finishes with RESULT_OK and puts the order, which may be null, under
     * "order_key", so the caller receives any in-memory edits. super.onBackPressed is not called.
     */
    override fun onBackPressed() {
        val resultIntent = Intent()
        resultIntent.putExtra("order_key", order)
        setResult(Activity.RESULT_OK, resultIntent)
        finish()
    }

    /**
     * Cancelling opens the order details with false, the opposite of applyChanges, which passes
     * true.
     */
    override fun cancelChanges() {
        launchOrderDetailActivity(order,false)
    }
}
