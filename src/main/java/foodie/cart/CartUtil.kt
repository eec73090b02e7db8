/*
 * Keeps a locally cached shopping cart in step with the server. Each add, remove or amount change
 * is applied to the cached CartResponse at once, then saved and broadcast on RxBus. The matching
 * server request is parked per EAN in one of three maps. A shared Debouncer later runs
 * executeWebCalls, which turns every parked request into a CartJob and empties the maps. Each
 * parked request also leaves a UUID in cartActionsQueue. enqueueRefresh waits on a one-slot
 * channel until its marker reaches the head of that queue, so a server refresh starts only after
 * the earlier entries have left it. Amounts travel as strings formatted with a Finnish locale and
 * are parsed back through StringUtil.
 */
package foodie.cart

import android.content.Context

import com.evernote.android.job.util.support.PersistableBundleCompat

import foodie.api.CartJob
import foodie.apiresponses.cart.CartResponse
import foodie.apiresponses.cart.CartStatusResponse
import foodie.apiresponses.cart.Note
import foodie.apiresponses.cart.ShoppingItem
import foodie.apiresponses.cart.UserItem
import foodie.apiresponses.entry.Entry
import foodie.apiresponses.recipe.Recipe
import foodie.util.Debouncer
import foodie.util.FoodieApiUtil
import foodie.util.Optional
import foodie.util.RxBus
import foodie.util.SharedPrefsUtil
import foodie.util.StringUtil

import io.reactivex.BackpressureStrategy
import io.reactivex.Completable
import io.reactivex.Flowable
import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.functions.BiFunction
import io.reactivex.schedulers.Schedulers
import io.reactivex.subjects.PublishSubject

import java.util.Locale
import java.util.UUID
import java.util.concurrent.ConcurrentLinkedQueue

import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.channels.sendBlocking

/**
 * The instance side only reloads the cache from the server; all cart logic lives in the companion
 * object.
 */
class CartUtil(context: Context) {
	val sharedPrefsUtil = SharedPrefsUtil(context)
	val apiUtil = FoodieApiUtil(context)
	val cartDataUtil = CartDataUtil(context)

	/**
	 * Fetches the shopping list on the IO scheduler and overwrites the cached cart with it; the
	 * error handler is empty, so a failed fetch leaves the cache as it was.
	 */
	fun refreshCart() {
		apiUtil.shoppingList
			.subscribeOn(Schedulers.io())
			.subscribe({ response ->
				cartDataUtil.saveCartResponse(response)
			}, { })
	}

