/*
 * Shows the detail screen for one recipe. It starts from the Recipe passed in the launching
 * intent, which supplies the name, hero image and transition name, then fetches the full recipe
 * and its purchasable ingredients from the API and fills collapsible sections for ingredients,
 * instructions, nutrition and add-to-cart items. Rx streams deliver results on the main thread,
 * and refreshView builds the sections only after getRecipeDetails succeeds, because they read
 * fullRecipe. Favourite state is read from favouriteRecipes for the icon and the toggle. Adding
 * the whole recipe to the cart locks the button until a CartResponse arrives on RxBus.
 */
package foodie.recipes

import android.content.BroadcastReceiver
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.widget.Button
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView
import android.widget.Toast

import androidx.core.view.ViewCompat

import com.lordalio.Foodie.R
import com.google.android.material.snackbar.Snackbar
import com.google.gson.Gson
import com.squareup.picasso.Callback
import com.squareup.picasso.Picasso

import foodie.InternalConfig
import foodie.activityInterfaces.NetworkMonitorInterface
import foodie.apiresponses.cart.CartResponse
import foodie.apiresponses.recipe.Recipe
import foodie.apiresponses.recipe.RecipeIngredientsResponse
import foodie.cart.CartUtil
import foodie.master.MainBaseActivity
import foodie.util.FoodieImageUtil
import foodie.util.PriceUtil
import foodie.util.RecipeUtil
import foodie.util.RxBus

import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers

import java.text.DecimalFormat

import net.cachapa.expandablelayout.ExpandableLayout

import org.json.JSONObject

class RecipeDetailActivity : MainBaseActivity(), NetworkMonitorInterface, View.OnClickListener {
    lateinit var recipe: Recipe
    /**
     * Complete recipe from getRecipeDetails; lateinit, so reading it before that call succeeds
     * throws, which is why only refreshView and the add-to-cart click listener it installs read
     * it.
     */
    lateinit var fullRecipe: Recipe
    /**
     * favouriteRecipeList comes from userUtil. onUpdateFavourite updates favouriteRecipes, which the
     * icon and toggle logic read.
     */
    var favouriteRecipeList: List<Recipe>? = null
    /**
     * Locale passed to String.format when ingredient amounts are written in setupIngredients.
     */
    val locale = InternalConfig.getLocale()

    /**
     * Filled asynchronously by fetchFavouriteRecipes; it stays null until that call returns, so
     * favourite checks made earlier see null.
     */
    var favouriteRecipes: List<Recipe>? = null

    /**
     * These flags become true when a section has no data and are read by hideEmptySections; no
     * shown code sets them back to false.
     */
    var hideSectionIngredients = false
    var hideSectionInstructions = false
    var hideSectionNutritions = false
    var hideSectionAddItemsToCart = false

    /**
     * Overrides of members declared by NetworkMonitorInterface.
     */
    override var broadcastReceiver: BroadcastReceiver? = null
    override var connectionSnackbar: Snackbar? = null

    override fun onStart() {
        super<MainBaseActivity>.onStart()
        // Runs on every start, while the matching unregisterReceiver runs in onStop.
        initNetworkMonitor()
    }

    /**
     * True from the whole-recipe add-to-cart click until recipeAdded runs; it keeps CartResponse
     * events from other sources from unlocking the button.
     */
    var recipeAddToCartPressed = false

    public override fun onCreate(savedInstanceState: Bundle?) {
        super<MainBaseActivity>.onCreate(savedInstanceState)

        // Every CartResponse posted to RxBus reaches this subscriber, but recipeAdded runs only
        // while a whole-recipe add from this screen is pending.
        super.rxBusDisposable = RxBus.listen(CartResponse::class.java)
                .observeOn(AndroidSchedulers.mainThread()).subscribe { response ->
                    if (recipeAddToCartPressed) {
                        recipeAdded()
                    }
                }

        userUtil.getFavouriteRecipes()
                .observeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe { recipeList -> favouriteRecipeList = recipeList }


        val extras = intent.extras
        // The launching intent must carry a Recipe under the key "recipe"; if extras are missing,
        // the null result fails the non-null cast and onCreate throws.
        recipe = extras?.getSerializable("recipe") as Recipe
        // Must come before startupImageTransition and the other findViewById calls, which need the
        // inflated layout.
        setContentView(R.layout.recipe_detail_layout)
        startupImageTransition()
        setupInitialExistingFields(recipe)

        findViewById<FrameLayout>(R.id.closeButtonLayout).setOnClickListener { finish() }


        // favouriteRecipes is usually still null here, so this first icon is drawn without the
        // fetched list; refreshView calls this again once details arrive.
        setupLikeIcon(recipe)

        // Both requests are asynchronous, so the details response may arrive before or after the
        // favourites list.
        getRecipeDetails()
        fetchFavouriteRecipes()
    }


