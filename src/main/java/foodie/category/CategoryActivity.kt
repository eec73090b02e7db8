/*
 * Hosts CategoryFragment and, when launched with an Order under "order_key", works as an
 * order-editing step that hands the edited order back. On first creation the intent's order,
 * possibly null, is passed to the fragment. On back press the fragment in R.id.container is read
 * as a ModifiedOrderProvider and its current order is returned with RESULT_OK. Barcode scan
 * results under request code 100 are pushed into that same fragment through setOrder.
 */
package foodie.category

import android.content.Intent
import android.os.Bundle

import androidx.appcompat.app.AppCompatActivity

import com.lordalio.Foodie.R

import foodie.apiresponses.order.Order
import foodie.theme.ThemeInterface
import foodie.util.ModifiedOrderProvider

class CategoryActivity : AppCompatActivity(), ThemeInterface {
    override fun onCreate(savedInstanceState: Bundle?) {
        checkTheme()
        super.onCreate(savedInstanceState)
        setContentView(R.layout.category_activity)
        // A saved state means the fragment manager restores the fragment itself, so the fragment
        // is built only on first creation; commitNow attaches it at once rather than on a later
        // pass.
        if (savedInstanceState == null) {
            // The order is null if the launch intent carries no Order under "order_key".
            val order = intent.getSerializableExtra("order_key") as Order?
            supportFragmentManager.beginTransaction()
                .replace(R.id.container, CategoryFragment.newInstance(order))
                .commitNow()
        }
    }


    override fun onBackPressed() {
        //Handling back press only when this activity was launched with an order
        val order = intent.getSerializableExtra("order_key")
        // Without an order, the back press behaves normally and no result is set.
        if(order == null)
            super.onBackPressed()
        else
            handleBackPressed()
    }

    private fun handleBackPressed() {
        // The cast holds because CategoryFragment implements ModifiedOrderProvider; its getOrder
        // may also return an order replaced by setOrder since launch.
        val orderProvider = supportFragmentManager.findFragmentById(R.id.container) as ModifiedOrderProvider
        val resultIntent = Intent().apply {
            putExtra("order_key", orderProvider.getOrder())
        }
        setResult(RESULT_OK, resultIntent)
        finish()
    }

    //This should be the barcode result
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // 100 is the request code that CategoryFragment uses when it starts BarcodeCaptureActivity
        // from this activity.
        if(requestCode == 100 && resultCode == RESULT_OK) {
            val order = data?.getSerializableExtra("order_key") as Order?
            if(order != null) {
                val container = supportFragmentManager.findFragmentById(R.id.container) as ModifiedOrderProvider
                container.setOrder(order)
            }
        }
    }
}
