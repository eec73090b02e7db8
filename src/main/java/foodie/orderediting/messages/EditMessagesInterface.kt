/*
 * Contract between the message-editing dialog and its view model: the view model reports loading,
 * success through closeView, and failure through showError, where null means no specific error
 * text.
 */
package foodie.orderediting.messages

import foodie.apiresponses.order.Order
import foodie.cart.LoadingInterface

interface EditMessagesInterface {
    interface View: LoadingInterface {
        fun closeView()
        fun showError(errorString: String?)
    }
    interface ViewModel {
        fun attachView(view: View)

        fun detachView()

        fun updateMessage(order: Order, message: String, isCollectorMessage: Boolean)
    }
}