    override fun onStop() {
        super<MainBaseActivity>.onStop()
        // Pairs with initNetworkMonitor in onStart, so the receiver is released each time the
        // activity stops.
        unregisterReceiver(broadcastReceiver)
    }


    private fun fetchFavouriteRecipes() {
        recipeDataUtil.getFavouriteRecipes()
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe { recipes -> favouriteRecipes = recipes }
    }


    /**
     * Reverses what the add-to-cart click set up: it hides the loader, clears the pending flag,
     * re-enables and recolours the button, then confirms with a toast that names the recipe.
     */
    private fun recipeAdded() {
        findViewById<RelativeLayout>(R.id.progressloader).visibility = View.GONE

        recipeAddToCartPressed = false
        findViewById<Button>(R.id.add_recipe_to_cart).isClickable = true
        findViewById<Button>(R.id.add_recipe_to_cart).setBackgroundResource(R.color.prisma_cta_color)
        Toast.makeText(this, String.format(getString(R.string.added_tocart_formattable), recipe.name.capitalize()), (Toast.LENGTH_SHORT)).show()
    }


    private fun getRecipeDetails() {
        // Only the first recipe in the response list is used. On error the loader is hidden so the
        // screen is not stuck, and the sections keep their layout defaults.
        foodieApiUtil.getRecipeDetails(recipe.guid)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({ response ->
                    fullRecipe = response.message.recipeList[0]
                    refreshView()
                }, {
                    hideLoaderShowSections()
                    Toast.makeText(this, this.getText(R.string.error_perform_action), Toast.LENGTH_SHORT).show()
                })
    }


    /**
     * Called once, after the details arrive. The setup methods set the hide flags before
     * hideEmptySections reads them. The ingredients request started here is asynchronous, so its
     * rows are added after this method returns.
     */
    private fun refreshView() {
        setupLikeIcon(recipe)
        setupAddToCartSection()
        setupLogo()
        setupDescription()
        setupPortionsAndTime()
        // Uses the guid of the intent recipe, not fullRecipe.
        getIngredientsApiCall(recipe.guid)
        setupIngredients()
        setupInstructions()
        setupNutritions()
        hideEmptySections()
        hideLoaderShowSections()
    }


    private fun setupDescription() {
        // A null description leaves the view at its layout visibility.
        if (fullRecipe.description != null) {
            findViewById<TextView>(R.id.recipe_description).text = fullRecipe.description
            findViewById<TextView>(R.id.recipe_description).visibility = View.VISIBLE
        }
    }


    private fun getIngredientsApiCall(guid: String) {
        foodieApiUtil.getRecipeIngredients(guid)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe { ingredientsResponse -> setupIngredientsAddToCartSection(ingredientsResponse) }
    }


    /**
     * Tag 1 routes clicks on the section header to the add-to-cart branch of onClick. Each
     * returned ingredient gets its own inflated row, whose button adds one unit of that entry; a
     * null response only marks the section to hide.
     */
    private fun setupIngredientsAddToCartSection(ingredients: RecipeIngredientsResponse?) {
        findViewById<View>(R.id.button_recipe_add_items_to_cart).tag = 1
        findViewById<View>(R.id.button_recipe_add_items_to_cart).setOnClickListener(this)

        if (ingredients != null) {
            for (entry in ingredients.message.recipeIngredients) {
                val view = LayoutInflater.from(this).inflate(R.layout.recipe_item_add_to_cart, null, false)
                view.findViewById<TextView>(R.id.add_to_cart_ingredient_name).text = entry.brandName
                view.findViewById<TextView>(R.id.add_to_cart_ingredient_subname).text = entry.name
                view.findViewById<TextView>(R.id.add_to_cart_ingredient_price).text = PriceUtil.getDisplayableEntryPrice(entry)
                view.findViewById<TextView>(R.id.add_to_cart_ingredient_price_per_unit).text = PriceUtil.getDisplayableCompPrice(entry)
                // Product image URL is built from a fixed "320x480" size plus the entry's image
                // guid and EAN.
                Picasso.with(this).load(FoodieImageUtil.getImageUrl("320x480", entry.imageGuid, entry.ean)).noFade()
                        .into(view.findViewById<View>(R.id.add_to_cart_ingredient_image) as ImageView)

                view.findViewById<View>(R.id.recipe_add_ingredient_to_cart).setOnClickListener {
                    view.findViewById<Button>(R.id.recipe_add_ingredient_to_cart).setBackgroundResource(R.color.gray)
                    view.findViewById<Button>(R.id.recipe_add_ingredient_to_cart).isClickable = false
                    // Quantity is passed as the string "1". The button is greyed just before this
                    // call and restored right after it returns, then a toast names the added item.
                    CartUtil.addItem(this, entry, "1")
                    view.findViewById<Button>(R.id.recipe_add_ingredient_to_cart).setBackgroundResource(R.color.prisma_cta_color)
                    view.findViewById<Button>(R.id.recipe_add_ingredient_to_cart).isClickable = true
                    Toast.makeText(this, String.format(getString(R.string.added_tocart_formattable),
                            entry.name.capitalize()), (Toast.LENGTH_SHORT)).show()
                }
                findViewById<LinearLayout>(R.id.recipe_add_to_cart_list).addView(view)

            }
        } else {
            hideSectionIngredients = true
        }
    }


