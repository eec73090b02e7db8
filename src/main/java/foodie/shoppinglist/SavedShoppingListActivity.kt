/*
 * Opens the cart screen and fills its main layout with a NewPreviewCartListFragment. checkTheme
 * runs before super.onCreate and setContentView.
 */
package foodie.shoppinglist

import android.os.Bundle
import androidx.fragment.app.Fragment
import com.lordalio.Foodie.R
import com.trello.rxlifecycle2.components.support.RxAppCompatActivity
import foodie.cart.NewPreviewCartListFragment
import foodie.theme.ThemeInterface

class SavedShoppingListActivity : RxAppCompatActivity(), ThemeInterface {
    override fun onCreate(savedInstanceState: Bundle?) {
        checkTheme()
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_cart);

        var previewCartListFragment: Fragment = NewPreviewCartListFragment.newInstance(R.id.mainLayout);

        // replace clears the container before adding, so it holds only this fragment, and every
        // onCreate, including after a recreation, commits a new instance.
        supportFragmentManager.beginTransaction()
                .replace(R.id.mainLayout, previewCartListFragment)
                .commit();

    }
}
