package foodie.search

/**
 * ViewModel that implements the interface SearchTabStoreInterface.ViewModel
 */
class SearchTabStoreViewModel: SearchTabStoreInterface.ViewModel
{
    // Reading this before attachView throws UninitializedPropertyAccessException.
    lateinit var view: SearchTabStoreInterface.View

    /**
     * Attaches the view to the view model and assigns the view to the property
     * @param view Fragment which implements the view interface
     */
    override fun attachView(view: SearchTabStoreInterface.View)
    {
        // Keeps a reference to the attached fragment.
        this.view = view
    }
}
