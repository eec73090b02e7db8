/*
 * Contracts between the checkout view and its view model, which attaches and detaches it.
 */
package foodie.checkout

interface OrderInterface {
    interface View {
        fun initOrderPayload(walletId: String)
        fun showLoader(show: Boolean)

    }

    interface ViewModel{
        fun attachView(view: View)
        fun detachView()
        fun loadDigitalWallet()
    }
}
