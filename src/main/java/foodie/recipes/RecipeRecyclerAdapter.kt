/*
 * Shows recipes in a RecyclerView, with each row sized by a display type read from preferences and
 * bound only after the user's favourite recipes are fetched asynchronously. onCreateViewHolder
 * sets the adapter-wide sortType. Once favourites arrive on the main thread, onBindViewHolder
 * stores them and the holder in shared fields, and bindItem and its layout helpers then read those
 * fields. Tapping a row's image opens RecipeDetailActivity with a shared-element transition. The
 * favourite button flips the state locally through onPostFavourite before calling the add or
 * remove API, and rows scale in the first time a position past the furthest animated one is bound.
 */
package foodie.recipes

import android.app.Activity
import android.content.Intent
import android.os.Build
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.animation.Animation
import android.view.animation.ScaleAnimation
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.Toast

import androidx.core.app.ActivityOptionsCompat
import androidx.core.view.ViewCompat
import androidx.recyclerview.widget.RecyclerView

import com.lordalio.Foodie.R
import com.squareup.picasso.Picasso

import foodie.apiresponses.recipe.Recipe
import foodie.models.Dimension
import foodie.products.RecyclerViewHolders
import foodie.util.FoodieApiUtil
import foodie.util.FoodieImageUtil
import foodie.util.RecipeUtil
import foodie.util.UserUtil
import foodie.util.Util

import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers

