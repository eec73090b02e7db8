/*
 * Binds product entries into RecyclerView cells: it sizes the image and info areas from the
 * display type, shows cart quantity and price, and sets the favourite, aisle location and
 * restriction badges. It works in one of two modes. With no order, quantities come from
 * eanToCartItem, a map built from the saved cart, and the plus and minus buttons update it through
 * async CartUtil calls. With an order, the order's own entries are edited in place and the row is
 * rebound. Favourites are parsed from shared-preferences JSON and toggled through network calls.
 * All subscriptions join one CompositeDisposable that is cleared when the adapter is detached.
 */
package foodie.products

import android.app.Activity
import android.content.Intent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.animation.Animation
import android.view.animation.ScaleAnimation
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.Toast
import androidx.core.app.ActivityOptionsCompat
import androidx.core.view.ViewCompat
import androidx.recyclerview.widget.RecyclerView
import com.lordalio.Foodie.R
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.squareup.picasso.Picasso
import foodie.animation.FoodieAnimation
import foodie.apiresponses.cart.ShoppingItem
import foodie.apiresponses.entry.Entry
import foodie.apiresponses.order.Order
import foodie.cart.CartDataUtil
import foodie.cart.CartUtil
import foodie.config.Constants
import foodie.extensions.join
import foodie.models.Dimension
import foodie.productdetails.ProductDetailActivity
import foodie.util.EntryUtil
import foodie.util.FoodieApiUtil
import foodie.util.FoodieImageUtil
import foodie.util.PriceUtil
import foodie.util.SharedPrefsUtil
import foodie.util.StoreUtil
import foodie.util.UserUtil
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.schedulers.Schedulers

/**
 * isDefault forces the grid display type and keeps the subtitle and description views as they are.
 * setDynamicCellWidth makes each inflated cell match the parent's width. Passing an order switches
 * every quantity action from the cart to that order.
 */