    /**
     * Each of the four sections has a header button and an expandable body, hidden or shown
     * together according to its flag.
     */
    private fun hideEmptySections() {
        if (hideSectionIngredients) {
            findViewById<View>(R.id.button_recipe_ingredients).visibility = View.GONE
            findViewById<View>(R.id.expandable_layout_recipe_ingredients).visibility = View.GONE
        } else {
            findViewById<View>(R.id.button_recipe_ingredients).visibility = View.VISIBLE
            findViewById<View>(R.id.expandable_layout_recipe_ingredients).visibility = View.VISIBLE
        }
        if (hideSectionInstructions) {
            findViewById<View>(R.id.button_recipe_instructions).visibility = View.GONE
            findViewById<View>(R.id.expandable_layout_recipe_instructions).visibility = View.GONE
        } else {
            findViewById<View>(R.id.button_recipe_instructions).visibility = View.VISIBLE
            findViewById<View>(R.id.expandable_layout_recipe_instructions).visibility = View.VISIBLE
        }
        if (hideSectionNutritions) {
            findViewById<View>(R.id.button_recipe_nutritions).visibility = View.GONE
            findViewById<View>(R.id.expandable_layout_recipe_nutrition).visibility = View.GONE
        } else {
            findViewById<View>(R.id.button_recipe_nutritions).visibility = View.VISIBLE
            findViewById<View>(R.id.expandable_layout_recipe_nutrition).visibility = View.VISIBLE
        }
        if (hideSectionAddItemsToCart) {
            findViewById<View>(R.id.button_recipe_add_items_to_cart).visibility = View.GONE
            findViewById<View>(R.id.expandable_layout_recipe_add_items_to_cart).visibility = View.GONE
        } else {
            findViewById<View>(R.id.button_recipe_add_items_to_cart).visibility = View.VISIBLE
            findViewById<View>(R.id.expandable_layout_recipe_add_items_to_cart).visibility = View.VISIBLE
        }
    }


    private fun setupPortionsAndTime() {
        // Zero counts as "no value", so each half appears only when non-zero and the separator
        // only when both do. Example: yield 4 and cookingTime 0 show the servings line with no
        // separator.
        if (fullRecipe.yield != 0) {
            findViewById<TextView>(R.id.recipe_servings).text = String.format(resources.getText(R.string.recipe_yield_persons).toString(), fullRecipe.yield)
            findViewById<LinearLayout>(R.id.recipe_servings_section).visibility = View.VISIBLE
        }

        if (fullRecipe.cookingTime != 0) {
            // The minutes value is followed by a fixed literal word rather than a string resource.
            findViewById<TextView>(R.id.recipe_difficulty).text = "${fullRecipe.cookingTime} minuttia"
            findViewById<LinearLayout>(R.id.recipe_difficulty_section).visibility = View.VISIBLE
        }

        if (fullRecipe.yield != 0 && fullRecipe.cookingTime != 0) {
            findViewById<View>(R.id.recipe_section_separator).visibility = View.VISIBLE
        }
    }


