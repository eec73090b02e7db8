package barcodereader

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.widget.Button
import android.widget.EditText

import androidx.appcompat.app.AppCompatActivity

import com.lordalio.Foodie.R

import foodie.apiresponses.order.Order
import foodie.productdetails.ProductDetailActivity

import java.io.Serializable

/**
 * Stand-in for the barcode scanner module (a camera device), which is not in the tree: reads a
 * product's EAN and opens that product. These machines have no camera, so the code the camera
 * would read is typed into a field instead.
 *
 * With an order in the "order_key" extra (order editing), the product opens in editing mode and
 * the order it returns is handed back to the caller with RESULT_OK under the same key.
 */
class BarcodeCaptureActivity : AppCompatActivity() {

    private val order: Order? by lazy { intent.getSerializableExtra(ORDER_KEY) as Order? }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.barcode_capture)
        val barcodeInput = findViewById<EditText>(R.id.barcodeInput)
        findViewById<Button>(R.id.barcodeSubmit).setOnClickListener {
            val ean = barcodeInput.text.toString().trim()
            if (ean.isNotEmpty()) {
                onBarcodeRead(ean)
            }
        }
    }

    private fun onBarcodeRead(ean: String) {
        val intent = Intent(this, ProductDetailActivity::class.java)
        intent.putExtra("ean", ean)
        if (order != null) {
            intent.putExtra(ORDER_KEY, order as Serializable)
            startActivityForResult(intent, PRODUCT_REQUEST)
        } else {
            startActivity(intent)
            finish()
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (requestCode == PRODUCT_REQUEST && resultCode == Activity.RESULT_OK) {
            // The product screen returns the order with its edits; it goes back to the caller.
            val resultIntent = Intent()
            resultIntent.putExtra(ORDER_KEY, data?.getSerializableExtra(ORDER_KEY))
            setResult(Activity.RESULT_OK, resultIntent)
            finish()
        }
    }

    companion object {
        private const val ORDER_KEY = "order_key"
        private const val PRODUCT_REQUEST = 100
    }
}