open class ProductRecyclerAdapter(
        private val context: Activity,
        private val entryList: List<Entry>,
        private val layoutResource: Int,
        private val setDynamicCellWidth: Boolean,
        private val isDefault: Boolean,
        private var order: Order? = null) : RecyclerView.Adapter<RecyclerViewHolders>() {

    /**
     * Null until setFavoriteProducts parses the stored JSON. The contains check in bindItem treats
     * null as not a favourite.
     */
    private var favouriteProducts: List<Entry>? = null
    private val sharedPrefUtil = SharedPrefsUtil(context)
    private val userUtil = UserUtil(context)
    private val entryUtil = EntryUtil()
    private val foodieApiUtil = FoodieApiUtil(context)
    private val cartDataUtil = CartDataUtil(context)

    /**
     * Holds every cart and favourite subscription, so detaching the adapter can stop their
     * callbacks from touching rows.
     */
    private val subscription = CompositeDisposable()
    /**
     * Keyed by EAN. setProductsAddedCount rebuilds it wholesale, and the plus and minus callbacks
     * patch single keys. It is read only when order is null.
     */
    private var eanToCartItem: MutableMap<String, ShoppingItem> = mutableMapOf()

    /**
     * Chooses among Constants.ProductDisplayType values, and drives the image sizes, the info bar
     * placement and the description visibility.
     */
    private var displayType: Int = 0

    /**
     * Highest position animated so far. It starts at -1 so that position 0 animates too.
     */
    private var lastPosition: Int

    init {
        setFavoriteProducts()
        setProductsAddedCount()
        // A default adapter always uses grid. Otherwise the user's saved list sort type picks the
        // layout.
        displayType = if (isDefault) Constants.ProductDisplayType.grid else sharedPrefUtil.productListSortType
        lastPosition = -1
    }

    /**
     * Every row is rebound, so quantities and prices are re-read from the new order's entries.
     */
    fun updateOrder(modifiedOrder: Order) {
        this.order = modifiedOrder
        notifyDataSetChanged()
    }

    override fun onBindViewHolder(holder: RecyclerViewHolders, position: Int) {
        val entry = entryList[position]
        bindItem(entry, position, holder)
    }

    /**
     * Runs for every bind of a recycled holder. It sets text, visibility and click listeners, and
     * the listeners capture this row's entry and holder.
     */
    private fun bindItem(entry: Entry, position: Int, holder: RecyclerViewHolders) {
        holder.productName.text = entry.displayName
        if (entry.brandName != null) {
            holder.productSubName.text = entry.brandName
            holder.productSubName.visibility = View.VISIBLE
        }
        if (entry.brandName == null && !isDefault) {
            holder.productSubName.visibility = View.GONE
        }

        // A row with a location shows its aisle text and hides the chevron. Without one, the whole
        // bar is gone.
        if (entry.hasAnyProductLocation()) {
            holder.locationBar.visibility = View.VISIBLE
            holder.locationText.text = entry.aisleText
            holder.chevron.visibility = View.GONE
        } else {
            holder.locationBar.visibility = View.GONE
        }

        Picasso.with(holder.itemView.context)
                .load(entry.entryImage)
                .placeholder(R.drawable.ic_product_placeholder)
                .into(holder.productImage)

        if (favouriteProducts?.contains(entry) == true) {
            holder.favoriteButton.setImageResource(R.drawable.ic_fave_selected)
        } else {
            holder.favoriteButton.setImageResource(R.drawable.ic_fave_normal)
        }

        // Layout params are recomputed on every bind from displayType and the screen width, so one
        // adapter can serve list, large and grid layouts.
        holder.imageFrame.layoutParams = getImageFrameLayoutParams(holder.imageFrame)
        holder.productImage.layoutParams = getImageLayoutParams(holder.productImage)
        holder.infoBar.layoutParams = getInfoBarLayoutParams(holder.infoBar, holder)

        holder.plusButton.setOnClickListener(plusButtonClick(entry, holder))
        holder.minusButton.setOnClickListener(minusButtonClick(entry, holder))

        // The EAN doubles as the shared-element transition name that productImageClick hands to
        // the detail screen.
        ViewCompat.setTransitionName(holder.productImage, entry.ean)
        holder.setOnClickListener(productImageClick(entry, holder))

        holder.locationBar.setOnClickListener(locationClick(entry))
        holder.favoriteButton.setOnClickListener(favoriteButtonClick(entry, position))

        // Cart mode looks up the saved cart item by EAN. Order mode searches the order's entries
        // instead. A miss in either case shows the zero-quantity price.
        if (order == null) {
            val cartItem = eanToCartItem[entry.ean]
            if (cartItem != null) {
                holder.quantityInCart.text = CartUtil.resolveAmount(entry, cartItem)
                holder.productPrice.text = CartUtil.getCurrentPrice(cartItem)
                // Only measured products show a unit next to the quantity. Other classes keep
                // whatever unit text the view already had.
                if (entry.productClass.equals("measured")) {
                    holder.productUnit.text = entry.unitOfMeasure
                }
                showQuantityControl(holder, false)
            } else {
                setEntryPriceWithZeroQuantity(holder, entry)
            }
            setProductDescLayout(entry, holder)
        } else {
            // The first order entry with a matching EAN wins. Its amount is resolved against the
            // order's own entry object.
            val orderEntry = order?.entries?.firstOrNull { it.entry.ean == entry.ean }
            if (orderEntry != null) {
                holder.quantityInCart.text = CartUtil.resolveAmount(orderEntry.entry, orderEntry)
                holder.productPrice.text = CartUtil.getCurrentPrice(orderEntry)
                showQuantityControl(holder, false)
            } else {
                setEntryPriceWithZeroQuantity(holder, entry)
            }
        }

        // These availability views are reset to the same state on every bind, whatever the entry
        // holds.
        holder.availabilityOnline.visibility = View.GONE
        holder.storeAvailability.visibility = View.GONE
        holder.locationIv.visibility = View.VISIBLE
        holder.locationText.visibility = View.VISIBLE

        // The energy badge appears only when the energy info has a non-blank image id, which is
        // turned into a Cloudinary URL.
        if (entry.energyInfo != null && !entry.energyInfo.rightArrow.imageId.isBlank()) {
            holder.energyRlt.visibility = View.VISIBLE
            Picasso.with(context)
                    .load(FoodieImageUtil.getCloudinaryImageUrl(entry.energyInfo.rightArrow.imageId))
                    .into(holder.energyClassIv)
        } else {
            holder.energyRlt.visibility = View.GONE
        }

        if (entry.containsAlcohol) {
            holder.ageRestrictionIv.visibility = View.VISIBLE
        } else {
            holder.ageRestrictionIv.visibility = View.GONE
        }

        if (entry.orderable) {
            holder.notOrderableIv.visibility = View.GONE
        } else {
            holder.notOrderableIv.visibility = View.VISIBLE
        }
        if (entry.deliverable) {
            holder.notDeliverableIv.visibility = View.GONE
        } else {
            holder.notDeliverableIv.visibility = View.VISIBLE
        }
    }

    /**
     * Collapses the quantity control without animation and shows the list price. For every product
     * class except package, the price text is then overwritten with the comparison price. The
     * comparison price also goes into the old-price view in parentheses, or as empty text when it
     * is empty.
     */
    private fun setEntryPriceWithZeroQuantity(holder: RecyclerViewHolders, entry: Entry) {
        hideQuantityControl(holder, false)
        holder.productPrice.text = PriceUtil.getDisplayableEntryPrice(entry)
        if (!entry.productClass.equals("package")) {
            holder.productPrice.text = PriceUtil.getDisplayableCompPrice(entry)
        }

        val displayableCompPrice = PriceUtil.getDisplayableCompPrice(entry)
        holder.productOldPrice.text = if(displayableCompPrice.isNotEmpty()) "($displayableCompPrice)" else ""
        holder.productOldPrice.visibility = View.VISIBLE
    }

    /**
     * There is only one view type. When setDynamicCellWidth is set, the inflated layout's params
     * are replaced with match-parent width and wrap-content height.
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerViewHolders {
        val itemView: View = LayoutInflater.from(parent.context)
                .inflate(layoutResource, parent, false)
        if (setDynamicCellWidth) {
            itemView.layoutParams = RecyclerView.LayoutParams(RecyclerView.LayoutParams.MATCH_PARENT, RecyclerView.LayoutParams.WRAP_CONTENT)
        }
        return RecyclerViewHolders(itemView)
    }

    /**
     * Only re-reads the preferences. The caller must notify the adapter before rows show the new
     * state.
     */
    fun refreshFavoriteList() {
        setFavoriteProducts()
    }

    /**
     * Rebuilds the EAN map from the stored cart without notifying, so rows update only when they
     * are next bound.
     */
    fun refreshCounts() {
        setProductsAddedCount()
    }

    private fun setFavoriteProducts() {
        val favouriteProductsJson = sharedPrefUtil.favouriteProducts
        // The TypeToken keeps the generic element type, so Gson builds Entry objects instead of
        // maps.
        val listType = object : TypeToken<ArrayList<Entry>>() {
        }.type
        this.favouriteProducts = Gson().fromJson(favouriteProductsJson, listType)
    }

    private fun setProductsAddedCount() {
        // No saved cart, or a missing message or list, gives an empty map, so every row shows zero
        // quantity.
        val shoppingItems = cartDataUtil.cartResponseAsync?.message?.shoppingList?.shoppingListItems ?: mutableListOf()
        // Items whose entry or EAN is null are dropped. If two items share an EAN, associateBy
        // keeps the last one.
        eanToCartItem = shoppingItems.filter { it.entry?.ean != null }.associateBy { it.entry.ean }.toMutableMap()
    }

    override fun getItemCount(): Int {
        return entryList.size
    }

    override fun onDetachedFromRecyclerView(recyclerView: RecyclerView) {
        super.onDetachedFromRecyclerView(recyclerView)
        // clear disposes pending calls but leaves the container usable if the adapter is attached
        // again.
        subscription.clear()
    }

    @Suppress("unused")
    private fun setAnimation(viewToAnimate: View, position: Int) {
        // If the bound view wasn't previously displayed on screen, it's animated
        if (position > lastPosition) {
            // Scales the view from zero to full size around its centre over 500 ms. It runs only
            // for positions beyond lastPosition, so scrolling back up does not replay the
            // animation.
            val anim = ScaleAnimation(0.0f, 1.0f, 0.0f, 1.0f,
                    Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF,
                    0.5f)
            anim.duration = 500
            viewToAnimate.startAnimation(anim)
            lastPosition = position
        }
    }

    /**
     * Mutates and returns the frame's existing RelativeLayout params, sized by
     * getImageFrameLayoutDimension.
     */
    private fun getImageFrameLayoutParams(fl: RelativeLayout): RelativeLayout.LayoutParams {
        val layoutParams = fl.layoutParams as RelativeLayout.LayoutParams
        layoutParams.width = getImageFrameLayoutDimension().width
        layoutParams.height = getImageFrameLayoutDimension().height
        return layoutParams
    }

    private fun getImageLayoutParams(iw: ImageView): RelativeLayout.LayoutParams {
        val layoutParams = iw.layoutParams as RelativeLayout.LayoutParams
        // In large mode the image keeps its layout width. Only the height is forced.
        if (displayType != Constants.ProductDisplayType.large) {
            layoutParams.width = getImageDimension().width
        }
        layoutParams.height = getImageDimension().height
        return layoutParams
    }

    /**
     * A default adapter matches the frame width and stacks the bar below the image. In list mode
     * the bar sits to the right of the image with 100 px left padding, and its width is the screen
     * minus the frame. For example, a 1080 px screen gives 1080 − 360 = 720. Other modes stack the
     * bar below the image.
     */
    private fun getInfoBarLayoutParams(linearLayout: LinearLayout, holder: RecyclerViewHolders): RelativeLayout.LayoutParams {
        val layoutParams = linearLayout.layoutParams as RelativeLayout.LayoutParams
        if (isDefault) {
            layoutParams.width = holder.imageFrame.layoutParams.width
            layoutParams.addRule(RelativeLayout.BELOW, R.id.image_frame)
        } else if (displayType == Constants.ProductDisplayType.list) {
            linearLayout.setPadding(100, 0, 0, 0)
            layoutParams.width = (context.resources.displayMetrics.widthPixels -
                    getImageFrameLayoutDimension().width)
            layoutParams.height = LinearLayout.LayoutParams.WRAP_CONTENT
            layoutParams.addRule(RelativeLayout.RIGHT_OF, R.id.image_frame)
        } else {
            layoutParams.addRule(RelativeLayout.BELOW, R.id.image_frame)
        }
        return layoutParams
    }

    /**
     * The frame is square. On a 1080 px-wide screen it is 360 in list mode, 1080 in large mode and
     * 540 otherwise.
     */
    private fun getImageFrameLayoutDimension(): Dimension {
        return when (displayType) {
            Constants.ProductDisplayType.list -> Dimension(context.resources.displayMetrics.widthPixels / 3,
                    context.resources.displayMetrics.widthPixels / 3)
            Constants.ProductDisplayType.large -> Dimension(context.resources.displayMetrics.widthPixels,
                    context.resources.displayMetrics.widthPixels)
            else -> Dimension(context.resources.displayMetrics.widthPixels / 2,
                    context.resources.displayMetrics.widthPixels / 2)
        }
    }

    /**
     * The image is square too, inset from the frame. With a 1080 px screen it is 360 in list mode
     * (no inset), 980 in large mode and 440 in grid mode.
     */
    private fun getImageDimension(): Dimension {
        return when (displayType) {
            Constants.ProductDisplayType.list -> Dimension(context.resources.displayMetrics.widthPixels / 3,
                    context.resources.displayMetrics.widthPixels / 3)
            Constants.ProductDisplayType.large -> Dimension(context.resources.displayMetrics.widthPixels - 100,
                    context.resources.displayMetrics.widthPixels - 100)
            else -> Dimension(context.resources.displayMetrics.widthPixels / 2 - 100,
                    context.resources.displayMetrics.widthPixels / 2 - 100)
        }
    }

    /**
     * Only list mode shows a description, and only when it is non-blank. Grid and large modes hide
     * it unless the adapter is default, in which case the views are left alone.
     */
    private fun setProductDescLayout(entry: Entry, holder: RecyclerViewHolders) {
        if (displayType == Constants.ProductDisplayType.list) {
            if (entry.description != null && !entry.description.isBlank()) {
                holder.productDescWrapper.visibility = View.VISIBLE
                holder.productDesc.visibility = View.VISIBLE
                holder.productDesc.text = entry.description
            } else {
                holder.productDescWrapper.visibility = View.GONE
                holder.productDesc.visibility = View.GONE
            }
        } else if (!isDefault) {
            holder.productDescWrapper.visibility = View.GONE
            holder.productDesc.visibility = View.GONE
        }
    }

    /**
     * In cart mode the add runs on the io scheduler and the result arrives on the main thread,
     * where it updates the map and the row's quantity and price. Meanwhile, if the controller was
     * collapsed, it expands at once, and a measured product shows its quantity increment, such as
     * 0.5, before the server answers. In order mode an existing entry is incremented. A missing
     * one is inserted at index 0 as a new shopping item, and the row is then rebound from the
     * order.
     */
    private fun plusButtonClick(entry: Entry, holder: RecyclerViewHolders): View.OnClickListener {
        return View.OnClickListener {
            if (order == null) {
                CartUtil.addItemAndSubscribe(context, entry)
                        .subscribeOn(Schedulers.io())
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribe { item ->
                            if (item.isPresent) {
                                eanToCartItem[entry.ean] = item.get()
                                val cartItem = item.get()
                                holder.quantityInCart.text = CartUtil.resolveAmount(entry, cartItem)
                                holder.productPrice.text = CartUtil.getCurrentPrice(cartItem)
                            }
                        } join subscription
                // INVISIBLE is the state hideQuantityControl leaves after a zero quantity, so this
                // marks the first add for the row.
                if (holder.expandedQuantityController.visibility == View.INVISIBLE) {
                    if (entry.productClass.equals("measured")) {
                        holder.quantityInCart.text = entry.quantityIncrement.toString()
                        holder.productUnit.text = entry.unitOfMeasure
                    }
                    showQuantityControl(holder, true)
                }
            } else {
                val orderEntry = order?.entries?.firstOrNull { it.entry.ean == entry.ean }
                if (orderEntry != null) {
                    orderEntry.updateAmount(true)
                    notifyItemChanged(holder.adapterPosition)
                } else {
                    order?.entries?.add(0, entry.createShoppingItem())
                    notifyItemChanged(holder.adapterPosition)
                }
            }
        }
    }

    /**
     * In cart mode an empty result means the item left the cart. It is dropped from the map, and
     * the control collapses back to the list price. In order mode amounts under 0.01 count as zero
     * and remove the entry. If the product is not in the order at all, the click does nothing.
     */
    private fun minusButtonClick(entry: Entry, holder: RecyclerViewHolders): View.OnClickListener {
        return View.OnClickListener {
            if (order == null) {
                CartUtil.removeItemAndSubscribe(context, entry)
                        .subscribeOn(Schedulers.io())
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribe { item ->
                            if (item.isPresent) {
                                eanToCartItem[entry.ean] = item.get()
                                val cartItem = item.get()
                                holder.quantityInCart.text = CartUtil.resolveAmount(entry, cartItem)
                                holder.productPrice.text = CartUtil.getCurrentPrice(cartItem)
                            } else {
                                eanToCartItem.remove(entry.ean)
                                hideQuantityControl(holder, true)
                                setEntryPriceWithZeroQuantity(holder, entry)
                            }
                        } join subscription
            } else {
                val orderEntry = order?.entries?.firstOrNull { it.entry.ean == entry.ean }
                if (orderEntry != null) {
                    orderEntry.updateAmount(false)
                    if (orderEntry.amount < 0.01) {
                        order?.entries?.remove(orderEntry)
                        hideQuantityControl(holder, true)
                        setEntryPriceWithZeroQuantity(holder, entry)
                    } else {
                        orderEntry.amount = orderEntry.amount
                        holder.productPrice.text = CartUtil.getCurrentPrice(orderEntry)
                    }
                    // A rebind re-reads the order, so it refreshes the row even after the manual
                    // view changes above.
                    notifyItemChanged(holder.adapterPosition)
                }
            }
        }
    }

    /**
     * The quantity control and the restrictions icon take turns. Showing one hides the other.
     */
    private fun showQuantityControl(holder: RecyclerViewHolders, animate: Boolean) {
        if (animate) {
            FoodieAnimation.horizontalLeftToRightExpandAnimation(holder.expandedQuantityController)
        } else {
            holder.expandedQuantityController.visibility = View.VISIBLE
        }
        holder.restrictionsIconRlt.visibility = View.GONE
    }

    /**
     * Resets the quantity text to 1, ready for the next add, and brings back the restrictions
     * icon. The INVISIBLE state is what plusButtonClick tests.
     */
    private fun hideQuantityControl(holder: RecyclerViewHolders, animate: Boolean) {
        if (animate) {
            FoodieAnimation.horizontalRightToLeftCollapseAnimation(holder.expandedQuantityController)
        } else {
            holder.expandedQuantityController.visibility = View.INVISIBLE
        }
        holder.quantityInCart.text = "1"
        holder.restrictionsIconRlt.visibility = View.VISIBLE
    }

    /**
     * Passes the entry, its transition name and the current order to the detail screen, starting
     * it with request code 100. The non-null assertion relies on the EAN set as the transition
     * name during bind.
     */
    private fun productImageClick(entry: Entry, holder: RecyclerViewHolders): View.OnClickListener {
        return View.OnClickListener {
            val intent = Intent(context, ProductDetailActivity::class.java)
            intent.putExtra("entry", entry)
            intent.putExtra("TRANSITION_NAME", ViewCompat.getTransitionName(holder.productImage))
            intent.putExtra("order_key", order)

            val options = ActivityOptionsCompat.makeSceneTransitionAnimation(context,
                    holder.productImage,
                    ViewCompat.getTransitionName(holder.productImage)!!)
            context.startActivityForResult(intent, 100, options.toBundle())
        }
    }

    /**
     * The click target is the favourite button itself, so the cast to ImageView matches the view
     * the listener was set on.
     */
    private fun favoriteButtonClick(product: Entry, position: Int): View.OnClickListener {
        return View.OnClickListener { it ->
            val favoriteButton = it as ImageView
            updateFavorite(favoriteButton, product, position) }
    }

    private fun updateFavorite(favoriteButton: ImageView, product: Entry, position: Int) {
        // Whether the product is already in favouriteProducts decides between the add call and the
        // remove call.
        if (!userUtil.isFavourite(favouriteProducts, product)) {
            addEntryFavorite(favoriteButton, product, position)
        } else {
            removeEntryFavorite(favoriteButton, product, position)
        }
    }

    /**
     * Only status 200 counts as success and flips the favourite state. Any other status shows a
     * short error toast and leaves the icon unchanged.
     */
    private fun addEntryFavorite(favoriteButton: ImageView, product: Entry, position: Int) {
        (entryUtil.addEntryFavorite(product, foodieApiUtil)
                .subscribe { fobResponse ->
                    if (fobResponse.status == 200) {
                        onPostFavourite(favoriteButton, product, position)
                    } else {
                        Toast.makeText(context, context.getText(R.string.error_perform_action),
                                Toast.LENGTH_SHORT).show()
                    }
                }) join subscription
    }

    /**
     * Mirrors addEntryFavorite. A 200 response toggles the state back, and anything else shows the
     * same error toast.
     */
    private fun removeEntryFavorite(favoriteButton: ImageView, product: Entry, position: Int) {
        (entryUtil.removeEntryFavorite(product, foodieApiUtil)
                .subscribe { fobResponse ->
                    if (fobResponse.status == 200) {
                        onPostFavourite(favoriteButton, product, position)
                    } else {
                        Toast.makeText(context, context.getText(R.string.error_perform_action),
                                Toast.LENGTH_SHORT).show()
                    }
                }) join subscription
    }

    private fun onPostFavourite(favoriteButton: ImageView, product: Entry, position: Int) {
        // Runs before the list is changed, so membership still reflects the old state. A
        // successful add therefore yields true and selects the filled icon.
        val isNewFavourite = !userUtil.isFavourite(favouriteProducts, product)
        val updatedImageId = if (isNewFavourite) R.drawable.ic_fave_selected else R.drawable.ic_fave_normal
        product.favourite = !product.favourite
        favoriteButton.setImageResource(updatedImageId)
        if (isNewFavourite) {
            userUtil.addFavoriteProduct(favouriteProducts, product)
        } else {
            userUtil.removeFavoriteProduct(favouriteProducts, product)
        }
        // Rebinds the row so the icon is recomputed from favouriteProducts.
        notifyItemChanged(position)
    }

    /**
     * A StoreUtil is created on every bind. The indoor map intent is built only when the location
     * bar is tapped.
     */
    private fun locationClick(entry: Entry): View.OnClickListener {
        val storeUtil = StoreUtil(context)
        return View.OnClickListener { context.startActivity(storeUtil.getIndoorMapIntent(entry)) }
    }
}
