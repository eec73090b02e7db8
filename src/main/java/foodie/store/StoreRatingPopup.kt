/*
 * Shows a dialog for rating one category of a store and posts the chosen rating to the API. The
 * inflated layout's title, star bar and description are filled from the given Rating. Moving the
 * stars refreshes the description. The send button converts stars back to the API scale and calls
 * postStoreRating, which reports the outcome with a toast.
 */
package foodie.store

import android.app.AlertDialog
import android.content.Context
import android.graphics.PorterDuff
import android.graphics.PorterDuffColorFilter
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.widget.RatingBar
import android.widget.TextView
import android.widget.Toast
import com.lordalio.Foodie.R
import foodie.apiresponses.store.Rating
import foodie.apiresponses.store.SelectedStoreResponse
import foodie.apiresponses.store.Store
import foodie.util.FoodieApiUtil
import foodie.util.PlaceUtil
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers

class StoreRatingPopup(val context: Context) {

    val placeUtil = PlaceUtil(context)
    val inflater: LayoutInflater
    var apiUtil: FoodieApiUtil

    init {
        inflater = context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
        apiUtil = FoodieApiUtil(context)
    }

    fun displayRatingPopup(rating: Rating, store: Store, clr: Int) {

        val builder = AlertDialog.Builder(context)
        val popup = setStorePopupView(clr)
        // A result above zero is used as the string resource for the category title; otherwise the
        // layout's own title stays.
        if (placeUtil.getLocalizedResource(context,rating.category) > 0) {
            popup.findViewById<TextView>(R.id.ratingPopuptitle).setText(placeUtil.getLocalizedResource(context,rating.category))
        }
        popup.findViewById<RatingBar>(R.id.ratingPopupbar).setOnRatingBarChangeListener { rb: RatingBar, stars: Float, b: Boolean ->
            val shownStars: Float
            // Below one star, the one-star description is shown, so the description lookup never
            // receives zero.
            if (stars < 1) {
                shownStars = 1f
            } else {
                shownStars = stars
            }
            popup.findViewById<TextView>(R.id.ratingPopupdesc).setText(placeUtil.getRatingDesc(Math.round(shownStars),rating.category,context))
        }
        // Ratings are divided by 20 to map onto the bar, for example 80 becomes 4 stars. The
        // description is also set directly, so it is filled even if the listener does not run.
        popup.findViewById<RatingBar>(R.id.ratingPopupbar).setRating((rating.rating /20).toFloat())
        popup.findViewById<TextView>(R.id.ratingPopupdesc).setText(placeUtil.getRatingDesc(Math.round(rating.rating /20).toInt(),rating.category,context))



        builder.setView(popup)
                // Add action buttons
                .setPositiveButton(R.string.send_rating) { dialog, id ->
                    var stars: Float = popup.findViewById<RatingBar>(R.id.ratingPopupbar).getRating()
                    // The one-star minimum also applies to what is sent, so this dialog never
                    // posts a zero rating.
                    if (stars < 1) {
                        stars = 1f
                    }
                    val params = Bundle()
                    params.putString("guid", store.guid)
                    params.putString("category", rating.category)
                    // Stars are multiplied by 20 and rounded back to the API scale, for example
                    // 3.5 stars sends 70.
                    params.putInt("rating", Math.round(stars * 20))
                    postStoreRating(params)
                }
                .setNegativeButton(R.string.cancel) { dialog, id ->
                    // User cancelled the dialog

                }
        val d = builder.create()
        d.show()
    }

    /**
     * Runs the request on the IO scheduler and shows the toast on the main thread. A null
     * response, a non-200 status and any error all show the same failure message.
     */
    private fun postStoreRating(params: Bundle) {
        apiUtil.addStoreRating(params)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({ response: SelectedStoreResponse? ->
                    if (response != null && response.status == 200) {
                        Toast.makeText(context, R.string.rating_saved, Toast.LENGTH_SHORT).show()
                    } else {
                        Toast.makeText(context, R.string.error_perform_action, Toast.LENGTH_SHORT).show()
                    }
                }, { _: Throwable ->
                    Toast.makeText(context, R.string.error_perform_action, Toast.LENGTH_SHORT).show()
                })

    }


    /**
     * Tints the full-star drawable with the given colour, then inflates the popup layout without a
     * parent view.
     */
    private fun setStorePopupView(clr: Int): View {

        val starDrawable = context.getResources().getDrawable(R.drawable.rating_star_full)
        starDrawable.setColorFilter(PorterDuffColorFilter(clr, PorterDuff.Mode.SRC_ATOP))
        val view = inflater.inflate(R.layout.store_rating_popup_with_star_bar, null)
        return view
    }
}
