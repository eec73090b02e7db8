package foodie.search

/**
 * Stores the list of interfaces
 */
class SearchTabStoreInterface
{
    /**
     * View interface to be implemented by the Fragment with the method to
     * show the region as loading
     */
    interface View
    {
        // Called with true before loading and with false once the list is set.
        fun showLoader(show:Boolean)
    }

    /**
     * ViewModel interface to be implemented by the viewModel to attach a view
     */
    interface ViewModel
    {
        // Must run before the view model reads its view.
        fun attachView(view: View)
    }
}
