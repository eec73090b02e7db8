/*
 * Shows one delivery or pickup service as a card in the checkout, and lets the user pick a time
 * slot, a Posti terminal or a new home-delivery address. Setup reads the Bundle extras, then
 * builds the section that fits the service type, then sets the icon and price header. Slot and
 * terminal picks switch the card to a summary, report to the parent provider view, and pass a
 * SelectedDeliveryService to the OnSelectedListener. The view model fetches Posti locations and
 * hands them back through showPostiTerminalRecyclerView. The edit buttons bring back the detail
 * views.
 */
package foodie.checkout.service

import android.app.Activity
import android.content.Context
import android.os.Bundle
import android.os.Handler
import android.view.LayoutInflater
import android.view.View
import android.widget.LinearLayout

import androidx.recyclerview.widget.DividerItemDecoration
import androidx.recyclerview.widget.LinearLayoutManager

import com.arlib.floatingsearchview.util.Util
import com.lordalio.Foodie.R
import com.google.android.gms.maps.model.LatLng
import com.google.gson.Gson

import foodie.apiresponses.checkout.PostiLocation
import foodie.apiresponses.checkout.SelectedDeliveryService
import foodie.apiresponses.checkout.Service
import foodie.apiresponses.store.ServicePoint
import foodie.apiresponses.store.Slot
import foodie.apiresponses.user.DeliveryAddress
import foodie.apiresponses.user.UserDeliveryAddressesResponse
import foodie.checkout.CheckoutState
import foodie.checkout.ContactInfo
import foodie.checkout.PostiTerminalRecyclerViewAdapter
import foodie.checkout.addresslist.AddressListView
import foodie.checkout.serviceprovider.ServiceProviderViewInterface
import foodie.slots.DeliveryAndPickupPlacesRecyclerAdapter
import foodie.stores.PlaceDataUtil
import foodie.util.ConfigUtil
import foodie.util.EditTextUtils
import foodie.util.FoodieApiUtil
import foodie.util.LocationUtil
import foodie.util.PriceUtil
import foodie.util.RetailerApiUtil
import foodie.validator.EditTextRequiredInputValidator
import foodie.validator.EditTextValidator
import foodie.views.SlotList

import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers

import kotlinx.android.synthetic.main.service_view.view.*

import net.cachapa.expandablelayout.ExpandableLayout

import org.json.JSONObject

/**
 *  Detailed service view that delivery services are displayed in
 *
 *  Responsible for displaying services and all their associated
 *  views
 */