    private fun setupLogo() {
        if (fullRecipe.copyrightImage != null) {
            Picasso.with(this).load(FoodieImageUtil.getRecipeLogoUrl(fullRecipe.copyrightImage)).noFade()
                    .into(findViewById<View>(R.id.logo) as ImageView)
            findViewById<View>(R.id.logo).visibility = View.VISIBLE
        }
    }


    private fun setupLikeIcon(recipe: Recipe) {
        // Picks the filled or outline heart from whether favouriteRecipes currently holds the
        // recipe; the click handler is re-attached on each call.
        val resId = if (userUtil.isFavourite(favouriteRecipes, recipe)) R.drawable.ic_fave_selected else R.drawable.icn_fave_outline
        findViewById<ImageView>(R.id.favorite_recipe_button).setImageResource(resId)
        findViewById<View>(R.id.favorite_recipe_button_area).setOnClickListener { updateFavorite(recipe) }
    }


    private fun updateFavorite(recipe: Recipe) {
        // Current membership decides the direction: a recipe not in the list is added on the
        // server, otherwise it is removed.
        if (!userUtil.isFavourite(favouriteRecipes, recipe)) {
            addRecipeFavorite(recipe)
        } else {
            removeRecipeFavorite(recipe)
        }
    }


    private fun addRecipeFavorite(recipe: Recipe) {
        // Local state changes only on status 200; any other status and a failed call both show the
        // same error toast.
        RecipeUtil().addRecipeFavorite(recipe, foodieApiUtil)
                .subscribe({ response ->
                    if (response.status == 200)
                        onUpdateFavourite(recipe)
                    else
                        Toast.makeText(this, this.getText(R.string.error_perform_action), Toast.LENGTH_SHORT).show()
                }, {
                    Toast.makeText(this, this.getText(R.string.error_perform_action), Toast.LENGTH_SHORT).show()
                })
    }


    private fun removeRecipeFavorite(recipe: Recipe) {
        RecipeUtil().removeRecipeFavorite(recipe, foodieApiUtil)
                .subscribe({ response ->
                    if (response.status == 200)
                        onUpdateFavourite(recipe)
                    else
                        Toast.makeText(this, this.getText(R.string.error_perform_action), Toast.LENGTH_SHORT).show()
                }, {
                    Toast.makeText(this, this.getText(R.string.error_perform_action), Toast.LENGTH_SHORT).show()
                })
    }


    private fun onUpdateFavourite(recipe: Recipe) {
        // Evaluated before the list is changed, so it is the new state. Example: a recipe not in
        // favouriteRecipes gives true, which selects the "added" message, the filled icon and
        // addFavoriteRecipe.
        val favourite = !userUtil.isFavourite(favouriteRecipes, recipe)
        val messageId = if (favourite) R.string.product_added_favorites else R.string.product_removed_favorites
        val drawableId = if (favourite) R.drawable.ic_fave_selected else R.drawable.icn_fave_outline
        // Flips the flag on the passed Recipe object instead of setting it from favourite.
        recipe.favourite = !recipe.favourite
        findViewById<ImageView>(R.id.favorite_recipe_button).setImageResource(drawableId)

        if (favourite) {
            userUtil.addFavoriteRecipe(favouriteRecipes, recipe)
        } else {
            userUtil.removeFavoriteRecipe(favouriteRecipes, recipe)
        }
    }


    /**
     * Only the loader is hidden; section visibility is handled by hideEmptySections.
     */
    private fun hideLoaderShowSections() {
        findViewById<View>(R.id.progressloader).visibility = View.GONE
    }


    private fun setupAddToCartSection() {
        // The whole fullRecipe goes to CartUtil. The loader stays visible and the button stays
        // grey and unclickable until a CartResponse on RxBus triggers recipeAdded.
        findViewById<View>(R.id.add_recipe_to_cart).setOnClickListener {
            findViewById<RelativeLayout>(R.id.progressloader).visibility = View.VISIBLE
            recipeAddToCartPressed = true
            findViewById<Button>(R.id.add_recipe_to_cart).isClickable = false
            findViewById<Button>(R.id.add_recipe_to_cart).setBackgroundResource(R.color.gray)
            CartUtil.addRecipe(this, fullRecipe)
        }
    }