class RecipeRecyclerAdapter(
    val context: Activity,
    var recipeList: List<Recipe>,
    val layoutResource: Int,
    val setDynamicCellWidth: Boolean,
    val isDefault: Boolean
) : RecyclerView.Adapter<RecyclerViewHolders>() {
    val userUtil: UserUtil = UserUtil(context)
    val foodieApiUtil: FoodieApiUtil = FoodieApiUtil(context)
    /**
     * Called after each local favourite toggle in onPostFavourite, before the row is rebound.
     */
    var favouriteListListener: FavouriteListListener? = null

    /**
     * Set in every onCreateViewHolder and read by all layout helpers: 0 puts the info bar right of
     * a one-third-width image, 2 uses a full-width frame, and any other value uses a half-width
     * one.
     */
    private var sortType: Int = 0
    /**
     * Highest position animated so far; starting at -1 lets position 0 animate on its first bind.
     */
    private var lastPosition: Int = -1
    /**
     * Replaced by the latest fetch on every bind and shared by all rows; favourite checks and
     * toggles read it.
     */
    var favouriteRecipeList: List<Recipe>? = null

    /**
     * Holder of the most recent completed bind; bindItem writes through it, so it must be set just
     * before bindItem runs.
     */
    lateinit var holder: RecyclerViewHolders

    interface FavouriteListListener {
        fun onListUpdated()
    }

    override fun getItemCount(): Int {
        return this.recipeList.size
    }

    private fun getImageLayoutParams(iw: ImageView): FrameLayout.LayoutParams {
        val layoutParams = iw.layoutParams as FrameLayout.LayoutParams
        if (sortType != 2) {
            layoutParams.width = imageDimension.width
        }
        layoutParams.height = imageDimension.height
        return layoutParams
    }

    private val imageDimension: Dimension
        get() {
            return when (sortType) {
                0 -> Dimension(context.resources.displayMetrics.widthPixels / 3, context.resources.displayMetrics.widthPixels / 3)
                2 -> Dimension(context.resources.displayMetrics.widthPixels - 100, context.resources.displayMetrics.widthPixels - 100)
                else -> Dimension((context.resources.displayMetrics.widthPixels / 2) - 100, (context.resources.displayMetrics.widthPixels / 2) - 100)
            }
        }

    private fun setProductDescLayout(product: Recipe) {
        if (sortType == 0) {
            if (product.description != null && product.description!!.isNotEmpty()) {
                holder.productDescWrapper.visibility = View.VISIBLE
                holder.productDesc.visibility = View.VISIBLE
                holder.productDesc.text = product.description
            }
        } else {
            holder.productDescWrapper.visibility = View.VISIBLE
            holder.productDesc.visibility = View.VISIBLE
            holder.productDesc.text = product.description
        }
    }

    override fun onBindViewHolder(holder: RecyclerViewHolders, position: Int) {
        // Binding waits for the favourites fetch; the last observeOn puts the callback on the main
        // thread, and fetch errors are ignored, which leaves the row unbound.
        userUtil.getFavouriteRecipes()
            .observeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe({
                // Skips a stale result when the holder was recycled for another position before
                // the fetch finished.
                if (holder.adapterPosition != position) return@subscribe
                this.favouriteRecipeList = it

                this.holder = holder

                if (isDefault) {
                    // Default rows get a fixed width of 180dp.
                    holder.itemView.layoutParams.width = Util.convertDpToPixel(180f, context).toInt()
                }
                bindItem(recipeList[position], position)
                // bindItem has already animated this position and raised lastPosition to it, so
                // this call starts nothing new.
                setAnimation(holder.itemView, position)
            }, { })
    }

    /**
     * Reads the display type from preferences unless this is the default view
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerViewHolders {
        val layoutView = LayoutInflater.from(parent.context).inflate(layoutResource, parent, false)
        val preference = context.getSharedPreferences("Foodie Preferences", Activity.MODE_PRIVATE)
        // Read for each created holder; if nothing is saved, type 1 (half-width) is used.
        sortType = if (isDefault) {
            1
        } else {
            preference.getInt("product_display_type", 1)
        }
        if (setDynamicCellWidth) {
            val density = context.resources.displayMetrics.density
            // Replaces the inflated params so the cell fills the parent's width and wraps its
            // content height.
            layoutView.layoutParams = RecyclerView.LayoutParams(
                RecyclerView.LayoutParams.MATCH_PARENT,
                RecyclerView.LayoutParams.WRAP_CONTENT
            )
        }
        return RecyclerViewHolders(layoutView)
    }

    /**
     * Here is the key method to apply the animation
     */
    private fun setAnimation(viewToAnimate: View, position: Int) {
        // If the bound view wasn't previously displayed on screen, it's animated
        if (position > lastPosition) {
            // Scales from zero to full size around the view's centre over 500 ms.
            val anim: ScaleAnimation = ScaleAnimation(0.0f, 1.0f, 0.0f, 1.0f, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f)
            anim.duration = 500
            viewToAnimate.startAnimation(anim)
            lastPosition = position
        }
    }

    private fun getImageFrameLayoutParams(fl: RelativeLayout): RelativeLayout.LayoutParams {
        val layoutParams = fl.layoutParams as RelativeLayout.LayoutParams

        // Both sides are derived from the width: at 1080 px and sortType 1, the frame becomes 540
        // wide and 390 high.
        layoutParams.width = imageFrameLayoutDimension.width
        layoutParams.height = imageFrameLayoutDimension.width - 150
        return layoutParams
    }

    private fun getInfoBarLayoutParams(layout: LinearLayout): RelativeLayout.LayoutParams {
        val layoutParams = layout.layoutParams as RelativeLayout.LayoutParams
        if (sortType == 0) {
            // Example at 1080 px: 100 px left padding, width 1080 - 360 = 720, height 360, placed
            // right of the image frame.
            layout.setPadding(100, 0, 0, 0)
            layoutParams.width = context.resources.displayMetrics.widthPixels - imageFrameLayoutDimension.width
            layoutParams.height = imageFrameLayoutDimension.height
            layoutParams.addRule(RelativeLayout.RIGHT_OF, R.id.image_frame)
        } else {
            // Other types stack the info bar under the image frame.
            layoutParams.addRule(RelativeLayout.BELOW, R.id.image_frame)
        }
        return layoutParams
    }

    private val imageFrameLayoutDimension: Dimension
        get() {
            return when (sortType) {
                // At 1080 px wide, type 0 gives 360x360, type 2 gives 1080x1080 and any other type
                // gives 540x540.
                0 -> Dimension(context.resources.displayMetrics.widthPixels / 3, context.resources.displayMetrics.widthPixels / 3)
                2 -> Dimension(context.resources.displayMetrics.widthPixels, context.resources.displayMetrics.widthPixels)
                else -> Dimension(context.resources.displayMetrics.widthPixels / 2, context.resources.displayMetrics.widthPixels / 2)
            }
        }

    private fun bindItem(recipe: Recipe, position: Int) {
        holder.productDesc.text = recipe.name

        if (userUtil.isFavourite(favouriteRecipeList, recipe)) {
            holder.favoriteButton.setImageResource(R.drawable.ic_fave_selected)
        } else {
            holder.favoriteButton.setImageResource(R.drawable.icn_fave_outline)
        }

        if (isDefault) {
            // Only default rows resize the image frame.
            holder.imageFrame.layoutParams = getImageFrameLayoutParams(holder.imageFrame)
        }

        // The guid also serves as the shared-element transition name that recipeImageClick hands
        // to the detail screen.
        ViewCompat.setTransitionName(holder.productImage, recipe.guid)
        Picasso.with(holder.itemView.context)
            .load(FoodieImageUtil.getRecipeImageUrl("130x130", recipe.guid))
            .placeholder(R.drawable.ic_recipe_icon)
            .error(R.drawable.ic_recipe_icon)
            .into(holder.productImage)

        holder.setOnClickListener(recipeImageClick(recipe, holder))

        holder.infoBar.layoutParams = getInfoBarLayoutParams(holder.infoBar)

        holder.favoriteButton.setOnClickListener(
            favoriteButtonClick(recipe, position)
        )

        setAnimation(holder.itemView, position)
    }

    private fun favoriteButtonClick(recipe: Recipe, position: Int) = View.OnClickListener {
        updateFavorite(it as ImageView, recipe, position)
    }

    private fun recipeImageClick(recipe: Recipe, holder: RecyclerViewHolders) = View.OnClickListener {
        val intent = Intent(context, RecipeDetailActivity::class.java)

        // This putExtra overload needs Recipe to be Parcelable or Serializable.
        intent.putExtra("recipe", recipe)
        intent.putExtra("TRANSITION_NAME", ViewCompat.getTransitionName(holder.productImage))
        // The !! requires the transition name taken from recipe.guid to be non-null.
        val options = ActivityOptionsCompat.makeSceneTransitionAnimation(
            context,
            holder.productImage,
            ViewCompat.getTransitionName(holder.productImage)!!
        )

        // The options bundle is passed only on API 16 and later.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            context.startActivity(intent, options.toBundle())
        } else {
            context.startActivity(intent)
        }
    }

    private fun updateFavorite(favoriteButton: ImageView, recipe: Recipe, position: Int) {
        // isFavourite is the state after the toggle, worked out from the shared favourites list
        // rather than from recipe.favourite.
        val isFavourite = !userUtil.isFavourite(favouriteRecipeList, recipe)
        // The icon and local list change before the network call, so the UI updates at once.
        this.onPostFavourite(favoriteButton, recipe, position, isFavourite)
        if (isFavourite) {
            addRecipeFavorite(favoriteButton, recipe, position)
        } else {
            removeRecipeFavorite(favoriteButton, recipe, position)
        }
    }

    private fun addRecipeFavorite(
        favoriteButton: ImageView,
        recipe: Recipe,
        position: Int
    ) {
        RecipeUtil()
            .addRecipeFavorite(recipe, foodieApiUtil)
            .subscribe({
                // A non-200 status and a failed call both just show the same toast.
                if (it.status != 200) {
                    Toast.makeText(context, context.getText(R.string.error_perform_action), Toast.LENGTH_SHORT).show()
                }
            }, {
                Toast.makeText(context, context.getText(R.string.error_perform_action), Toast.LENGTH_SHORT).show()
            })
    }

    private fun removeRecipeFavorite(
        favoriteButton: ImageView,
        recipe: Recipe,
        position: Int
    ) {
        RecipeUtil()
            .removeRecipeFavorite(recipe, foodieApiUtil)
            .subscribe({
                // Same handling as adding: any non-200 status or error only shows a toast.
                if (it.status != 200) {
                    Toast.makeText(context, context.getText(R.string.error_perform_action), Toast.LENGTH_SHORT).show()
                }
            }, {
                Toast.makeText(context, context.getText(R.string.error_perform_action), Toast.LENGTH_SHORT).show()
            })
    }

    /**
     * Updates the favourite state locally and notifies the listener
     */
    private fun onPostFavourite(favoriteButton: ImageView, product: Recipe, position: Int, isFavourite: Boolean) {
        val message = if (isFavourite) R.string.product_added_favorites else R.string.product_removed_favorites

        val favoriteDrawable = if (isFavourite) R.drawable.ic_fave_selected else R.drawable.icn_fave_outline

        favoriteButton.setImageResource(favoriteDrawable)

        // Flips the flag rather than assigning isFavourite, so it matches the new state only if it
        // matched the list before.
        product.favourite = !product.favourite

        if (isFavourite) {
            // The change goes through userUtil, which receives the current shared list.
            userUtil.addFavoriteRecipe(favouriteRecipeList, product)
        } else {
            userUtil.removeFavoriteRecipe(favouriteRecipeList, product)
        }

        favouriteListListener?.onListUpdated()
        // Rebinding refetches favourites in onBindViewHolder and redraws the icon from them.
        this.notifyItemChanged(position)
    }
}
