/*
 * Shows a product's images full screen in a swipeable pager, using the "images" string-list extra
 * as URLs and opening on the page from the "position" int extra, which defaults to 0.
 */
package foodie.productdetails

import android.app.Activity
import android.os.Bundle

import androidx.viewpager.widget.ViewPager

import com.lordalio.Foodie.R

class ProductDetailImageActivity : Activity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_product_detail_image)
        // A missing extra gives an empty list, so the pager shows no pages instead of failing.
        val images = intent.getStringArrayListExtra("images")?.toList() ?: emptyList<String>()
        findViewById<ViewPager>(R.id.productImagesVp).adapter =  ProductImageAdapter(this, images, R.layout.product_image_zoom_item)
        findViewById<ViewPager>(R.id.productImagesVp).currentItem = intent.getIntExtra("position",0)
    }

    override fun onBackPressed() {
        super.onBackPressed()
        // Applies a slide-in-left and slide-out-right transition when leaving.
        overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right)
    }
}