    private fun setupInstructions() {
        // set title
        findViewById<TextView>(R.id.button_recipe_instructions_title).text = resources.getText(R.string.instructions)
        // set open collapse action
        findViewById<View>(R.id.button_recipe_instructions).tag = 2
        // Tag 2 selects the instructions branch in onClick.
        findViewById<View>(R.id.button_recipe_instructions).setOnClickListener(this)

        val instructions = fullRecipe.recipeInstructions
        if (instructions != null) {
            for (e in instructions) {
                val view = LayoutInflater.from(this).inflate(R.layout.recipe_instruction_row, null, false)
                // Steps are stored zero-based, so step 0 is shown as "1".
                view.findViewById<TextView>(R.id.instruction_step).text = "" + (e.step + 1)
                view.findViewById<TextView>(R.id.instruction_text).text = e.instructions
                findViewById<LinearLayout>(R.id.instructions_list).addView(view)
            }
        } else {
            // A null instruction list hides the section. An empty list adds no rows but still
            // shows it.
            hideSectionInstructions = true
        }
    }


    private fun setupNutritions() {
        findViewById<TextView>(R.id.button_recipe_nutrition_title).text = resources.getText(R.string.nutrition_title)
        findViewById<View>(R.id.button_recipe_nutritions).tag = 3
        // Tag 3 selects the nutrition branch in onClick.
        findViewById<View>(R.id.button_recipe_nutritions).setOnClickListener(this)

        val nutritions = fullRecipe.recipeNutrients
        if (nutritions != null) {
            for (e in nutritions) {
                val view = LayoutInflater.from(this).inflate(R.layout.recipe_nutrition_row, null, false)

                // Builds a string resource name from the nutrient name, with spaces replaced by
                // underscores. Example: "saturated fat" looks up nutrition_saturated_fat, and
                // getIdentifier returns 0 when no such string exists, which falls back to the raw
                // name.
                val id = resources.getIdentifier(String.format("nutrition_%s", e.name.replace(" ".toRegex(), "_")), "string", packageName)

                if (id > 0) {
                    view.findViewById<TextView>(R.id.recipeNutritionName).text = resources.getText(id)
                } else {
                    view.findViewById<TextView>(R.id.recipeNutritionName).text = e.name
                }

                // Pattern "0.#" keeps at most one decimal and drops a trailing zero: 3.0 becomes
                // "3" and 12.34 becomes "12.3", using the default locale's decimal separator.
                val df = DecimalFormat("0.#")
                val amount = df.format(e.amount)

                view.findViewById<TextView>(R.id.recipeNutritionAmount).text = String.format("%s %s", amount, e.unit)
                findViewById<LinearLayout>(R.id.nutrientList).addView(view)
            }
        } else {
            hideSectionNutritions = true
        }
    }


    private fun setupIngredients() {
        // set title
        findViewById<TextView>(R.id.button_recipe_ingredients_title).text = resources.getText(R.string.ingredient_title)
        // set open collapse action
        findViewById<View>(R.id.button_recipe_ingredients).tag = 0
        // Tag 0 selects the ingredients branch in onClick.
        findViewById<View>(R.id.button_recipe_ingredients).setOnClickListener(this)

        val ingredients = fullRecipe.recipeIngredients
        if (ingredients != null) {
            // Rows are sorted by ascending order field; the sort is stable, so entries with equal
            // order keep their list order.
            for (ingredient in ingredients.sortedWith(compareBy { it.order })) {
                val view = LayoutInflater.from(this).inflate(R.layout.recipe_ingredient_row, null, false)
                view.findViewById<TextView>(R.id.ingredient_name).text = ingredient.name


                val df = DecimalFormat("0.#")
                val amountNum = df.format(ingredient.amount)

                // The amount is already formatted by df, so the locale here only affects the %s
                // joining with the amount type.
                view.findViewById<TextView>(R.id.ingredient_amount).text = String.format(locale, "%s %s", amountNum, ingredient.amountType)
                findViewById<LinearLayout>(R.id.ingredients_list).addView(view)
            }
        } else {
            hideSectionIngredients = true
        }

        // userPreferences is serialized with Gson and reparsed as JSON so its keys can be
        // iterated.
        val json = Gson().toJson(fullRecipe.userPreferences)
        val jObject = JSONObject(json)
        val keys = jObject.keys()
        while (keys.hasNext()) {
            val key = keys.next()
        }
        findViewById<TextView>(R.id.recipe_copyright).text = recipe.copyright
    }