class ServiceView constructor(
    context: Context,
    orderService: Service,
    part: Int,
    dMethodIndex: Int,
    sIndex: Int,
    checkoutState: CheckoutState,
    bundle: Bundle,
    parentView: ServiceProviderViewInterface.View,
    sListener: OnSelectedListener
) :
    LinearLayout(context),
    View.OnClickListener,
    DeliveryAndPickupPlacesRecyclerAdapter.ServicePointSelectionListener,
    SlotList.SlotItemSelectedListener,
    PostiTerminalRecyclerViewAdapter.PostiTerminalEntryClickListener,
    ServiceViewInterface.View {

    /**
     * Assigned in init only after initViews returns, so nothing that runs during setup may touch
     * it; the Posti button reads it only when clicked.
     */
    private var viewModel: ServiceViewInterface.ViewModel
    private var recyclerAdapter: DeliveryAndPickupPlacesRecyclerAdapter? = null
    /**
     * Set from the "isFoodie" extra, or left false if that key is absent.
     */
    private var isFoodie: Boolean = false
    /**
     * Set from the "serviceProvider" extra in initService; initDrawable reads it right after.
     */
    private lateinit var provider: String
    private var action: String? = null
    /**
     * Preselected slot from the "slot" extra, held as JSON and parsed with Gson; set only if
     * "servicePointId" is also present.
     */
    private var selectedSlot: Slot? = null
    private var servicePointId: String? = null

    /**
     * The context passed in must be an Activity, or the first access throws ClassCastException.
     */
    private val activity: Activity by lazy {
        context as Activity
    }

    /**
     * This and the next lazy values hold constructor arguments, so members can read them after
     * construction.
     */
    private val checkoutState: CheckoutState by lazy { checkoutState }

    private val serviceProviderView: ServiceProviderViewInterface.View by lazy { parentView }

    private val retailerApiUtil: RetailerApiUtil by lazy {
        RetailerApiUtil(ConfigUtil().httpBaseRetail)
    }

    private val service: Service by lazy { orderService }

    private val extras: Bundle by lazy { bundle }

    private val locationUtil: LocationUtil by lazy {
        LocationUtil(activity)
    }

    private val layoutManager: LinearLayoutManager by lazy {
        LinearLayoutManager(activity)
    }

    private val addressListView: AddressListView by lazy {
        AddressListView(activity, FoodieApiUtil(activity))
    }

    private val contact: ContactInfo = ContactInfo()

    private val partIndex: Int = part

    val deliveryMethodIndex: Int = dMethodIndex

    private val serviceIndex: Int = sIndex

    /**
     * Home delivery gets the first label and every other type the second; used in the price header
     * and the slot price texts.
     */
    private val costLabel: String by lazy {
        if (service.type == "homedelivery")
            "Toimitusmaksu"
        else
            "Keräilymaksu"
    }

    val listener: OnSelectedListener = sListener

    /**
     * Home delivery is 1 and every other type 0; initLabels compares this with a preselected
     * slot's deliveryType.
     */
    private val deliveryType: Int by lazy {
        if (service.type == "homedelivery") 1 else 0
    }

    private lateinit var root: View

    /**
     * Property initializers run first because they are declared above this block, so the lazy
     * values and contact are ready when initViews reads them.
     */
    init {
        initViews()

        viewModel = ServiceViewModel(retailerApiUtil)
        viewModel.attachView(this)
    }

    /**
     * Inflates the layout into this view, so the synthetic view references below resolve against
     * it.
     */
    private fun initViews() {
        root = LayoutInflater.from(activity).inflate(R.layout.service_view, this, true)

        root.setOnClickListener(this)

        // When the listener reports the EXPANDING state, focus moves to the ancestor four levels
        // up, which must exist and be a LinearLayout or the cast throws.
        expandableLayoutSlot.setOnExpansionUpdateListener { expansionFraction, state ->
            if (state == ExpandableLayout.State.EXPANDING) {
                (parent.parent.parent.parent as LinearLayout).requestFocus()
            }
        }

        // Each address picked in the list is turned into "zip,street,city,Finland", for example
        // zip 12345, street "A 1" and city "B" give "12345,A 1,B,Finland", then geocoded; if no
        // coordinates come back the parent is not told.
        addressListView
            .observer
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe { address: DeliveryAddress ->
                val addressStr = address.zip + "," + address.street + "," + address.city + ",Finland"

                val geoCoordinates = locationUtil.getGeoCoordsFromAddress(addressStr)

                geoCoordinates?.let { serviceProviderView.onAddressSelected(it, address) }
            }
        // Runs last because initService builds sections that need the inflated views and the
        // address list subscription.
        initService()
    }

    /**
     * The extras must be read before initSlotList and initDrawable run, because initDrawable reads
     * provider and, through initLabels, isFoodie and selectedSlot.
     */
    private fun initService() {
        extras.getString("serviceAction")?.let {
            action = it
        }
        extras.getString("serviceProvider")?.let {
            provider = it
        }
        if (extras.get("slot") != null && extras.get("servicePointId") != null) {
            selectedSlot = Gson().fromJson(extras.getString("slot"), Slot::class.java)
            extras.getString("servicePointId")?.let {
                servicePointId = it
            }
        }
        if (extras.get("isFoodie") != null) {
            isFoodie = extras.getBoolean("isFoodie")
        }
        initSlotList()
        initDrawable()
    }

    /**
     * Picks the section by service type: home delivery without slots gets the address form, with
     * slots gets the slot list; locker and postal-office get the Posti terminal search with a
     * comma-joined type string; pickup gets slots only if it has any; other types get no section.
     */
    private fun initSlotList() {
        if (service.type == "homedelivery") {
            if (service.slots == null || service.slots!!.isEmpty()) {
                initAddressSection(true)
            } else {
                initSlots()
                // The slot list opens already expanded when the order was flagged as
                // reorchestrated.
                if (extras.getBoolean("orderReorchestrated"))
                    expandableLayoutSlot.expand()
            }
        } else if (service.type == "locker") {
            setPostiTerminalView("SMARTPOST,LOCKER")
        } else if (service.type == "postal-office") {
            setPostiTerminalView("POSTOFFICE,PICKUPPOINT")
        } else if (service.type == "pickup") {
            if (service.slots != null && service.slots!!.isNotEmpty())
                initSlots()
        }
    }

    /**
     * isReset only decides whether the reorchestration warning may show; restoreAddressList passes
     * false.
     */
    private fun initAddressSection(isReset: Boolean) {
        addressListViewWrapper.addView(addressListView)
        initAddressInputForm(isReset)
        buttonSaveAddress.setOnClickListener { submitAddressForm() }
        buttonRemoveAddress.setOnClickListener {
            expandableLayoutAddAddress.collapse()
        }
    }

    /**
     * The exact string "POSTOFFICE,PICKUPPOINT" selects the post-point texts and hides the
     * free-delivery text and footer; any other value selects the vending-machine texts.
     */
    private fun setPostiTerminalView(terminalType: String) {
        text_title_address.visibility = View.GONE
        postiVendingMachineLayout.visibility = View.VISIBLE
        if (terminalType == "POSTOFFICE,PICKUPPOINT") {
            postiTypeTitleTv.text = resources.getText(R.string.posti_post_points)
            noPostiTerminalAvailableTv.text = resources.getText(R.string.no_posti_postbox_available)
            postiFreeDeliveryTv.visibility = View.GONE
            postiShipmentFooter.visibility = View.GONE
        } else {
            noPostiTerminalAvailableTv.text = resources.getText(R.string.no_posti_automat_available)
            postiTypeTitleTv.text = resources.getText(R.string.posti_vending_machine)
        }
        postiVendingMachineLayout.sendPostcodeBtn.setOnClickListener {
            val postcode = postiVendingMachineLayout.postCodeEt.text.toString()
            // The postcode must be exactly five characters; "0010" or "001000" sets an error on
            // the field and sends no request.
            if (postcode.length != 5) {
                postiVendingMachineLayout.postCodeEt.error = "Incorrect postcode"
                return@setOnClickListener
            } else {
                Util.closeSoftKeyboard(activity)
            }
            viewModel.getPostiPickupLocation(terminalType, postcode)
        }
    }

    /**
     * Each search result makes a new adapter, so any earlier selection in the list is dropped; an
     * empty list shows the no-terminal message but the list is still set up.
     */
    override fun showPostiTerminalRecyclerView(data: List<PostiLocation>) {
        if (data.isEmpty()) {
            noPostiTerminalAvailableLlt.visibility = View.VISIBLE
        } else {
            noPostiTerminalAvailableLlt.visibility = View.GONE
        }
        val dividerItemDecoration = DividerItemDecoration(activity, LinearLayout.VERTICAL)
        postiVendingMachineLayout.postiTerminalsRecylerView.visibility = View.VISIBLE
        postiVendingMachineLayout.postiTerminalsRecylerView.setHasFixedSize(true)
        postiVendingMachineLayout.postiTerminalsRecylerView.addItemDecoration(dividerItemDecoration)
        postiVendingMachineLayout.postiTerminalsRecylerView.isNestedScrollingEnabled = false
        val layoutManager = LinearLayoutManager(activity)
        layoutManager.orientation = LinearLayoutManager.VERTICAL
        postiVendingMachineLayout.postiTerminalsRecylerView.layoutManager = layoutManager
        val postiRecyclerViewAdapter = PostiTerminalRecyclerViewAdapter(data)
        postiRecyclerViewAdapter.setPostiTerminalEntryClickListener(this)
        postiVendingMachineLayout.postiTerminalsRecylerView.adapter = postiRecyclerViewAdapter
    }

    /**
     * Resets the adapter's selected row to -1 and redraws; the guard skips this when no search has
     * filled the list yet.
     */
    fun clearPostiRecyclerViewSelection() {
        if (postiVendingMachineLayout.postiTerminalsRecylerView != null && postiVendingMachineLayout.postiTerminalsRecylerView.adapter != null) {
            (postiVendingMachineLayout.postiTerminalsRecylerView.adapter as PostiTerminalRecyclerViewAdapter).mSelectedItem = -1
            (postiVendingMachineLayout.postiTerminalsRecylerView.adapter as PostiTerminalRecyclerViewAdapter).notifyDataSetChanged()
        }
    }

    private fun initAddressInputForm(isReset: Boolean) {
        addAddressHeaderLayout.setOnClickListener {
            expandableLayoutAddAddress.toggle()
        }
        // The warning needs both the reorchestration flag and isReset.
        if (extras.getBoolean("orderReorchestrated") && isReset) {
            additionalServiceWarning.visibility = View.VISIBLE
        }
        adressInputView.visibility = View.VISIBLE
    }

    private fun initSlots() {
        service.slots?.let {
            // The selected place must be non-null here, or the !! throws.
            val slotListView = SlotList(activity, it, PlaceDataUtil(activity).selectedPlace!!)
            slotListView.setSlotlotClickListener(this)
            slotViewWrapper.addView(slotListView)
        }
    }

    /**
     * If isFoodie is set and the preselected slot has the same delivery type as this service, the
     * slot's own price is shown; otherwise the service's price range is used.
     */
    private fun initLabels(label: String) {
        serviceTitle.text = getServiceName()

        val price = if (isFoodie && selectedSlot != null && selectedSlot!!.deliveryType == deliveryType) {
            "$label ${PriceUtil.getDisplayableDeliveryPrice(selectedSlot!!, deliveryType)}"
        } else {
            // Equal bounds show one price, for example 3.9 gives "label\n3.90 €"; unequal bounds 0
            // and 5.9 give "label\n0.00 € - 5.90 €". String.format uses the default locale, so the
            // decimal mark can be a comma.
            if (service.price.min == service.price.max)
                "${String.format("$label\n%.2f", service.price.min)} €"
            else
                "${String.format("$label\n%.2f", service.price.min)} € - ${String.format("%.2f", service.price.max)} €"
        }

        serviceValue.text = price
    }

    /**
     * Only pickup uses the capitalized service name, under a title line; the known types use
     * string resources and an unknown type returns its raw type string.
     */
    private fun getServiceName(): String {
        val name = service.name.capitalize()
        return if (service.type == "pickup")
            activity.resources.getString(R.string.pickup_location_title) + "\n$name"
        else if (service.type == "locker")
            resources.getString(R.string.posti_locker_delivery)
        else if (service.type == "postal-office")
            resources.getString(R.string.posti_postoffice_delivery)
        else if (service.type == "homedelivery")
            resources.getString(R.string.home_delivery)
        else service.type
    }

    private fun initDrawable() {
        var imageResource = if (service.type == "homedelivery")
            R.drawable.delivery_green_ps
        else
            R.drawable.ic_payment_collect_and_pay_green
        // Shadows the property, so the "postal" override below changes only the header label; slot
        // price texts still read the property.
        var costLabel = costLabel
        if (provider != "foodie") {
            if (provider == "postal") {
                imageResource = R.drawable.ic_icon_posti
                costLabel = "Toimitusmaksu"
            }
        }
        serviceImage.setImageResource(imageResource)
        initLabels(costLabel)
    }

    /**
     * A tap anywhere on the card opens or closes the slot list.
     */
    override fun onClick(v: View) {
        expandableLayoutSlot.toggle()
    }

    override fun onSelected(servicePoint: ServicePoint) {
    }

    /**
     * Receives the indices that place this service in the order, along with the service itself.
     */
    interface OnSelectedListener {
        fun onServiceSelected(selectedDeliveryService: SelectedDeliveryService, service: Service)
    }

    /**
     * All seven fields are required; if any check fails the method returns before anything is
     * stored in contact or sent.
     */
    private fun submitAddressForm() {
        val validators: Array<EditTextValidator> = arrayOf(
            EditTextRequiredInputValidator(editTextFirstName),
            EditTextRequiredInputValidator(editTextLastName),
            EditTextRequiredInputValidator(editTextPhone),
            EditTextRequiredInputValidator(editTextStreet),
            EditTextRequiredInputValidator(editTextApartmentNumber),
            EditTextRequiredInputValidator(editTextPostCode),
            EditTextRequiredInputValidator(editTextCity)
        )

        if (EditTextUtils.isInValid(validators))
            return

        contact.street = EditTextUtils.getText(editTextStreet)
        contact.zip = EditTextUtils.getText(editTextPostCode)
        contact.city = EditTextUtils.getText(editTextCity)

        // The address is registered only when geocoding "zip,street,city,Finland" returns
        // coordinates.
        if (contact.zip != null && contact.city != null && contact.street != null) {
            val address: String = contact.zip + "," + contact.street + "," +
                contact.city + ",Finland"
            val geoCoordinates = locationUtil.getGeoCoordsFromAddress(address)
            geoCoordinates?.let { registerAddress(it) }
        }
    }

    /**
     * Only a non-null response with status 200 updates the parent; any other status or an error
     * leaves the view as it was.
     */
    private fun registerAddress(address: LatLng) {
        val params: JSONObject = resolveParams()
        FoodieApiUtil(context)
            .addUserDeliveryAddresses(params)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe({ addressResponse ->
                if (addressResponse != null) {
                    if (addressResponse.status == 200)
                        serviceProviderView.onAddressSelected(
                            address,
                            getAddedAddressCopy(params, addressResponse)
                        )
                }
            }, { })
    }

    /**
     * Copies the server's address summary but replaces its fields with the values that were
     * posted, read back from the same params object.
     */
    private fun getAddedAddressCopy(params: JSONObject, addressResponse: UserDeliveryAddressesResponse): DeliveryAddress {
        val deliveryAddress = params.getJSONObject("message").getJSONObject("address")
        val name = if (deliveryAddress.getString("name") != null) deliveryAddress.getString("name") else context.getString(R.string.address_string)
        val phone = deliveryAddress.getString("phone")
        val street = deliveryAddress.getString("street")
        val apartment = deliveryAddress.getString("part_building")
        val zip = deliveryAddress.getString("zip")
        val city = deliveryAddress.getString("city")
        return addressResponse.message.addedAddressSummary.copy(
            name = name,
            street = street,
            zip = zip,
            city = city,
            phone = phone,
            partBuilding = apartment
        )
    }

    /**
     * Builds {"message":{"address":{...}}}; the name joins first and last name with a space, so
     * "A" and "B" give "A B".
     */
    private fun resolveParams(): JSONObject {
        val params = JSONObject()
        val message = JSONObject()
        val address = JSONObject()
        address.put(
            "name",
            EditTextUtils.getText(editTextFirstName) +
                " " + EditTextUtils.getText(editTextLastName)
        )
        address.put("phone", EditTextUtils.getText(editTextPhone))
        address.put("street", EditTextUtils.getText(editTextStreet))
        address.put("part_building", EditTextUtils.getText(editTextApartmentNumber))
        address.put("zip", EditTextUtils.getText(editTextPostCode))
        address.put("city", EditTextUtils.getText(editTextCity))
        message.put("address", address)
        params.put("message", message)
        return params
    }

    private fun initRecyclerView() {
        deliveryPlaceRecylerView.setHasFixedSize(true)
        deliveryPlaceRecylerView.isNestedScrollingEnabled = false
        layoutManager.orientation = LinearLayoutManager.VERTICAL
        deliveryPlaceRecylerView.layoutManager = layoutManager
    }

    private fun setRecyclerAdapter(stores: List<ServicePoint>?) {
        stores?.let {
            recyclerAdapter = DeliveryAndPickupPlacesRecyclerAdapter(
                activity,
                R.layout.item_pickup_store,
                it,
                deliveryType,
                contact.street!!
            )

            recyclerAdapter!!.listener = this

            deliveryPlaceRecylerView.adapter = recyclerAdapter
        }
    }

    /**
     * A slot pick passes a slot and no location id; a Posti pick passes the terminal's extId and
     * no slot.
     */
    private fun notifyListeners(slot: Slot?, locationId: String?) {
        val selectedDeliveryService =
            SelectedDeliveryService(
                partIndex,
                deliveryMethodIndex,
                serviceIndex,
                isFoodie,
                slot,
                locationId
            )

        listener.onServiceSelected(selectedDeliveryService, service)
    }

    /**
     * Puts a space, not a newline, between label and price, for example "label 4.90 €".
     */
    private fun updateDeliveryPrice(slot: Slot) {
        serviceValue.text = "${String.format("$costLabel %.2f", slot.priceVat)} €"
    }

    /**
     * Switches to the summary, shows the slot price, tells the parent view which service is
     * chosen, then notifies the listener.
     */
    override fun slotSelected(slot: Slot) {
        val selectedSlotData = getSelectedSlotData(slot)
        enableSummaryViews(true)
        fillSummaryViews(selectedSlotData)
        updateDeliveryPrice(slot)

        serviceProviderView.onServiceSelected(this, getServiceName())

        notifyListeners(slot, null)
    }

    /**
     * Home delivery with an address already chosen in the checkout state shows that address; every
     * other case shows the service name and, if present, the service address.
     */
    private fun getSelectedSlotData(slot: Slot): HashMap<String, String> {
        val selectedData: HashMap<String, String>
        if (service.type == "homedelivery" && checkoutState.selectedDeliveryAddress != null) {
            val deliveryAddress = checkoutState.selectedDeliveryAddress!!
            val price = "${String.format("$costLabel %.2f", slot.priceVat)} €"
            selectedData = hashMapOf(
                "place" to deliveryAddress.name.toString(),
                "address" to "${deliveryAddress.street} ${deliveryAddress.partBuilding}," +
                    " ${deliveryAddress.zip} ${deliveryAddress.city}",
                "title" to "${slot.date} ${slot.startTime}-${slot.endTime}",
                "price" to price
            )
        } else {
            PlaceDataUtil(activity).selectedPlace!!
            val price = "${String.format("$costLabel %.2f", slot.priceVat)} €"
            selectedData = hashMapOf(
                "place" to service.name.toString(),
                "title" to "${slot.date} ${slot.startTime}-${slot.endTime}",
                "price" to price
            )
            if (service.address != null) {
                // A missing building becomes an empty string, so the text reads "street , postcode
                // city".
                selectedData["address"] = "${service.address!!.street} ${service.address!!.building ?: ""}, ${service.address!!.postcode} ${service.address!!.city}"
            }
        }
        return selectedData
    }

    /**
     * Uses the Finnish-language name and address fields; the data has no "title" key, so
     * fillSummaryViews hides the slot summary.
     */
    override fun postiTerminalEntryClicked(postiLocation: PostiLocation) {
        val finnishAddress = postiLocation.address.fi
        val selectedData = hashMapOf(
            "place" to postiLocation.name.fi.toString(),
            "address" to "${finnishAddress.street}, ${finnishAddress.postcode} ${finnishAddress.city}"
        )
        serviceProviderView.onPostiSelected(
            LatLng(postiLocation.latitude, postiLocation.longitude),
            postiLocation
        )
        enableSummaryViews(true)
        fillSummaryViews(selectedData)

        serviceProviderView.onServiceSelected(this, getServiceName())

        notifyListeners(null, postiLocation.extId)
    }

    /**
     * true switches to the summary; false restores the detail views.
     */
    private fun enableSummaryViews(enable: Boolean) {
        if (enable)
            initSummaryViews()
        else
            restoreDetailViews()
    }

    /**
     * The header shows and the parent clears the selection at once; the summary header is hidden
     * and the sections rebuilt 500 ms later, on the looper of the calling thread.
     */
    private fun restoreDetailViews() {
        expandableLayoutSlot.collapse()
        serviceHeaderWrapper.visibility = View.VISIBLE
        serviceProviderView.clearServiceSelection(this)
        Handler().postDelayed(
            {
                selectedServiceHeaderWrapper.visibility = View.GONE
                restoreAddressList()
                restoreSlotList()
            },
            500
        )
    }

    /**
     * For home delivery, both wrappers are emptied and the address section is built again without
     * the warning, so the slot list is not shown again after an edit.
     */
    private fun restoreAddressList() {
        if (service.type == "homedelivery") {
            slotViewWrapper.removeAllViews()
            addressListViewWrapper.removeAllViews()
            initAddressSection(false)
        }
    }

    private fun restoreSlotList() {
        selectedSlotSummary.visibility = View.GONE
        serviceOptionsWrapper.visibility = View.VISIBLE
    }

    /**
     * Each call sets both edit listeners again, replacing the earlier ones; the slot edit button
     * only brings back the options and keeps the selected header visible.
     */
    private fun initSummaryViews() {
        serviceOptionsWrapper.visibility = View.GONE
        serviceHeaderWrapper.visibility = View.GONE
        selectedServiceHeaderWrapper.visibility = View.VISIBLE
        editSelectionButton.setOnClickListener {
            restoreDetailViews()
        }
        editSlotSelectionButton.setOnClickListener {
            restoreSlotList()
        }
    }

    /**
     * A "title" entry marks a slot pick and fills the slot summary; without it the summary is
     * hidden and the slot list collapsed.
     */
    private fun fillSummaryViews(data: HashMap<String, String>) {
        selectedPlaceTitle.text = data["place"]
        selectedPlaceAddress.text = data["address"]

        if (data["title"] != null) {
            selectedSlotTitle.text = data["title"]
            selectedSlotPrice.text = data["price"]
            selectedSlotSummary.visibility = View.VISIBLE
        } else {
            selectedSlotSummary.visibility = View.GONE
            expandableLayoutSlot.collapse()
        }
    }
}
