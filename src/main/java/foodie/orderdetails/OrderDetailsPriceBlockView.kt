/*
 * Fills the order detail block with the customer's contact and delivery data and with the name and
 * address of the store the order belongs to. inflate shows the contact data at once and starts the
 * store lookup, which runs off the main thread and sets the store text later. The lookup first
 * searches PlaceUtil's place list for the order's placeId and, if there is no match, requests that
 * single place through RetailerApiUtil. Both paths write the shared place field before
 * populateStoreInfo reads it. The order is read from the state only once, so swapping the state
 * afterwards does not change what is shown.
 */
package foodie.orderdetails

import android.annotation.SuppressLint
import android.app.Activity
import android.content.Context
import android.graphics.Color
import android.graphics.Typeface
import android.util.TypedValue
import android.view.LayoutInflater
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import com.lordalio.Foodie.R
import foodie.InternalConfig
import foodie.apiresponses.checkout.Order
import foodie.apiresponses.store.Place
import foodie.checkout.ContactInfo
import foodie.util.ConfigUtil
import foodie.util.PlaceUtil
import foodie.util.RetailerApiUtil
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers
import kotlinx.android.synthetic.main.order_detail_price_view.view.*

@SuppressLint("ViewConstructor")
class OrderDetailsPriceBlockView(context: Context,
                                 var orderDetailsState: OrderDetailsState,
                                 val view: OrderDetailsVVM.View) : LinearLayout(context), OrderDetailsSubViewInterface {

    // Created lazily on the first store lookup in inflate.
    private val placeUtil by lazy { PlaceUtil(context) }

    // Only built when the place list has no match, because only initPlaces uses it.
    private val retailerApiUtil: RetailerApiUtil by lazy {
        val configUtil = ConfigUtil()
        RetailerApiUtil(configUtil.httpBaseRetail)
    }

    // Evaluated once on first access, so assigning a new orderDetailsState later leaves this value
    // unchanged.
    private val order: Order? by lazy {
        orderDetailsState.order
    }

    // Stays null until one of the two lookups finds the store.
    private var place: Place? = null


    // Hands the state back to the host view, then asks it to render again.
    override fun emit() {
        view.refreshState(orderDetailsState)
        view.renderViews()
    }

    init {
        inflate()
    }

    override fun inflate() {
        LayoutInflater.from(context).inflate(R.layout.order_detail_price_view, this, true)
        // With no placeId, no lookup starts and only the contact section is filled. Errors from
        // the lookup go to an empty handler, so the store fields stay as inflated.
        if (this.order?.placeId != null) {
            placeUtil.getPlaces()
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe({ placeList ->
                        place = placeUtil.getPlaceById(placeList, order!!.placeId)

                        // Falls back to fetching the single place when the list has no entry for
                        // this placeId.
                        if (place != null)
                            populateStoreInfo()
                        else
                            initPlaces()
                    }, { })
        }
        populateContactInfo()
    }

    private fun initPlaces() {
        if (place == null) {
            retailerApiUtil.getPlace(order?.placeId!!)
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe({
                        // A null response or a response without a place leaves the store fields
                        // untouched.
                        if (it != null && it.place != null) {
                            place = it.place
                            populateStoreInfo()
                        }
                    }, { })
        }
    }

    private fun populateStoreInfo() {
        place?.let {
            val address = placeUtil.getPlaceAdress(it)

            orderStoreTv.text = it.name
            storeStreetTv.text = address
        }
    }

    private fun populateContactInfo() {
        val contactInfo = ContactInfo()
        contactInfo.apply {
            // toString turns a missing name into the text "null" instead of leaving it empty.
            name = order?.customerAddress?.name.toString()
            phone = order?.customerAddress?.phone
            email = order?.customerAddress?.email
        }

        // Delivery address block
            deliveryAddressBlock.visibility = View.VISIBLE
        contactInfo.apply {
            street = order?.customerAddress?.street
            // A missing postcode or city becomes an empty string, so the joined line below never
            // contains "null".
            zip = order?.customerAddress?.postcode ?: ""
            city = order?.customerAddress?.city ?: ""
        }
        street.visibility = View.VISIBLE
        // The zip and city line depends only on the street. With no street the line is hidden even
        // when a postcode and city exist.
        zipAndCity.visibility = if (contactInfo.street == null) View.GONE else View.VISIBLE
        street.text = contactInfo.street
        // For example, postcode "12345" and city "Town" give "12345 Town", and if both are missing
        // the line is a single space.
        zipAndCity.text = contactInfo.zip + " " + contactInfo.city
        customerName.text = contactInfo.name
        phone.text = contactInfo.phone
        email.text = contactInfo.email
    }


    private fun getPickupLocation() {
        place?.let { place ->
            val logoUrl = place.images[0].url
            val address = placeUtil.getPlaceAdress(place)
            val location = place.name + "\n" + address
        }
    }

    private fun populateOrderPriceBlock() {
        orderPriceBlock.removeAllViews()
        val resources = this.resources

        val priceDisplayPairMap: MutableMap<String, String> = mutableMapOf()

        // Amounts are formatted with two decimals in InternalConfig.locale, so 12.5 becomes
        // "12.50" or "12,50" depending on that locale, and the currency is appended after the
        // number.
        priceDisplayPairMap[resources.getString(R.string.total_products_price)] = String.format(InternalConfig.locale, "%.2f", getProductPrice()) + InternalConfig.CURRENCY
        priceDisplayPairMap[resources.getString(R.string.delivery)] = String.format(InternalConfig.locale, "%.2f", order!!.totalPrice.deliveryFees[0].price)
        priceDisplayPairMap[resources.getString(R.string.plastic_bag)] = String.format(InternalConfig.locale, "%.2f", order!!.totalPrice.packagingFees[0].price) + InternalConfig.CURRENCY
        priceDisplayPairMap[resources.getString(R.string.discount_title)] = "0,00€"
        priceDisplayPairMap[resources.getString(R.string.total_price)] = String.format(InternalConfig.locale, "%.2f", order!!.totalPrice.totalPriceVat) + InternalConfig.CURRENCY

        // mutableMapOf keeps insertion order, so rows appear in the order they were added. A
        // repeated title would overwrite the earlier row.
        for (priceRow in priceDisplayPairMap) {
            populateOrderPriceRow(priceRow.key, priceRow.value)
        }
    }

    private fun populateOrderPriceRow(title: String, value: String) {

        // Requires the context to be an Activity, otherwise the cast throws.
        val inflater = (context as Activity).layoutInflater
        val priceTitleRow: View = inflater.inflate(R.layout.order_history_price_row, null, false)
        val titleTv: TextView = priceTitleRow.findViewById(R.id.title_text)
        val valueTv: TextView = priceTitleRow.findViewById(R.id.value_text)
        val divider = priceTitleRow.findViewById<View>(R.id.blockDivider)

        // Titles are matched against string resources: the discount row shows its divider and the
        // total row gets a bold value.
        if (title.contentEquals(resources.getString(R.string.discount_title))) {
            divider.visibility = View.VISIBLE
        }

        if (title.contentEquals(resources.getString(R.string.total_price))) {
            valueTv.setTypeface(Typeface.DEFAULT_BOLD)
        }

        // VAT and net-price rows use smaller 11sp text in translucent black for both title and
        // value.
        if (title.contentEquals(resources.getString(R.string.vat_amount)) || title.contentEquals(resources.getString(R.string.price_without_vat))) {
            titleTv.setTextColor(Color.parseColor("#96000000"))
            titleTv.setTextSize(TypedValue.COMPLEX_UNIT_SP, 11f)
            valueTv.setTextColor(Color.parseColor("#96000000"))
            valueTv.setTextSize(TypedValue.COMPLEX_UNIT_SP, 11f)
            titleTv.text = title
            valueTv.text = value
            orderPriceBlock.addView(priceTitleRow)
        } else {
            titleTv.text = title
            valueTv.text = value
            orderPriceBlock.addView(priceTitleRow)
        }
    }

    private fun getProductPrice(): Double {
        // Reads the VAT-inclusive total, the same figure used for the total price row.
        return order!!.totalPrice.totalPriceVat
    }

    // Left empty, so a new state does not redraw this block.
    override fun refresh(checkoutState: OrderDetailsState) {
    }
}
