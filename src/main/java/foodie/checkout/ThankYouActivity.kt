/*
 * Shows the order confirmation screen after checkout. onCreate sets theme and language, parses the
 * order from the "order_payload" JSON extra with Gson, and tints the buttons and image with the
 * selected place's theme. It then adds one list item per order part. The home button,
 * order-history button and back key all finish this activity before starting the next screen.
 */
package foodie.checkout

import android.content.Intent
import android.os.Bundle
import android.view.View

import com.google.gson.Gson
import com.trello.rxlifecycle2.components.support.RxAppCompatActivity

import com.lordalio.Foodie.R

import foodie.apiresponses.checkout.Order
import foodie.apiresponses.checkout.OrderResponse
import foodie.home.HomeActivity
import foodie.orderhistory.OrderHistoryActivity
import foodie.theme.ThemeInterface
import foodie.util.PlaceUtil
import foodie.util.Util
import foodie.views.OrderPartListItem

import kotlinx.android.synthetic.main.activity_thank_you.*

class ThankYouActivity : RxAppCompatActivity(), ThemeInterface {
  val placeUtil by lazy { PlaceUtil(this) }
  val gson by lazy { Gson() }

  lateinit var order: Order

  override fun onCreate(savedInstanceState: Bundle?) {
    // Runs before super.onCreate and setContentView, ahead of any view inflation.
    checkTheme()

    loadLanguage()

    super.onCreate(savedInstanceState)
    setContentView(R.layout.activity_thank_you)

    val orderJson = intent.getStringExtra("order_payload")
    // order is lateinit and must be set here before initParts reads it.
    order = gson.fromJson(orderJson, OrderResponse::class.java).order

    // The !! throws when no place is selected.
    val theme = placeUtil.getPlaceTheme(placeUtil.selectedPlace!!)
    var selectedColor = theme.mainColor
    val backgroundColor = theme.secondaryColor

    // Uses the secondary color unless the theme is limited to the main color.
    if (!theme.useMainColorOnly) selectedColor = backgroundColor

    buttonHome.setBackgroundColor(selectedColor)
    buttonOrderHistory.setBackgroundColor(selectedColor)

    imageThankYou.setImageDrawable(Util.changeDrawableColor(imageThankYou.drawable, selectedColor))

    initUi()
  }

  private fun initUi() {
    initParts()

    buttonHome.setOnClickListener {
      finish()
      navigateHome()
    }

    buttonOrderHistory.setOnClickListener {
      finish()
      navigateOrderHistory()
    }
  }

  private fun navigateOrderHistory() {
    val intent = Intent(this, OrderHistoryActivity::class.java)
    startActivity(intent)
  }

  private fun navigateHome() {
    val intent = Intent(this, HomeActivity::class.java)
    // FLAG_ACTIVITY_CLEAR_TOP removes activities above an existing HomeActivity in the task.
    intent.flags = Intent.FLAG_ACTIVITY_CLEAR_TOP
    startActivity(intent)
  }

  private fun initParts() {
    // A single-part order hides the note.
    if (order.parts.size == 1) {
      tyNote.visibility = View.GONE
    }

    // Each item receives its index and the total part count.
    order.parts.forEachIndexed { index, part ->
      partWrapper.addView(OrderPartListItem(this, index, order.parts.size, order))
    }
  }

  // Back behaves the same as the home button.
  override fun onBackPressed() {
    finish()
    navigateHome()
  }
}
