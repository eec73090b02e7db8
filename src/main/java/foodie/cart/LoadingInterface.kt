package foodie.cart

/**
 * A pair of calls for showing and hiding a loading indicator.
 */
interface LoadingInterface {
    fun showLoadingIndicator()
    fun hideLoadingIndicator()
}
