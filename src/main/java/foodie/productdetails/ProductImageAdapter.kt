/*
 * Supplies ViewPager pages that each inflate layoutId and load one URL from images into pagerIv
 * through Picasso with a placeholder, reporting taps by position to an optional listener. The page
 * view is both added to the container and returned as its key.
 */
package foodie.productdetails

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView

import androidx.viewpager.widget.PagerAdapter

import com.lordalio.Foodie.R
import com.squareup.picasso.Picasso

class ProductImageAdapter(
    var context: Context,
    var images: List<String?>,
    val layoutId: Int
) : PagerAdapter()
{
    lateinit var inflater: LayoutInflater
    var listener: OnClickListenerInterface? = null

    fun setOnClickListener(listener: OnClickListenerInterface) {
        this.listener = listener
    }

    fun interface OnClickListenerInterface {
        fun onClick(position: Int)
    }

    override fun getCount(): Int = images.size

    /**
     * A page matches its key only when they are the same view, since instantiateItem returns the
     * view itself.
     */
    override fun isViewFromObject(view: View, obj: Any): Boolean =
         view == obj

    override fun instantiateItem(
        container: ViewGroup,
        position: Int
    ): Any {
        // Fetched on each page creation; the lateinit field is unset before the first one.
        inflater = context.getSystemService (Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater

        val view = inflater.inflate(layoutId, container, false)
        val imageView = view.findViewById(R.id.pagerIv) as ImageView
        Picasso.with(context).load(images[position]).placeholder(R.drawable.ic_product_placeholder).noFade().into(imageView)
        container.addView(view)

        imageView.setOnClickListener {
            // The listener is read at tap time, so one set later still gets clicks; with none,
            // taps do nothing.
            listener?.onClick(position)
        }

        return view
    }

    override fun destroyItem(container: ViewGroup, position: Int, obj: Any) {
        container.removeView(obj as View)
    }

}