	/**
	 * Everything in here is process-wide: every caller shares the same request maps, action queue,
	 * refresh channel and debouncer.
	 */
	companion object : AddRemoveCartFireBaseInterface {
	/**
	 * Maps each cached-cart emission to the first item whose entry EAN equals entry.ean; with no
	 * match or a null entry it emits a Flowable.empty object instead, so callers tell the cases
	 * apart with `is ShoppingItem` or `as? ShoppingItem`.
	 */
	fun findCartItem(context: Context, entry: Entry?): Flowable<Any> {
		return CartDataUtil(context).cartResponse
			.subscribeOn(Schedulers.io())
			.observeOn(AndroidSchedulers.mainThread())
			.map { cartResponse ->
				if (cartResponse.message != null &&
					cartResponse.message.shoppingList.shoppingListItems != null) {
					cartResponse.message.shoppingList.shoppingListItems.forEach { shoppingItem ->
						if (entry != null &&
							shoppingItem.entry != null &&
							shoppingItem.entry.ean == entry.ean) {
							// Labelled return leaves only the map lambda, making the matched item
							// the emitted value.
							return@map shoppingItem
						}
					}
				}
				Flowable.empty<Any>()
			}
	}

	/**
	 * Blocking variant that reads the cart through cartResponseAsync instead of subscribing.
	 */
	private fun findCartItemAsync(context: Context, entry: Entry?): ShoppingItem? {
		return findCartItemAsync(entry, CartDataUtil(context).cartResponseAsync)
	}

	/**
	 * A null cart, null message, null item list or null entry all yield null; otherwise the first
	 * item with an equal EAN wins.
	 */
	private fun findCartItemAsync(entry: Entry?, cartResponse: CartResponse?): ShoppingItem? {
		if (cartResponse?.message != null &&
			cartResponse.message.shoppingList.shoppingListItems != null) {
			cartResponse.message.shoppingList.shoppingListItems.forEach { shoppingItem ->
				if (entry != null &&
					shoppingItem.entry != null &&
					shoppingItem.entry.ean == entry.ean) {
					return shoppingItem
				}
			}
		}
		return null
	}

	/**
	 * Builds the bundle that identifies an item to the server: its id when known, otherwise its
	 * EAN or user-item name plus any recipe guid; absent items fall back to the entry's EAN or
	 * display name.
	 */
	fun resolveParams(context: Context, entry: Entry, cartResponse: CartResponse?): Flowable<PersistableBundleCompat> {
		// Created once outside map, so every emission writes into and returns this same bundle.
		val params = PersistableBundleCompat()
		return findCartItem(context, entry)
			.subscribeOn(Schedulers.io())
			.observeOn(AndroidSchedulers.mainThread())
			.map { maybeCartItem ->
				if (maybeCartItem is ShoppingItem) {
					if (maybeCartItem.id.isNotEmpty()) {
						params.putString("id", maybeCartItem.id)
					} else {
						if (maybeCartItem.entry.ean.isEmpty()) {
							params.putString("ui_name", maybeCartItem.userItem?.name)
						} else {
							params.putString("ean", maybeCartItem.entry.ean)
						}
						if (maybeCartItem.recipeGuid.isNotEmpty()) {
							params.putString("recipe_guid", maybeCartItem.recipeGuid)
						}
					}
				} else {
					if (entry.ean.isEmpty()) {
						params.putString("ui_name", entry.displayName)
					} else {
						params.putString("ean", entry.ean)
					}
				}
				// crc comes from the cartResponse argument, not from the cart that findCartItem
				// just read.
				params.putString("crc", cartResponse?.message?.shoppingList?.crc)
				return@map params
			}
	}

	/**
	 * For each cached-cart emission this applies one add step, looks the item up again and pushes
	 * the result into a hot subject. Values sent before a subscriber attaches are lost, and LATEST
	 * keeps only the newest under backpressure.
	 */
	fun addItemAndSubscribe(context: Context, entry: Entry): Flowable<Optional<ShoppingItem>> {
		val optionalFlowable = PublishSubject.create<Optional<ShoppingItem>>()
		CartDataUtil(context).cartResponse
			.subscribeOn(Schedulers.io())
			.observeOn(AndroidSchedulers.mainThread())
			.subscribe { cartResponse ->
				addItemAsync(context, entry, cartResponse, "")
				findCartItem(context, entry)
					.subscribeOn(Schedulers.io())
					.observeOn(AndroidSchedulers.mainThread())
					.subscribe { maybeCartItem ->
						optionalFlowable.onNext(Optional.of(maybeCartItem as? ShoppingItem))
					}
			}
		return optionalFlowable.toFlowable(BackpressureStrategy.LATEST)
	}

	/**
	 * An empty amount means one step up from the current amount; delay is how long the shared
	 * debouncer waits before sending.
	 */
	fun addItem(context: Context, entry: Entry, amount: String, delay: Long = DEBOUNCER_TIME) {
		CartDataUtil(context).cartResponse
			.subscribeOn(Schedulers.io())
			.observeOn(AndroidSchedulers.mainThread())
			.subscribe { cartResponse ->
				addItemAsync(context, entry, cartResponse, amount, delay)
			}
	}

	/**
	 * Adds exactly one step.
	 */
	fun addItem(context: Context, entry: Entry) {
		addItem(context, entry, "")
	}

	/**
	 * Applies the change locally, saves and publishes it, then parks the server request. Example:
	 * a counted item at 2.0 becomes "3"; a measured item at 1.0 with quantityIncrement 0.25
	 * becomes "1,25", because the Finnish locale writes a decimal comma.
	 */
	private fun addItemAsync(context: Context, entry: Entry, cartResponse: CartResponse, amount: String, delay: Long = DEBOUNCER_TIME) {
		var actualAmount = amount
		val cartItem = findCartItemAsync(entry, cartResponse)
		val cartItemParams = resolveAmountParamsAsync(entry, cartItem, cartResponse)
		if (actualAmount.isEmpty()) {
			actualAmount = resolveAmount(entry, cartItem, true)
		}
		cartItemParams.putString("amount", actualAmount)
		//current local CartItem has an update as per CartItem Webcall
		if (cartItem != null && cartItem.id != "") {
			// Stops a pending flush; enqueueCartAction restarts the timer after the new request is
			// parked.
			debouncer.cancel()
			cartResponse.message.shoppingList.shoppingListItems[cartResponse.message.shoppingList.shoppingListItems.indexOf(cartItem)].amount = StringUtil.parseStringToDouble(actualAmount)
			saveAndPublish(context, calculateCartTotals(cartResponse))
			enqueueUpdateItem(entry.ean, cartItemParams, delay)
		} else if (cartItem != null) { //local CartItem does not have an update pending as per CartItem Webcall, but local CartItem is still available for increase
			debouncer.cancel()
			cartResponse.message.shoppingList.shoppingListItems[cartResponse.message.shoppingList.shoppingListItems.indexOf(cartItem)].amount = StringUtil.parseStringToDouble(actualAmount)
			saveAndPublish(context, calculateCartTotals(cartResponse))
			enqueueAddItem(entry.ean, cartItemParams, delay)
		} else { //no local CartItem yet, a new one is created
			debouncer.cancel()
			// Only this branch appends a new line and reports an add event.
			createLocalCartItem(context, cartResponse, entry, actualAmount)
			enqueueAddItem(entry.ean, cartItemParams, delay)
			pushAddToCartEvent(entry)
		}
	}

	/**
	 * Appends a placeholder item, creating the list when it is null. The alcohol flag is only ever
	 * raised here, never cleared.
	 */
	private fun createLocalCartItem(context: Context, cartResponse: CartResponse, entry: Entry, amount: String) {
		val localCartItem = newLocalShoppingItem(entry, amount)
		if (cartResponse.message?.shoppingList?.shoppingListItems != null) {
			cartResponse.message.shoppingList.shoppingListItems.add(localCartItem)
		} else {
			cartResponse.message?.shoppingList?.shoppingListItems = mutableListOf(localCartItem)
		}
		val calculated = calculateCartTotals(cartResponse)
		if (entry.containsAlcohol) {
			calculated.message.shoppingList.containsAlcohol = true
		}
		saveAndPublish(context, calculated)
	}

	/**
	 * Skips the debouncer and the local cache: a recipe add is scheduled straight away with the
	 * recipe guid and the cached crc.
	 */
	fun addRecipe(context: Context, recipe: Recipe) {
		CartDataUtil(context).cartResponse
			.subscribeOn(Schedulers.io())
			.observeOn(AndroidSchedulers.mainThread())
			.subscribe { cartResponse ->
				val params = PersistableBundleCompat()
				params.putString("recipe", recipe.guid)
				params.putString("crc", cartResponse?.message?.shoppingList?.crc)
				CartJob.addRecipeItemJob(params)
			}
	}

	/**
	 * Mirror of addItemAndSubscribe for one remove step.
	 */
	fun removeItemAndSubscribe(context: Context, entry: Entry): Flowable<Optional<ShoppingItem>> {
		val optionalFlowable = PublishSubject.create<Optional<ShoppingItem>>()
		CartDataUtil(context).cartResponse
			.subscribeOn(Schedulers.io())
			.observeOn(AndroidSchedulers.mainThread())
			.subscribe { cartResponse ->
				removeItemAsync(context, cartResponse, entry, "")
				findCartItem(context, entry)
					.subscribeOn(Schedulers.io())
					.observeOn(AndroidSchedulers.mainThread())
					.subscribe { maybeCartItem ->
						optionalFlowable.onNext(Optional.of(maybeCartItem as? ShoppingItem))
					}
			}
		return optionalFlowable.toFlowable(BackpressureStrategy.LATEST)
	}

	/**
	 * An empty amount means one step down from the current amount.
	 */
	fun removeItem(context: Context, entry: Entry, amount: String, delay: Long = DEBOUNCER_TIME) {
		CartDataUtil(context).cartResponse
			.subscribeOn(Schedulers.io())
			.observeOn(AndroidSchedulers.mainThread())
			.subscribe { cartResponse ->
				removeItemAsync(context, cartResponse, entry, amount, delay)
			}
	}

	/**
	 * Drops the item from the cached list by equality and schedules its removal immediately,
	 * without debouncing; totals are not recalculated before saving.
	 */
	fun removeCustomShoppingItem(context: Context, shoppingItem: ShoppingItem) {
		CartDataUtil(context).cartResponse
			.subscribeOn(Schedulers.io())
			.observeOn(AndroidSchedulers.mainThread())
			.subscribe { cartResponse ->
				val cartItemParams = resolveCustomItemParams(shoppingItem, cartResponse)
				cartResponse.message.shoppingList.shoppingListItems.remove(shoppingItem)
				CartJob.removeCartItemJob(cartItemParams)
				saveAndPublish(context, cartResponse)
			}
	}

	fun removeItem(context: Context, entry: Entry) {
		removeItem(context, entry, "")
	}

	/**
	 * Does nothing when the entry is not in the cart. Example: a counted item at 1.0 steps down to
	 * "0", which parses to 0.0 and takes the removal branch; 3.0 steps to "2" and is sent as an
	 * UPDATE.
	 */
	private fun removeItemAsync(context: Context, cartResponse: CartResponse, entry: Entry, amount: String, delay: Long = DEBOUNCER_TIME) {
		var actualAmount = amount
		val cartItem = findCartItemAsync(entry, cartResponse)
		// Resolved before any local change, so the bundle can still carry the server id of an item
		// that is about to be removed.
		val cartItemParams = resolveAmountParamsAsync(entry, cartItem, cartResponse)
		if (cartItem != null) {
			if (actualAmount.isEmpty()) {
				actualAmount = resolveAmount(entry, cartItem, false) //current local CartItem amount decreased by one step
			}
			val newAmount = StringUtil.parseStringToDouble(actualAmount)
			// Any amount at or below this tiny threshold, zero or negative alike, counts as
			// removing the line.
			if (newAmount < 0.0000000000000000001) {
				debouncer.cancel()
				cartResponse.message.shoppingList.shoppingListItems.remove(cartItem)
				enqueueRemoveItem(entry.ean, cartItemParams, delay)
				// The alcohol flag is cleared only when no remaining line contains alcohol.
				if (!cartResponse.message.shoppingList.shoppingListItems.any { it.entry.containsAlcohol }) {
					cartResponse.message.shoppingList.containsAlcohol = false
				}
				pushRemoveFromCartEvent(entry)
			} else {
				debouncer.cancel()
				cartItemParams.putString("amount", actualAmount)
				cartResponse.message.shoppingList.shoppingListItems[cartResponse.message.shoppingList.shoppingListItems.indexOf(cartItem)].amount = StringUtil.parseStringToDouble(actualAmount)
				enqueueUpdateItem(entry.ean, cartItemParams, delay)
			}
			// Runs for both branches, so totals always reflect the edit before it is saved and
			// published.
			saveAndPublish(context, calculateCartTotals(cartResponse))
		}
	}

	/**
	 * Parks a debounced remove for the item's EAN but leaves the local cart untouched.
	 */
	fun removeItems(shoppingItem: ShoppingItem, cartResponse: CartResponse?) {
		val cartItemParams = resolveAmountParamsAsync(shoppingItem.entry, cartResponse)
		enqueueRemoveItem(shoppingItem.entry.ean, cartItemParams, DEBOUNCER_TIME)
	}

	/**
	 * Removes every local line that shares an EAN with any given item, refreshes the alcohol flag
	 * and totals, and saves. It then returns a chain of remove calls that run one after another
	 * once subscribed, with their responses discarded.
	 */
	fun removeItems(context: Context, items: List<ShoppingItem>): Completable {
		return CartDataUtil(context).cartResponse
			.flatMapCompletable { cartResponse ->
				items.forEach { removeItem ->
					cartResponse.message.shoppingList.shoppingListItems.removeAll { shoppingItem -> shoppingItem.entry.ean == removeItem.entry.ean }
				}
				cartResponse.message.shoppingList.containsAlcohol = cartResponse.message.shoppingList.shoppingListItems.any { shoppingItem -> shoppingItem.entry.containsAlcohol }
				saveAndPublish(context, calculateCartTotals(cartResponse))
				var completable = Completable.complete()
				items.forEach { removeItem ->
					val cartItemParams = resolveAmountParamsAsync(removeItem.entry, cartResponse)
					completable = completable.concatWith(
						FoodieApiUtil(context).removeShoppingListItem(cartItemParams).flatMapCompletable { Completable.complete() }
					)
				}
				return@flatMapCompletable completable
			}
	}

	/**
	 * An immediate, non-debounced removal. Params are resolved before the line is removed, so a
	 * known server id is used. A missing item makes remove(null) a no-op while the call still goes
	 * out with the entry's EAN or name.
	 */
	fun remove(context: Context, entry: Entry): Observable<CartStatusResponse> {
		return CartDataUtil(context).cartResponse.toObservable().map { cartResponse ->
			val cartItem = findCartItemAsync(entry, cartResponse)
			val cartItemParams = resolveAmountParamsAsync(entry, cartItem, cartResponse)
			cartResponse.message.shoppingList.shoppingListItems.remove(cartItem)
			cartResponse.message.shoppingList.containsAlcohol = cartResponse.message.shoppingList.shoppingListItems.any { it.entry.containsAlcohol }
			pushRemoveFromCartEvent(entry)
			saveAndPublish(context, calculateCartTotals(cartResponse))
			return@map cartItemParams
		}.flatMap { cartItemParams ->
			return@flatMap FoodieApiUtil(context).removeShoppingListItem(cartItemParams)
		}
	}

	/**
	 * Replaces oldEntry with newEntry and merges their amounts. Example: old at 2 and new already
	 * at 3 gives "5" as an UPDATE; if the new entry is absent it is added locally with 2 and sent
	 * as an ADD. zipWith subscribes to the remove and the add/update together and completes when
	 * both have answered.
	 */
	fun switchItem(context: Context, oldEntry: Entry, newEntry: Entry): Completable {
		return CartDataUtil(context).cartResponse.toObservable().map { cartResponse ->
			val oldCartItem = findCartItemAsync(oldEntry, cartResponse)
			val oldCartItemParams = resolveAmountParamsAsync(oldEntry, oldCartItem, cartResponse)
			cartResponse.message.shoppingList.shoppingListItems.remove(oldCartItem)
			pushRemoveFromCartEvent(oldEntry)
			val newCartItem = findCartItemAsync(newEntry, cartResponse)
			val newCartItemParams = resolveAmountParamsAsync(newEntry, newCartItem, cartResponse)
			// The old amount is formatted through the item's own entry.
			val oldAmount = oldCartItem?.let { StringUtil.parseStringToDouble(resolveAmount(it)) } ?: 0.0
			val newAmount = newCartItem?.let { StringUtil.parseStringToDouble(resolveAmount(newEntry, it)) } ?: 0.0
			val mergedAmount = StringUtil.parseDoubleToString(oldAmount + newAmount)
			newCartItemParams.putString("amount", mergedAmount)
			val switchToAddItem: Boolean
			if (newCartItem != null) {
				cartResponse.message.shoppingList.shoppingListItems[cartResponse.message.shoppingList.shoppingListItems.indexOf(newCartItem)].amount = StringUtil.parseStringToDouble(mergedAmount)
				switchToAddItem = false
			} else {
				cartResponse.message.shoppingList.shoppingListItems.add(newLocalShoppingItem(newEntry, mergedAmount))
				pushAddToCartEvent(newEntry)
				switchToAddItem = true
			}
			cartResponse.message.shoppingList.containsAlcohol = cartResponse.message.shoppingList.shoppingListItems.any { it.entry.containsAlcohol }
			saveAndPublish(context, calculateCartTotals(cartResponse))
			return@map Triple(oldCartItemParams, newCartItemParams, switchToAddItem)
		}.flatMap { params ->
			return@flatMap FoodieApiUtil(context).removeShoppingListItem(params.first)
				.zipWith(
					(if (params.third) FoodieApiUtil(context).addShoppingListItem(params.second)
					else FoodieApiUtil(context).updateShoppingListItem(params.second)),
					BiFunction<CartStatusResponse, CartStatusResponse, Unit> { status1, status2 ->
					}
				)
		}.flatMapCompletable {
			return@flatMapCompletable Completable.complete()
		}
	}


	/**
	 * Builds a placeholder line carrying only the entry and parsed amount; every other field is a
	 * fixed default.
	 */
	private fun newLocalShoppingItem(entry: Entry, amount: String): ShoppingItem {
		return ShoppingItem(
			"", -1, StringUtil.parseStringToDouble(amount), "", "", true, "", "", false, 0.0, listOf(), listOf(), listOf(), entry, UserItem("", "", true), "", "", false
		)
	}

	/**
	 * Mutates and returns the same object. numItems counts lines, totalAmount sums amounts and
	 * truncates the total to Int, and price depends on class. Example: a picked line with
	 * compPrice 4.0, avgQuantity 0.2 and amount 3 adds 4.0 × 0.6 = 2.4.
	 */
	fun calculateCartTotals(cartResponse: CartResponse): CartResponse {
		val numItems = cartResponse.message.shoppingList.shoppingListItems.size
		val totalAmount = cartResponse.message.shoppingList.shoppingListItems.map { shoppingItem -> shoppingItem.amount }.sum()
		val totalPrice = cartResponse.message.shoppingList.shoppingListItems.map { shoppingItem ->
			if (shoppingItem.entry.productClass == "measured") shoppingItem.entry.compPrice * shoppingItem.amount
			else if (shoppingItem.entry.productClass == "picked") shoppingItem.entry.compPrice * (shoppingItem.amount * shoppingItem.entry.avgQuantity)
			else shoppingItem.entry.price * shoppingItem.amount
		}.sum()

		cartResponse.message.shoppingList.numItems = numItems
		cartResponse.message.shoppingList.totalAmount = totalAmount.toInt()
		cartResponse.message.shoppingList.totalPrice = totalPrice
		return cartResponse
	}

	/**
	 * Copies priceHash values onto the entry first, so the entry itself is changed. Measured items
	 * show total/amount unit (compPrice 10.0, amount 0.5 kg → "5,00/0,5 kg"), picked items show
	 * "~total/count kpl", and all others show the unit price without multiplying.
	 */
	fun getCurrentPrice(entry: Entry, currentAmount: Double): String {
		priceHashFix(entry)
		val compPrice = entry.priceHash?.let { priceHash -> priceHash.compPrice } ?: entry.compPrice
		return if (entry.productClass == "measured") {
			String.format(locale, "%.2f/%.1f %s", compPrice * currentAmount, currentAmount, entry.unitOfMeasure)
		} else if (entry.productClass == "picked") {
			String.format(locale, "~%.2f/%.0f kpl", entry.avgQuantity * currentAmount * compPrice, currentAmount)
		} else {
			String.format(locale, "%.2f", entry.price)
		}
	}

	private fun priceHashFix(entry: Entry) {
		if (entry.priceHash != null) {
			entry.price = entry.priceHash.price
			entry.compPrice = entry.priceHash.compPrice
			entry.compUnit = entry.priceHash.compUnit
			entry.pricingUnit = entry.priceHash.pricingUnit
			entry.unitOfMeasure = entry.priceHash.unitOfMeasure
		}
	}

	fun getCurrentPrice(cartItem: ShoppingItem): String {
		return getCurrentPrice(cartItem.entry, cartItem.amount)
	}

	/**
	 * Price shown for the amount one step up or down from the item's current amount.
	 */
	fun getCurrentPrice(entry: Entry, cartItem: Any, add: Boolean): String {
		return getCurrentPrice(entry, StringUtil.parseStringToDouble(resolveAmount(entry, cartItem, add)))
	}

	/**
	 * Steps from a displayed amount when there is no cart line. A measured item's first add from
	 * 0.0 starts at avgQuantity. Other measured steps use quantityIncrement, or 0.1 when the
	 * increment is about zero. Counted amounts move by one and are truncated to an integer.
	 */
	private fun resolveAmount(entry: Entry, add: Boolean, currentAmount: Double): String {
		val increment = if (add) 1 else -1
		return if (entry.productClass == "measured") {
			if (add && currentAmount == 0.0) {
				String.format(locale, "%.2f", entry.avgQuantity)
			} else {
				if (entry.quantityIncrement < 0.00001) {
					(currentAmount + increment * 0.1).toString()
				} else {
					String.format(locale, "%.2f", currentAmount + increment * entry.quantityIncrement)
				}
			}
		} else {
			(currentAmount + increment).toInt().toString()
		}
	}

	/**
	 * With no ShoppingItem, this returns the starting amount (avgQuantity for measured items, "1"
	 * otherwise) whatever add is. With an item it steps from the item's amount; example: a counted
	 * 2.0 with add=false gives "1".
	 */
	fun resolveAmount(entry: Entry, cartItem: Any?, add: Boolean): String {
		val increment = if (add) 1 else -1
		return if (cartItem !is ShoppingItem) {
			if (entry.productClass == "measured") {
				String.format(locale, "%.2f", entry.avgQuantity)
			} else {
				"1"
			}
		} else {
			if (entry.productClass == "measured") {
				if (entry.quantityIncrement < 0.00001) {
					String.format(locale, "%.2f", cartItem.amount + increment * 0.1)
				} else {
					String.format(locale, "%.2f", cartItem.amount + increment * entry.quantityIncrement)
				}
			} else {
				(cartItem.amount + increment).toInt().toString()
			}
		}
	}

	/**
	 * Current amount with no step: two decimals for measured items, a truncated integer otherwise.
	 */
	fun resolveAmount(entry: Entry, cartItem: ShoppingItem): String {
		return if (entry.productClass == "measured") {
			String.format(locale, "%.2f", cartItem.amount)
		} else {
			cartItem.amount.toInt().toString()
		}
	}

	/** Fetches the current amount (in correct format) from the given CartItem */
	fun resolveAmount(cartItem: ShoppingItem): String {
		return resolveAmount(cartItem.entry, cartItem)
	}

	/**
	 * An item without an id is first matched by EAN in a fresh server list, presumably to obtain
	 * its id; fetch errors are dropped. Otherwise the item is matched by id in the cache. If
	 * neither finds a match, nothing is sent.
	 */
	fun updateNote(context: Context, shoppingItem: ShoppingItem, note: String) {
		if (shoppingItem.id.isEmpty()) {
			FoodieApiUtil(context).shoppingList
				.subscribeOn(Schedulers.io())
				.subscribe({ cartResponse ->
					val shoppingListItem = cartResponse.message.shoppingList.shoppingListItems.find { it.entry.ean == shoppingItem.entry.ean }
					if (shoppingListItem != null) {
						updateAndPublishNote(context, shoppingListItem, note, cartResponse)
					}
				}, { })
		} else {
			CartDataUtil(context).cartResponse
				.subscribeOn(Schedulers.io())
				.observeOn(AndroidSchedulers.mainThread())
				.subscribe { cartResponse ->
					val updatedShoppingItem = cartResponse.message.shoppingList.shoppingListItems.find { it.id == shoppingItem.id }
					if (updatedShoppingItem != null) {
						updateAndPublishNote(context, updatedShoppingItem, note, cartResponse)
					}
				}
		}
	}

	/**
	 * Schedules the update immediately, replaces all notes with this single note, then saves and
	 * publishes.
	 */
	private fun updateAndPublishNote(context: Context, updatedShoppingItem: ShoppingItem, note: String, cartResponse: CartResponse) {
		val cartItemParams = resolveNoteParams(updatedShoppingItem, note, cartResponse)
		CartJob.updateCartItemJob(cartItemParams)
		updatedShoppingItem.notes = listOf(Note(note))
		saveAndPublish(context, cartResponse)
	}

	/**
	 * Opens one cache subscription per item.
	 */
	fun updateAllowReplaceMulti(context: Context, cart: CartResponse) {
		cart.message.shoppingList.shoppingListItems.forEach{ updateAllowReplace(context, it) }
	}

	/**
	 * Sends the flag carried by the given item, copies it into the cached item with the same id,
	 * and saves without publishing on RxBus.
	 */
	fun updateAllowReplace(context: Context, shoppingItem: ShoppingItem) {
			CartDataUtil(context).cartResponse
				.subscribeOn(Schedulers.io())
				.observeOn(AndroidSchedulers.mainThread())
				.subscribe { cartResponse ->
					val cartItemParams = resolveAllowReplaceParams(shoppingItem, cartResponse)
					CartJob.updateCartItemJob(cartItemParams)
					val updatedShoppingItem =
						cartResponse.message.shoppingList.shoppingListItems.find { it.id == shoppingItem.id }
					if (updatedShoppingItem != null) {
						updatedShoppingItem.allowReplace = shoppingItem.allowReplace
					}
					CartDataUtil(context).saveCartResponse(cartResponse)
				}
	}

	private fun resolveAllowReplaceParams(shoppingItem: ShoppingItem, cartResponse: CartResponse?): PersistableBundleCompat {
		val cartItemParams = PersistableBundleCompat()
		cartItemParams.putString("allowReplace", shoppingItem.allowReplace.toString())
		cartItemParams.putString("id", shoppingItem.id)
		cartItemParams.putString("crc", cartResponse?.message?.shoppingList?.crc)
		return cartItemParams
	}

	/**
	 * Opens one cache subscription per item.
	 */
	fun updateBoughtMulti(context: Context, cart: CartResponse) {
		cart.message.shoppingList.shoppingListItems.forEach{ updateBoughtStatus(context, it) }
	}

	/**
	 * Only schedules the server update; the cached cart is not changed here.
	 */
	fun updateBoughtStatus(context: Context, shoppingItem: ShoppingItem) {
		CartDataUtil(context).cartResponse
			.subscribeOn(Schedulers.io())
			.observeOn(AndroidSchedulers.mainThread())
			.subscribe { cartResponse ->
				val cartItemParams = resolveBoughtStatusParams(shoppingItem, cartResponse)
				CartJob.updateCartItemJob(cartItemParams)
			}
	}

	private fun resolveBoughtStatusParams(shoppingItem: ShoppingItem, cartResponse: CartResponse?): PersistableBundleCompat {
		val cartItemParams = PersistableBundleCompat()
		cartItemParams.putString("bought", shoppingItem.bought.toString())
		cartItemParams.putString("id", shoppingItem.id)
		cartItemParams.putString("crc", cartResponse?.message?.shoppingList?.crc)
		return cartItemParams
	}

	/**
	 * Rx variant that resolves params from whatever findCartItem emits.
	 */
	private fun resolveAmountParams(context: Context, entry: Entry, cartResponse: CartResponse?): Flowable<PersistableBundleCompat> {
		return findCartItem(context, entry)
			.subscribeOn(Schedulers.io())
			.observeOn(AndroidSchedulers.mainThread())
			.map { cartItem ->
				return@map resolveAmountParamsAsync(entry, cartItem, cartResponse)
			}
	}

	/**
	 * Same identification rules as resolveAmountParamsAsync, checking for a non-empty EAN first
	 * and otherwise sending the user-item name.
	 */
	private fun resolveCustomItemParams(cartItem: ShoppingItem, cartResponse: CartResponse?): PersistableBundleCompat {
		val cartItemParams = PersistableBundleCompat()
		if (cartItem.id == null || cartItem.id.isEmpty()) {
			if (cartItem.entry != null && cartItem.entry.ean.isNotEmpty()) {
				cartItemParams.putString("ean", cartItem.entry.ean)
			} else {
				cartItemParams.putString("ui_name", cartItem.userItem?.name)
			}
			if (cartItem.recipeGuid != null && cartItem.recipeGuid.isNotEmpty()) {
				cartItemParams.putString("recipe_guid", cartItem.recipeGuid)
			}
		} else {
			cartItemParams.putString("id", cartItem.id)
		}
		cartItemParams.putString("crc", cartResponse?.message?.shoppingList?.crc)
		return cartItemParams
	}

	private fun resolveAmountParamsAsync(entry: Entry, cartResponse: CartResponse?): PersistableBundleCompat {
		val cartItem = findCartItemAsync(entry, cartResponse)
		return resolveAmountParamsAsync(entry, cartItem, cartResponse)
	}

	/**
	 * cartItem is typed Any? so it accepts findCartItem's emissions; anything that is not a
	 * ShoppingItem is identified from the entry.
	 */
	private fun resolveAmountParamsAsync(entry: Entry, cartItem: Any?, cartResponse: CartResponse?): PersistableBundleCompat {
		val cartItemParams = PersistableBundleCompat()
		if (cartItem is ShoppingItem) {
			if (cartItem.id != null && cartItem.id.isNotEmpty()) {
				cartItemParams.putString("id", cartItem.id)
			} else {
				if (cartItem.entry.ean.isEmpty()) {
					cartItemParams.putString("ui_name", cartItem.userItem?.name)
				} else {
					cartItemParams.putString("ean", cartItem.entry.ean)
				}
				if (cartItem.recipeGuid != null && cartItem.recipeGuid.isNotEmpty()) {
					cartItemParams.putString("recipe_guid", cartItem.recipeGuid)
				}
			}
		} else {
			if (entry.ean.isEmpty()) {
				cartItemParams.putString("ui_name", entry.displayName)
			} else {
				cartItemParams.putString("ean", entry.ean)
			}
		}
		cartItemParams.putString("crc", cartResponse?.message?.shoppingList?.crc)
		return cartItemParams
	}

	private fun resolveNoteParams(shoppingItem: ShoppingItem, note: String, cartResponse: CartResponse?): PersistableBundleCompat {
		val cartItemParams = PersistableBundleCompat()
		cartItemParams.putString("id", shoppingItem.id)
		cartItemParams.putString("crc", cartResponse?.message?.shoppingList?.crc)
		cartItemParams.putString("notes", note)
		return cartItemParams
	}

	/**
	 * Delegates entirely to CartJob; the local cache is not touched here.
	 */
	fun clearCart() {
		CartJob.clearCartJob()
	}

	/**
	 * Writes one step down into the cached object without saving or publishing it and returns the
	 * new amount string. It returns null if indexOf cannot find the item in this separately read
	 * cart. With no cart line, the amount is computed from amountInCart.
	 */
	suspend fun decreaseLocalAmountAsync(context: Context, entry: Entry, amountInCart: String): String? {
		val cartResponse = CartDataUtil(context).cartResponseAsync
		val cartItem = findCartItemAsync(context, entry)
		if (cartItem != null) {
			val cartItemIndex = cartResponse!!.message.shoppingList.shoppingListItems.indexOf(cartItem)
			if (cartItemIndex >= 0) {
				val decreasedAmount = resolveAmount(entry, cartItem, false)
				cartResponse.message.shoppingList.shoppingListItems[cartItemIndex].amount = StringUtil.parseStringToDouble(decreasedAmount)
				return decreasedAmount
			}
			return null
		} else {
			return resolveAmount(entry, false, StringUtil.parseStringToDouble(amountInCart))
		}
	}

	/**
	 * Like decreaseLocalAmountAsync but stepping up; an amountInCart of "0" starts from 0.0, so
	 * measured items jump to avgQuantity.
	 */
	suspend fun increaseLocalAmountAsync(context: Context, entry: Entry, amountInCart: String): String? {
		val cartResponse = CartDataUtil(context).cartResponseAsync
		val cartItem = findCartItemAsync(context, entry)
		if (cartItem != null) {
			val cartItemIndex = cartResponse!!.message.shoppingList.shoppingListItems.indexOf(cartItem)
			if (cartItemIndex >= 0) {
				val increasedAmount = resolveAmount(entry, cartItem, true)
				cartResponse.message.shoppingList.shoppingListItems[cartItemIndex].amount = StringUtil.parseStringToDouble(increasedAmount)
				return increasedAmount
			}
			return null
		} else {
			return if (amountInCart == "0") {
				resolveAmount(entry, true, 0.0)
			} else {
				resolveAmount(entry, true, StringUtil.parseStringToDouble(amountInCart))
			}
		}
	}

	/**
	 * Saves before publishing, so subscribers that re-read the cache see the new state.
	 */
	fun saveAndPublish(context: Context, cartResponse: CartResponse) {
		CartDataUtil(context).saveCartResponse(cartResponse)
		RxBus.publish(cartResponse)
	}

	fun mergeCartToDefaultCart(context: Context, shoppingListItems: List<ShoppingItem>) {
		mergeCarts(context, shoppingListItems)
	}

	/**
	 * Does nothing when there is no anonymous cart or its item list is null.
	 */
	fun addAnonymousCartToUserCart(context: Context) {
		val anonymousCart = CartDataUtil(context).anonymousCart
		anonymousCart?.message?.shoppingList?.shoppingListItems?.let { cartItems ->
			mergeCarts(context, cartItems)
		}
	}

	/**
	 * First parks a server add or update for every item, then merges locally and saves once.
	 * Example: a user line with an id at 2 plus a merged 1 becomes 3. A line without an id takes
	 * the merged amount alone, and a missing line gets the merged object itself appended.
	 */
	private fun mergeCarts(context: Context, list: List<ShoppingItem>) {
		CartDataUtil(context).cartResponse
			.subscribeOn(Schedulers.io())
			.observeOn(AndroidSchedulers.mainThread())
			.subscribe { cartResponse ->
				list.forEach { shoppingItem ->
					addOrUpdateItems(context, shoppingItem, cartResponse)
				}
				list.forEach { mergingItem ->
					val foundItem = findCartItemAsync(context, mergingItem.entry)
					val default = StringUtil.parseDoubleToString(mergingItem.amount)
					//current local user CartItem has an update as per CartItem Webcall
					if (foundItem != null && foundItem.id != "") {
						val merged = StringUtil.parseDoubleToString(mergingItem.amount + foundItem.amount)
						cartResponse.message.shoppingList.shoppingListItems[cartResponse.message.shoppingList.shoppingListItems.indexOf(foundItem)].amount = StringUtil.parseStringToDouble(merged)
					} else if (foundItem != null) { //local CartItem does not have an update pending as per CartItem Webcall, but local CartItem is still available for increase
						cartResponse.message.shoppingList.shoppingListItems[cartResponse.message.shoppingList.shoppingListItems.indexOf(foundItem)].amount = StringUtil.parseStringToDouble(default)
					} else { //There was no previous local CartItem in the user cart, so it is added.
						cartResponse.message.shoppingList.shoppingListItems.add(mergingItem)
						if (mergingItem.entry.containsAlcohol) {
							cartResponse.message.shoppingList.containsAlcohol = true
						}
					}
				}
				saveAndPublish(context, calculateCartTotals(cartResponse))
			}
	}

	/**
	 * Example: merging 1 into a found line at 2 parks "3". The request is an UPDATE when the found
	 * line has an id and an ADD otherwise. Requests share the per-EAN key, so a later one for the
	 * same EAN replaces an earlier one.
	 */
	private fun addOrUpdateItems(context: Context, shoppingItem: ShoppingItem, cart: CartResponse) {
		val foundItem = findCartItemAsync(context, shoppingItem.entry)
		val merged = StringUtil.parseDoubleToString(shoppingItem.amount + (foundItem?.amount ?: 0.0))
		val cartItemParams = resolveAmountParamsAsync(shoppingItem.entry, cart)
		cartItemParams.putString("amount", merged)
		if (foundItem != null && foundItem.id != "") {
			enqueueUpdateItem(shoppingItem.entry.ean, cartItemParams, DEBOUNCER_TIME)
		} else {
			enqueueAddItem(shoppingItem.entry.ean, cartItemParams, DEBOUNCER_TIME)
		}
	}

	/**
	 * Finnish formatting uses a decimal comma in every String.format call above.
	 */
	private val locale = Locale("fi", "FI")
	/**
	 * Bundle key under which each parked request stores its queue UUID.
	 */
	const val CART_ACTION_TASK_ID = "cart_action_task_uuid"
	const val NO_ACTION_TASK_ID = ""
	/**
	 * Queue marker for a waiting refresh; it is never a UUID.
	 */
	private const val REFRESH_CART_ACTION_TASK_ID = "refresh_cart_action"
	/**
	 * FIFO of parked request UUIDs plus the refresh marker; only the head is inspected.
	 */
	private val cartActionsQueue = ConcurrentLinkedQueue<String>()
	/**
	 * Capacity 1 lets checkEnqueuedRefresh hand over one signal without waiting for a receiver.
	 */
	private val refreshListSyncIndicator = Channel<String>(1)

	/**
	 * One debouncer for all EANs, so every enqueue pushes back the flush of all parked requests.
	 */
	private val debouncer = Debouncer()
	private const val DEBOUNCER_TIME: Long = 1000

	/**
	 * Keyed by EAN, so each kind holds at most one parked request per product; items with an empty
	 * EAN share one key.
	 */
	private val hashMapAddItem = HashMap<String, PersistableBundleCompat>()
	private val hashMapUpdateItem = HashMap<String, PersistableBundleCompat>()
	private val hashMapRemoveItem = HashMap<String, PersistableBundleCompat>()

	/**
	 * Sends adds, then updates, then removes, and afterwards empties all three maps.
	 */
	internal fun executeWebCalls() {
		hashMapAddItem.forEach { (_, value) ->
			CartJob.addCartItemJob(value)
		}
		hashMapUpdateItem.forEach { (_, value) ->
			CartJob.updateCartItemJob(value)
		}
		hashMapRemoveItem.forEach { (_, value) ->
			CartJob.removeCartItemJob(value)
		}
		hashMapAddItem.clear()
		hashMapUpdateItem.clear()
		hashMapRemoveItem.clear()
	}

	/**
	 * Dropping a UUID may bring the refresh marker to the head and release a waiting
	 * enqueueRefresh.
	 */
	fun onActionJobFinished(uid: String) {
		cartActionsQueue.remove(uid)
		checkEnqueuedRefresh()
	}

	/**
	 * Suspends at receive until the marker reaches the head. The fetched cart is saved only for
	 * status 200; the callback gets false for other statuses and for errors.
	 */
	suspend fun enqueueRefresh(context: Context, function: (success: Boolean) -> Unit) {
		cartActionsQueue.add(REFRESH_CART_ACTION_TASK_ID)
		checkEnqueuedRefresh()
		refreshListSyncIndicator.receive()
		FoodieApiUtil(context).shoppingList
			.subscribeOn(Schedulers.io())
			.observeOn(AndroidSchedulers.mainThread())
			.subscribe(
				{ shoppingListResponse ->
					val success = shoppingListResponse.status == 200
					if (success) {
						CartDataUtil(context).saveCartResponse(shoppingListResponse)
					}
					function(success)
				},
				{
					function(false)
				}
			)
	}

	/**
	 * Drops the marker from the queue so it is no longer signalled.
	 */
	fun cancelEnqueuedRefresh() {
		cartActionsQueue.remove(REFRESH_CART_ACTION_TASK_ID)
	}

	private fun enqueueAddItem(ean: String, params: PersistableBundleCompat, delay: Long) {
		enqueueCartAction(CartAction.ADD, ean, params, delay)
	}

	private fun enqueueUpdateItem(ean: String, params: PersistableBundleCompat, delay: Long) {
		enqueueCartAction(CartAction.UPDATE, ean, params, delay)
	}

	private fun enqueueRemoveItem(ean: String, params: PersistableBundleCompat, delay: Long) {
		enqueueCartAction(CartAction.REMOVE, ean, params, delay)
	}

	/**
	 * Example: a parked UPDATE followed by a REMOVE for the same EAN discards the UPDATE and its
	 * queue UUID. An UPDATE after an ADD keeps both, and executeWebCalls sends the ADD first.
	 */
	private fun enqueueCartAction(operation: CartAction, ean: String, params: PersistableBundleCompat, delay: Long) {
		//If action is ADD always cancel other operation
		//If action is REMOVE always prefer REMOVE action
		//If action is UPDATE always cancel previous UPDATE and DELETE
		when (operation) {
			CartAction.ADD, CartAction.REMOVE -> {
				cancelConcurrentActions(ean, CartAction.values().toList())
			}
			CartAction.UPDATE -> {
				cancelConcurrentActions(ean, listOf(CartAction.REMOVE, CartAction.UPDATE))
			}
		}
		val uuid = UUID.randomUUID().toString()
		// The UUID travels with the job params, which is how a finished or cancelled request can
		// be matched back to its queue entry.
		params.putString(CART_ACTION_TASK_ID, uuid)
		val map = getMapForCartAction(operation)
		map[ean] = params
		cartActionsQueue.add(uuid)
		debouncer.debounce(getWebCallRunnable(), delay)
	}

	private fun cancelConcurrentActions(ean: String, actions: List<CartAction>) {
		actions.forEach{ cancelConcurrentAction(ean, it)}
	}

	/**
	 * Treats a superseded request as finished, so the queue does not wait for it and a refresh
	 * behind it can proceed.
	 */
	private fun cancelConcurrentAction(ean: String, action: CartAction) {
		val map: HashMap<String, PersistableBundleCompat> = getMapForCartAction(action)
		val params: PersistableBundleCompat? = map[ean]
		val paramsUuid = params?.getString(CART_ACTION_TASK_ID, null)
		if (paramsUuid != null) {
			onActionJobFinished(paramsUuid)
		}
		map.remove(ean)
	}

	private fun getMapForCartAction(action: CartAction): HashMap<String, PersistableBundleCompat> {
		return when (action) {
			CartAction.ADD -> hashMapAddItem
			CartAction.UPDATE -> hashMapUpdateItem
			CartAction.REMOVE -> hashMapRemoveItem
		}
	}

	/**
	 * Only a marker at the head is consumed; a refresh further back waits for a later
	 * onActionJobFinished.
	 */
	private fun checkEnqueuedRefresh() {
		val jobUid = cartActionsQueue.peek()
		if (jobUid == REFRESH_CART_ACTION_TASK_ID) {
			cartActionsQueue.poll() //Remove REFRESH_CART_ACTION_TASK_ID from queue
			refreshListSyncIndicator.sendBlocking(jobUid)
		}
	}

	private fun getWebCallRunnable(): Runnable {
		return Runnable { executeWebCalls() }
	}
	}
}
