/*
 * Builds image URLs under InternalConfig.IMAGE_DOMAIN for entries, recipes, logos and labels, and
 * returns tinted drawables. Entry images prefer the first Cloudinary product image and fall back
 * to a guid-based or EAN-based path on the image domain. The tinting methods mutate the drawable,
 * so the colour filter does not change other users of the same resource. They then apply SRC_ATOP
 * with a colour taken from the selected place or given by the caller.
 */
package foodie.util

import android.content.Context
import android.graphics.PorterDuff
import android.graphics.PorterDuffColorFilter
import android.graphics.drawable.Drawable
import androidx.core.content.ContextCompat
import com.cloudinary.android.MediaManager
import foodie.InternalConfig
import foodie.apiresponses.entry.Entry
import java.net.URLConnection
import kotlin.jvm.JvmStatic

object FoodieImageUtil
{
    fun getImageUrl(size: String, entry: Entry) : String
    {
        val productImages = entry.productImages

        if(productImages != null && productImages.isNotEmpty())
        {
            // The !! throws if the first image has no imageId, and the size argument is not used
            // on this path.
            return getCloudinaryImageUrl(productImages[0].imageId!!);
        }
        else
        {
            return getImageUrl(size, entry.imageGuid, entry.ean)
        }
    }

    @JvmStatic
    fun getImageUrl(size: String, imageGuid: String?, ean: String?): String
    {
        val imageDomain = InternalConfig.IMAGE_DOMAIN

        // Image guid can be null, empty or the string "null". In these cases, use ean.
        return if (imageGuid.isNullOrEmpty() || imageGuid == "null")
        {
            "$imageDomain/images/entries/$size/" + ean + "_0.png"
        }
        else
        {
            "$imageDomain/images/$size/$imageGuid.png"
        }
    }

    fun getRecipeImageUrl(size: String, imageGuid: String?) : String
    {
        val imageDomain = InternalConfig.IMAGE_DOMAIN
        return "$imageDomain/images/recipes/$size/" + imageGuid + "_0.png";
    }

    fun getRecipeLogoUrl(imageGuid: String?) : String
    {
        val imageDomain = InternalConfig.IMAGE_DOMAIN
        return "$imageDomain/images/logos/$imageGuid"
    }

    fun getCloudinaryImageUrl(templateImageId: String) : String
    {
        val mediaManager = MediaManager.get()

        // MediaManager.get() requires that MediaManager.init has already been called.
        var uri = mediaManager.url().generate(templateImageId)

        // ".png" is appended only when the generated URL's name does not already map to an image
        // MIME type.
        if(!hasExtension(uri))
        {
            uri = "$uri.png"
        }

        return uri;
    }

    fun getProductLabelImageUrl(imageName: String?) : String?
    {
        if(imageName == null)
        {
            return null
        }
        val imageDomain = InternalConfig.IMAGE_DOMAIN
        return "$imageDomain/images/labels/entry_labels/$imageName"
    }

    private fun hasExtension(uri : String)  : Boolean
    {
        // guessContentTypeFromName judges only by the file extension, so "x.jpg" gives image/jpeg
        // and an id with no extension gives null.
        val mimeType = URLConnection.guessContentTypeFromName(uri)
        return mimeType != null && mimeType.startsWith("image")
    }

    fun getTextColorTintedImage(context: Context, drawableId: Int) : Drawable
    {
        val placeUtil = PlaceUtil(context)
        // A place must be selected; the !! throws when none is.
        val selectedPlace = placeUtil.selectedPlace!!
        val textColor = placeUtil.getTextColor(selectedPlace)

        val drawable = ContextCompat.getDrawable(context, drawableId)
        val tintableDrawable = drawable?.mutate()
        // The !! throws when drawableId resolves to no drawable.
        tintableDrawable!!.colorFilter = PorterDuffColorFilter(textColor, PorterDuff.Mode.SRC_ATOP)

        return tintableDrawable;
    }

    fun getSecondaryColorTintedImage(context: Context, drawableId: Int) : Drawable
    {
        val placeUtil = PlaceUtil(context)
        val selectedPlace = placeUtil.selectedPlace!!
        val theme = placeUtil.getPlaceTheme(selectedPlace)

        val drawable = ContextCompat.getDrawable(context, drawableId)
        val tintableDrawable = drawable?.mutate()
        tintableDrawable!!.colorFilter = PorterDuffColorFilter(theme.secondaryColor, PorterDuff.Mode.SRC_ATOP)

        return tintableDrawable;
    }

    fun getColorTintedImage(context: Context, drawableId: Int, color: Int) : Drawable
    {
        val drawable = ContextCompat.getDrawable(context, drawableId)
        val tintableDrawable = drawable?.mutate()
        tintableDrawable!!.colorFilter = PorterDuffColorFilter(color, PorterDuff.Mode.SRC_ATOP)

        return tintableDrawable;
    }
}
