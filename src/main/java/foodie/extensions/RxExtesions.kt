/*
 * Adds RxJava helpers: join registers a disposable in a CompositeDisposable, and ignore
 * deliberately drops it.
 */
package foodie.extensions

import io.reactivex.disposables.CompositeDisposable
import io.reactivex.disposables.Disposable

infix fun Disposable.join(subscription: CompositeDisposable) {
    subscription.add(this)
}

// Explicitly discards the disposable
fun Disposable.ignore() {}
