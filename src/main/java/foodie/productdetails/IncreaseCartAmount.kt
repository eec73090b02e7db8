/*
 * Raises the product's cart amount: CartUtil computes the new local amount, then on the main
 * thread the activity stores it in amountInCart, refreshes the selector and passes it to
 * CartUtil.addItem.
 */
package foodie.productdetails

import foodie.apiresponses.entry.Entry
import foodie.cart.CartUtil

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

suspend fun ProductDetailActivity.increaseCartAmount(entry: Entry) {
    val currentAmount = CartUtil.increaseLocalAmountAsync(context = this, entry, amountInCart);
    // A null result leaves amountInCart, the selector and the cart untouched.
    if (currentAmount!=null) {
        // amountInCart is set on the main thread before addItem reads it as amount.
        CoroutineScope(Dispatchers.Main).launch {
            amountInCart = currentAmount
            updateAmountInSelector(entry)
            CartUtil.addItem(
                context = this@increaseCartAmount,
                entry,
                amount = amountInCart,
                3000L
            )
        }
    }
}
