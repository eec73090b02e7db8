/*
 * A checkout view receives state through refresh and exposes state as an RxJava Observable.
 */
package foodie.checkout

import io.reactivex.Observable

interface FoodieCheckoutViewInterface {

    val observer: Observable<FoodieCheckoutState>

    fun refresh(checkoutState: FoodieCheckoutState)

    fun inflate()

    fun emit()
}