    /**
     * Adds a preference cell only when a "pref_<key>" string resource exists. The icon is the
     * drawable named exactly key, and a null container means the cell is built but not attached.
     */
    private fun showPreferenceItem(product_preferences: LinearLayout?, key: String) {
        if (getLocalizedName(key) != 0) {
            val view = LayoutInflater.from(this).inflate(R.layout.preference_cell, null, false)
            view.findViewById<TextView>(R.id.preference_name).text = resources.getText(getLocalizedName(key))
            Picasso.with(this).load(getIconResource(key)).noFade()
                    .into(view.findViewById<View>(R.id.preference_icon) as ImageView)
            product_preferences?.addView(view)
        }
    }


    private fun getLocalizedName(key: String): Int {
        // Returns 0 when no string resource named "pref_<key>" exists, which callers treat as "not
        // localized".
        return resources.getIdentifier("pref_$key", "string", packageName)
    }


    private fun getIconResource(key: String): Int {
        // Resolves a drawable by the raw key name and returns 0 when none exists.
        return resources.getIdentifier(key, "drawable", packageName)
    }


    /**
     * Dispatch relies on the Int tags 0 to 3 set on the four section headers before they get this
     * listener. A view without an Int tag would fail the cast.
     */
    override fun onClick(v: View?) {
        if (v == null) return

        val toggleExpandedIcon = R.drawable.chevron_down
        val toggleCollapsedIcon = R.drawable.chevron_up

        when (v.tag as Int) {
            0 -> { // Ingredients
                toggleExpandable(findViewById(R.id.expandable_layout_recipe_ingredients))
                // Reads the state after toggling: a layout not expanded gets chevron_down, an
                // expanded one gets chevron_up. The same mapping repeats for each section.
                val iconId = if (!findViewById<ExpandableLayout>(R.id.expandable_layout_recipe_ingredients).isExpanded) toggleExpandedIcon else toggleCollapsedIcon
                findViewById<ImageView>(R.id.button_recipe_ingredients_arrow).setImageDrawable(resources.getDrawable(iconId))
            }
            1 -> { // Adding items to cart
                toggleExpandable(findViewById(R.id.expandable_layout_recipe_add_items_to_cart))
                val iconId = if (!findViewById<ExpandableLayout>(R.id.expandable_layout_recipe_add_items_to_cart).isExpanded) toggleExpandedIcon else toggleCollapsedIcon
                findViewById<ImageView>(R.id.button_recipe_add_items_to_cart_arrow).setImageDrawable(resources.getDrawable(iconId))
            }
            2 -> { // Instructions
                toggleExpandable(findViewById(R.id.expandable_layout_recipe_instructions))
                val iconId = if (!findViewById<ExpandableLayout>(R.id.expandable_layout_recipe_instructions).isExpanded) toggleExpandedIcon else toggleCollapsedIcon
                findViewById<ImageView>(R.id.button_recipe_instructions_arrow).setImageDrawable(resources.getDrawable(iconId))
            }
            3 -> { // Nutritions
                toggleExpandable(findViewById(R.id.expandable_layout_recipe_nutrition))
                val iconId = if (!findViewById<ExpandableLayout>(R.id.expandable_layout_recipe_nutrition).isExpanded) toggleExpandedIcon else toggleCollapsedIcon
                findViewById<ImageView>(R.id.button_recipe_nutrition_arrow).setImageDrawable(resources.getDrawable(iconId))
            }
        }
    }


    /**
     * Flips an ExpandableLayout between its two states using the library's collapse and expand
     * calls.
     */
    private fun toggleExpandable(expandableLayout: ExpandableLayout) {
        if (expandableLayout.isExpanded)
            expandableLayout.collapse()
        else
            expandableLayout.expand()
    }


    /**
     * Only the name is set from the intent recipe; every other field waits for fullRecipe.
     */
    private fun setupInitialExistingFields(recipe: Recipe) {
        findViewById<TextView>(R.id.recipe_name).text = recipe.name
    }


    private fun startupImageTransition() {
        // Postpones the shared-element enter transition until the hero image is ready. The
        // transition name is the recipe guid, so it must match the name given to the image on the
        // launching screen.
        supportPostponeEnterTransition()
        ViewCompat.setTransitionName(findViewById<ImageView>(R.id.recipe_image), recipe.guid)
        Picasso.with(this).load(FoodieImageUtil.getRecipeImageUrl("320x320", recipe.guid)).noFade().into(findViewById<View>(R.id.recipe_image) as ImageView, object : Callback {
            override fun onSuccess() {
                // The transition resumes on both success and error, so a failed image load cannot
                // leave it postponed.
                supportStartPostponedEnterTransition()
            }

            override fun onError() {
                supportStartPostponedEnterTransition()
            }
        })
    }
}
