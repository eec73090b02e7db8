/*
 * Runs the user profile screen: an account detail grid, preferred and avoided food preferences,
 * family members and invitations, a digital wallet web frame, and editable delivery addresses.
 * onCreate assigns apiUtil before the lazy view model is first read, attaches the view, and starts
 * the profile and address requests. A successful profile response drives the rest in order:
 * account rows, preferences, click listeners, scroll target, then family sharing and wallet
 * loading through the view model. Family data returns through view callbacks in a fixed chain:
 * members, then invitations, then binding. Address rows are inflated into a linear layout, and
 * each successful add or remove clears and reloads the whole list. Requests subscribe on the IO
 * scheduler and are handled on the main thread.
 */
package foodie.profile

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.util.Patterns
import android.view.View
import android.view.inputmethod.InputMethodManager
import android.webkit.WebViewClient
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView
import android.widget.Toast

import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.lordalio.Foodie.R
import com.google.android.material.snackbar.Snackbar
import com.trello.rxlifecycle2.components.support.RxAppCompatActivity

import foodie.InternalConfig
import foodie.activityInterfaces.NetworkMonitorInterface
import foodie.apiresponses.user.DeliveryAddress
import foodie.apiresponses.user.Group
import foodie.apiresponses.user.Profile
import foodie.apiresponses.user.UserDeliveryAddressesResponse
import foodie.apiresponses.user.UserFamilyMembersInvitationResponse
import foodie.apiresponses.user.UserFamilyMembersResponse
import foodie.apiresponses.user.UserResponse
import foodie.models.PreferenceType
import foodie.snavi.SnaviWebViewActivity
import foodie.theme.ThemeInterface
import foodie.util.ActionUtil
import foodie.util.FoodieApiUtil
import foodie.util.GridSpacingItemDecoration
import foodie.util.PreferenceUtil
import foodie.util.SharedPrefsUtil
import foodie.util.UserUtil

import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import io.reactivex.schedulers.Schedulers

import java.net.URL

import kotlinx.android.synthetic.main.profile_activity.*

import net.cachapa.expandablelayout.ExpandableLayout

import org.json.JSONObject

/**
 * Serves as the view for ProfileViewModel and holds the state the network monitor interface needs.
 * onStop passes broadcastReceiver to unregisterReceiver, so by then it must hold a receiver that
 * is registered.
 */
class ProfileActivity : RxAppCompatActivity(), ThemeInterface, ProfileInterface.View, NetworkMonitorInterface {

    /**
     * Assigned in onCreate. It must be set before viewModel is first read, because the lazy
     * initializer passes it to the view model constructor.
     */
    private lateinit var apiUtil: FoodieApiUtil
    /**
     * Set only after a successful profile response. showFamilyMembersSection reads its id to leave
     * out the current user, so family callbacks must not arrive before it is assigned.
     */
    private lateinit var userProfile: Profile
    /**
     * Holds both Group entries and invitation objects, which is why it is typed as Any. It is
     * cleared on each family reload and filled in two stages: members first, then invitations.
     */
    private val familyList: ArrayList<Any> = ArrayList()
    private lateinit var adapter: ProfileAccountRecyclerAdapter
    private lateinit var adapterFamily: ProfileFamilyMembersRecyclerAdapter
    /**
     * Ensures initRecyclerView runs once. setUserAccountData runs on every refresh, and each extra
     * call would add another spacing decoration to the grid.
     */
    private var recyclerViewInitialized: Boolean = false
    /**
     * Each request assigns its subscription here and replaces the previous one, so this holds only
     * the most recent request.
     */
    private var disposable: Disposable? = null

    override var broadcastReceiver: BroadcastReceiver? = null
    override var connectionSnackbar: Snackbar? = null

    /**
     * Built on first access, which is the attachView call in onCreate right after apiUtil is
     * assigned. Reading it earlier would throw an uninitialized-property error.
     */
    private val viewModel: ProfileViewModel by lazy {
        ProfileViewModel(apiUtil, this)
    }

    val userUtil: UserUtil by lazy {
        UserUtil(this)
    }

    /**
     * Stores the latest UserResponse. setAddressExpandedSection reads it for a default email, and
     * resolveParams reads it for the business fields.
     */
    val profileDataUtil: ProfileDataUtil by lazy {
        ProfileDataUtil(this)
    }

    val actionUtil: ActionUtil by lazy {
        ActionUtil(this)
    }

    /**
     * The order matters: the layout must be inflated before the synthetic view references are
     * touched, and apiUtil must exist before viewModel is created.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.profile_activity)

        apiUtil = FoodieApiUtil(this)

        viewModel.attachView(this)
        loadUserProfile()
        loadUserDeliveryAddresses()

        // A pull-to-refresh reloads the profile and everything chained from it. It does not reload
        // the delivery addresses.
        swipeRefreshLayoutProfile.setOnRefreshListener {
            loadUserProfile()
        }
    }

    /**
     * Detaches the view so view model callbacks no longer reach a destroyed activity.
     */
    override fun onDestroy() {
        super.onDestroy()
        viewModel.detachView()
    }

    override fun onResume() {
        super.onResume()
        // attachView runs again on every resume, even though onCreate has already attached the
        // view once.
        viewModel.attachView(this)
    }

    override fun onStart() {
        super.onStart()
        // Paired with onStop, which unregisters the receiver kept in broadcastReceiver.
        initNetworkMonitor()
    }

    override fun onStop() {
        super.onStop()
        unregisterReceiver(broadcastReceiver)
    }

    /**
     * Clears the list and creates a fresh adapter before requesting members. Without this, a
     * refresh would append a second copy of every entry.
     */
    override fun loadUserFamilySharingInfo() {
        familyList.clear()
        adapterFamily = ProfileFamilyMembersRecyclerAdapter(this)
        viewModel.loadFamilyMembers()
    }

    /**
     * Group entries with no user are skipped, as is the current user. Once members are collected,
     * the invitation request starts and the refresh spinner stops.
     */
    override fun showFamilyMembersSection(familyMembersResponse: UserFamilyMembersResponse) {
        for (family: Group in familyMembersResponse.message.group) {
            if (family.user != null && family.user.id != userProfile.id) {
                //only show not self users
                familyList.add(family)
            }
        }
        viewModel.loadFamilyInvitations()
        swipeRefreshLayoutProfile.isRefreshing = false
    }

    /**
     * Invitations are appended after members, so members always appear first. The list is bound
     * here, at the end of the chain, and both click listeners are set again on each reload,
     * replacing the earlier ones.
     */
    override fun showFamilyInvitationsSection(familyMembersInvitationsResponse: UserFamilyMembersInvitationResponse) {
        familyList.addAll(familyMembersInvitationsResponse.message.invitations)
        initPreferencesRecyclerView(familySharingRecyclerView)
        familySharingRecyclerView.adapter = adapterFamily
        adapterFamily.setItems(familyList)
        adapterFamily.notifyDataSetChanged()
        addFamilyMemberLayout.setOnClickListener {
            // Passes no header view, so toggling the invite form changes no background colour.
            toggleExpandable(expandableLayoutSendFamilyInvite, null)
        }
        buttonSendFamilyInvite.setOnClickListener {
            // Reads both fields when the button is clicked, so the text at that moment is what the
            // view model receives.
            viewModel.familyInviteButtonClicked(
                editTextFamilyName.text.toString(),
                editTextFamilyEmail.text.toString()
            )
        }
    }

    override fun hideDigitalWalletSection() {
        layoutDigitalWallet.visibility = View.GONE
    }

    override fun notifyEmptyFields() {
        Toast.makeText(this, getString(R.string.fill_name_and_email), Toast.LENGTH_SHORT).show()
    }

    override fun notifyInvalidEmail() {
        Toast.makeText(this, getString(R.string.email_not_valid), Toast.LENGTH_SHORT).show()
    }

    override fun notifyInviteFailed() {
        Toast.makeText(this, getString(R.string.invite_send_failed), Toast.LENGTH_LONG).show()
    }

    /**
     * true shows the invite progress bar and false removes it from layout with GONE.
     */
    override fun showInviteLoader(state: Boolean) {
        if (state) {
            sendInviteProgressBar.visibility = View.VISIBLE
        } else {
            sendInviteProgressBar.visibility = View.GONE
        }
    }

    /**
     * Clears both invite fields only on success, so after a failure the user can retry without
     * retyping.
     */
    override fun inviteSuccess() {
        editTextFamilyName.text.clear()
        editTextFamilyEmail.text.clear()
        Toast.makeText(this, getString(R.string.invite_success), Toast.LENGTH_LONG).show()
    }

    /**
     * toggleExpandable flips the current state, so this collapses the invite form only if it is
     * open.
     */
    override fun finishInvite() {
        showInviteLoader(false)
        toggleExpandable(expandableLayoutSendFamilyInvite, null)
        hideKeyboard()
    }

    /**
     * Enables JavaScript and wide-viewport scaling for the wallet page. Setting a plain
     * WebViewClient keeps link navigation inside this WebView instead of handing it to another
     * app.
     */
    override fun showDigitalWalletWebFrame(walletUrl: String) {
        digitalWalletWebView.settings.javaScriptEnabled = true
        digitalWalletWebView.settings.loadWithOverviewMode = true
        digitalWalletWebView.settings.useWideViewPort = true
        digitalWalletWebView.webViewClient = object : WebViewClient() {}
        digitalWalletWebView.loadUrl(walletUrl)
    }

    /**
     * Gives the list a vertical linear layout and turns off nested scrolling so profileScrollView
     * scrolls the whole screen. It returns the same view, but callers ignore the result.
     */
    private fun initPreferencesRecyclerView(resource: RecyclerView): RecyclerView {
        val layoutManager = LinearLayoutManager(this)
        layoutManager.orientation = LinearLayoutManager.VERTICAL
        resource.let {
            it.setHasFixedSize(true)
            it.isNestedScrollingEnabled = false
            it.layoutManager = layoutManager
        }
        return resource
    }

    /**
     * Two-column grid for the account rows. The decoration's span count of 2 matches the layout
     * manager, and 50 is passed as the spacing value.
     */
    private fun initRecyclerView(): RecyclerView {
        val layoutManager = GridLayoutManager(this, 2)
        return accountRecyclerView.apply {
            setHasFixedSize(true)
            isNestedScrollingEnabled = false
            this.layoutManager = layoutManager
            val topSpacing: Int = 50
            addItemDecoration(GridSpacingItemDecoration(2, topSpacing, true))
        }
    }

    /**
     * Fetches the profile. Only a non-null response with status 200 updates the screen; other
     * statuses just stop the refresh spinner.
     */
    private fun loadUserProfile() {
        disposable = apiUtil.userProfile
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe({ userResponse ->
                swipeRefreshLayoutProfile.isRefreshing = false
                userResponse?.let {
                    if (userResponse.status == 200) {
                        // finish only schedules the activity to close, so the remaining steps in
                        // this block still run for this response.
                        if (userUtil.isAnonymous(userResponse.message.profile)) {
                            Toast.makeText(
                                this@ProfileActivity,
                                getString(R.string.please_login_warning),
                                Toast.LENGTH_SHORT
                            ).show()
                            finish()
                        }
                        accountProgressBar.visibility = View.GONE
                        accountRecyclerView.visibility = View.VISIBLE

                        // Both fields must be assigned before the calls below, which read
                        // userProfile and profileDataUtil.userResponse.
                        profileDataUtil.userResponse = userResponse
                        userProfile = userResponse.message.profile
                        setUserAccountData()
                        getProfilePreferences()
                        setOnClickListeners()
                        handleScrollToView()

                        // Family sharing loads only after userProfile is set, because it needs
                        // userProfile.id to filter out the current user.
                        loadUserFamilySharingInfo()
                        viewModel.loadDigitalWallet()
                    }
                }
            }, {
                // On a network or parsing error, stops the spinner and shows a generic error
                // toast.
                swipeRefreshLayoutProfile.isRefreshing = false
                Toast.makeText(this@ProfileActivity, getText(R.string.error_perform_action), Toast.LENGTH_LONG).show()
            })
    }

    /**
     * Appends one row per address to profileAddressListLayout without clearing it first. Callers
     * that reload must therefore call removeAllViews beforehand, as the add and remove paths do.
     */
    private fun loadUserDeliveryAddresses() {
        disposable = apiUtil.getUserDeliveryAddresses()
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe({ addressResponse ->
                addressResponse?.let {
                    if (addressResponse.status == 200) {
                        addressProgressBar.visibility = View.GONE
                        profileAddressListLayout.visibility = View.VISIBLE
                        setAddressSection(addressResponse)
                    }
                }
            }, {
                Toast.makeText(this@ProfileActivity, getText(R.string.error_perform_action), Toast.LENGTH_LONG).show()
            })
    }

    private fun setOnClickListeners() {
        // Both buttons open pages through loadWebView, which relays them through a session URL.
        buttonEditInSChannel1.setOnClickListener {
            loadWebView(InternalConfig.S_CHANNEL_URL)
        }

        buttonEditInSChannel2.setOnClickListener {
            loadWebView(InternalConfig.S_CHANNEL_NEWSLETTER_URL)
        }
    }

    private fun loadWebView(urlString: String) {
        // URL throws MalformedURLException if the configured string is not a valid URL. The
        // session relay result is passed to SnaviWebViewActivity as a string under the "url"
        // extra.
        val sessionUrl = URL(urlString)
        val uri =
            SharedPrefsUtil(this).createSessionRelayUrl(sessionUrl)

        val viewIntent = Intent(Intent.ACTION_VIEW, uri)
        val intent = Intent(this, SnaviWebViewActivity::class.java)
        intent.putExtra("url", uri.toString())
        startActivity(intent)
    }

    /**
     * Builds label/value pairs in display order. A business user with a company name gets 8 rows:
     * business name, name, login id, address, password, email, status and phone. A non-business
     * user with no business data gets 6 rows.
     */
    private fun setUserAccountData() {
        val profileAndIds: ArrayList<Pair<String, String?>> = ArrayList()

        // business name
        userProfile.business?.let {
            // Adds this row only when both the business object and its company name are non-null.
            it.companyName?.let { businessName ->
                profileAndIds.add(
                    Pair(
                        resources.getString(R.string.business_name).toUpperCase(),
                        businessName
                    )
                )
            }
        }
        // name
        profileAndIds.add(
            Pair(
                resources.getString(R.string.name).toUpperCase(),
                "${userProfile.firstName} ${userProfile.lastName}"
            )
        )

        // stunnus username
        profileAndIds.add(
            Pair(
                resources.getString(R.string.login_id).toUpperCase(),
                userProfile.stunnus?.username ?: ""
            )
        )

        // street address
        profileAndIds.add(
            Pair(
                "osoite".toUpperCase(),
                userProfile.address ?: "-"
            )
        )

        // password as asterisks
        profileAndIds.add(
            Pair(
                resources.getString(R.string.login_pw).toUpperCase(),
                "******"
            )
        )

        // email address
        profileAndIds.add(
            Pair(
                resources.getString(R.string.login_email).toUpperCase(),
                userProfile.email
            )
        )

        // Status for business users
        if (userProfile.isBusinessUser) {
            profileAndIds.add(
                Pair(
                    resources.getString(R.string.customer_status).toUpperCase(),
                    resources.getString(R.string.business_user)
                )
            )
        }
        // phone number
        profileAndIds.add(
            Pair(
                resources.getString(R.string.phone_hint).toUpperCase(),
                userProfile.phone ?: "-"
            )
        )

        // A new adapter is built on every profile load, while the grid layout and decoration are
        // set up only once.
        adapter = ProfileAccountRecyclerAdapter(this, profileAndIds)
        if (!recyclerViewInitialized) {
            recyclerViewInitialized = true
            initRecyclerView()
        }
        accountRecyclerView.adapter = adapter
    }

    /**
     * One row is inflated per address, and the blank "add address" row is always appended last. An
     * empty address list therefore shows just that row.
     */
    private fun setAddressSection(addressResponse: UserDeliveryAddressesResponse) {
        if (addressResponse.message.addresses.isNotEmpty()) {
            for (address: DeliveryAddress in addressResponse.message.addresses) {
                // Inflated without a parent, so addView supplies default layout params rather than
                // params from the row layout's root.
                val itemView: View =
                    layoutInflater.inflate(R.layout.item_profile_delivery_address, null)
                setAddressHeader(address, itemView)
                setAddressExpandedSection(address, itemView)
                profileAddressListLayout.addView(itemView)
            }
        }
        setNewDeliveryAddressSection()
    }

    /**
     * The lazy delegate is evaluated at its first use, on the next line, so the row is inflated
     * right away. The row is filled from a default-constructed DeliveryAddress, and that object's
     * id decides which save and remove handlers setAddressExpandedSection attaches.
     */
    private fun setNewDeliveryAddressSection() {
        val newAddressLayout: View by lazy {
            layoutInflater.inflate(R.layout.item_profile_add_delivery_address_row, null)
        }
        newAddressLayout.findViewById<LinearLayout>(R.id.addAddressHeaderLayout).setOnClickListener {
            // Passes no header view, so no background is recoloured. expandAddressHeader chooses
            // which layout to toggle by whether the row contains buttonArrow.
            expandAddressHeader(newAddressLayout, null)
        }
        val address = DeliveryAddress()
        setAddressExpandedSection(address, newAddressLayout)
        profileAddressListLayout.addView(newAddressLayout)
    }

    private fun setAddressHeader(addressDetails: DeliveryAddress, itemView: View) {
        // Example: name "Home", street "Main St 1" and city "Springfield" give "Home, Main St 1,
        // Springfield". An empty street shows just "Home".
        val summary = if (addressDetails.street.isEmpty()) {
            addressDetails.name
        } else {
            "${addressDetails.name}, ${addressDetails.street}, ${addressDetails.city}"
        }
        itemView.findViewById<TextView>(R.id.addressSummary).text = summary
        itemView.findViewById<RelativeLayout>(R.id.addressHeaderLayout).setOnClickListener {
            expandAddressHeader(itemView, itemView.findViewById<RelativeLayout>(R.id.addressHeaderLayout))
        }
    }

    /**
     * For rows with an arrow, the chevron is chosen from the state before the toggle: a collapsed
     * row gets chevron_up because it is about to expand. Rows without an arrow toggle the
     * add-address layout instead. A null itemView does nothing.
     */
    private fun expandAddressHeader(itemView: View?, addressHeader: View?) {
        if (itemView != null) {
            if (itemView.findViewById<View>(R.id.buttonArrow) != null) {
                itemView.findViewById<ImageView>(R.id.buttonArrow).setImageDrawable(
                    resources.getDrawable(
                        if (!itemView.findViewById<ExpandableLayout>(R.id.expandableLayoutAddress).isExpanded)
                            R.drawable.chevron_up
                        else
                            R.drawable.chevron_down
                    )
                )
                toggleExpandable(
                    itemView.findViewById<ExpandableLayout>(R.id.expandableLayoutAddress),
                    addressHeader
                )
            } else {
                toggleExpandable(
                    itemView.findViewById<ExpandableLayout>(R.id.expandableLayoutAddAddress),
                    addressHeader
                )
            }
        }
    }

    /**
     * A collapsed row's header turns prisma_gray and an expanded row's header turns white. A null
     * header skips the colour change.
     */
    private fun toggleExpandable(expandableLayout: ExpandableLayout, addressHeader: View?) {
        if (expandableLayout.isExpanded) {
            expandableLayout.collapse()
            addressHeader?.setBackgroundColor(resources.getColor(R.color.prisma_gray))
        } else {
            addressHeader?.setBackgroundColor(resources.getColor(R.color.white))
            expandableLayout.expand()
        }
    }

    /**
     * Splits the stored name on single spaces and uses the first two tokens as first and last
     * name. Example: "A B C" gives "A" and "B", and "C" is dropped. An empty name gives "" for
     * both.
     */
    private fun setAddressExpandedSection(addressDetails: DeliveryAddress, itemView: View) {
        val nameList = addressDetails.name.split(" ")
        val firstName: String = if (nameList.size >= 0) nameList[0] else ""
        val lastName: String = if (nameList.size > 1) nameList[1] else ""
        // The address name field is always filled with the home string, not with the stored name.
        itemView.findViewById<EditText>(R.id.editTextAddressName)
            .setText(resources.getString(R.string.home))
        itemView.findViewById<EditText>(R.id.editTextPhone).setText(addressDetails.phone)
        // A blank stored email falls back to the profile email, or to empty text if no profile
        // response is stored.
        if (addressDetails.email.isNullOrBlank()) {
            itemView.findViewById<EditText>(R.id.editTextEmail).setText(profileDataUtil.userResponse?.message?.profile?.email ?: "")
        } else {
            itemView.findViewById<EditText>(R.id.editTextEmail).setText(addressDetails.email)
        }
        itemView.findViewById<EditText>(R.id.editTextFirstName).setText(firstName)
        itemView.findViewById<EditText>(R.id.editTextLastName).setText(lastName)
        itemView.findViewById<EditText>(R.id.editTextStreet).setText(addressDetails.partStreet)
        itemView.findViewById<EditText>(R.id.editTextApartmentNumber)
            .setText(addressDetails.partBuilding)
        itemView.findViewById<EditText>(R.id.editTextPostCode).setText(addressDetails.zip)
        itemView.findViewById<EditText>(R.id.editTextCity).setText(addressDetails.city)

        // A row with an id gets save (edit, or delete and re-add) and server-side delete. A row
        // without an id gets add and a local field clear.
        if (addressDetails.id != null) {
            itemView.findViewById<Button>(R.id.buttonSaveAddress).setOnClickListener {
                //IF something to be changed, do delete, then add again with updated info
                saveDeliveryAddress(addressDetails, itemView)
            }

            itemView.findViewById<Button>(R.id.buttonRemoveAddress).setOnClickListener {
                removeDeliveryAddress(addressDetails)
            }
        } else {
            itemView.findViewById<Button>(R.id.buttonSaveAddress).setOnClickListener {
                addDeliveryAddress(itemView, addressDetails)
            }

            itemView.findViewById<Button>(R.id.buttonRemoveAddress).setOnClickListener {
                clearAddressFields(itemView)
            }
        }
    }

    /**
     * Clears only the location fields. Name, phone and email are kept.
     */
    private fun clearAddressFields(itemView: View) {
        itemView.findViewById<EditText>(R.id.editTextStreet).setText("")
        itemView.findViewById<EditText>(R.id.editTextApartmentNumber).setText("")
        itemView.findViewById<EditText>(R.id.editTextPostCode).setText("")
        itemView.findViewById<EditText>(R.id.editTextCity).setText("")
    }

    /**
     * Builds preference objects from the profile, splits them by PreferenceType, and gives each
     * list its own adapter. This runs again on every refresh.
     */
    private fun getProfilePreferences() {
        //Sort all preferences into Avoid and Prefer lists
        val prefsUtil = PreferenceUtil()
        val preferenceObjects = prefsUtil.getPreferenceObjects(userProfile.preferences)
        val avoids = userUtil.getPreferences(PreferenceType.AVOID, preferenceObjects)
        val prefers = userUtil.getPreferences(PreferenceType.PREFER, preferenceObjects)

        //Prefer section
        initPreferencesRecyclerView(prefersRecycView)
        prefersRecycView.adapter = ProfilePreferencesRecyclerAdapter(
            this,
            prefers
        )

        //Avoid section
        initPreferencesRecyclerView(avoidsRecycView)
        avoidsRecycView.adapter = ProfilePreferencesRecyclerAdapter(
            this,
            avoids
        )
    }

    /**
     * On success, shows the spinner, hides and empties the list, then reloads all addresses. The
     * childCount check just skips removeAllViews when the list is already empty.
     */
    private fun removeDeliveryAddress(addressDetails: DeliveryAddress) {
        disposable = apiUtil.removeDeliveryAddress(addressDetails.id.toString())
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe { addressResponse ->
                addressResponse?.let {
                    if (addressResponse.status == 200) {
                        addressProgressBar.visibility = View.VISIBLE
                        profileAddressListLayout.visibility = View.GONE
                        if (profileAddressListLayout.childCount > 0) {
                            profileAddressListLayout.removeAllViews()
                        }
                        loadUserDeliveryAddresses()
                    }
                }
            }
    }

    /**
     * The form is validated first. Edit params carry only id, name, phone and email, so a change
     * to any location field goes through delete and then add with the form's values. Other changes
     * use the edit request.
     */
    private fun saveDeliveryAddress(addressDetails: DeliveryAddress, itemView: View) {
        if (validateAddressForm(itemView)) {
            if (checkAddressChanged(addressDetails, itemView)) {
                disposable = apiUtil.removeDeliveryAddress(addressDetails.id.toString())
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe { addressResponse ->
                        addressResponse?.let {
                            if (addressResponse.status == 200) {
                                // addDeliveryAddress validates again and posts the current form
                                // values as a new address, which reloads the list on success.
                                addDeliveryAddress(itemView, addressDetails)
                            }
                        }
                    }
            } else {
                editDeliveryAddress(addressDetails, itemView)
            }
        }
    }

    /**
     * On success, the header text is updated in place without reloading the list. On failure or a
     * null response, the fields are reset to the stored address.
     */
    private fun editDeliveryAddress(address: DeliveryAddress, itemView: View) {
        val params = resolveParams(address, itemView, true)
        disposable = apiUtil.editDeliveryAddress(params)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe { addressResponse ->
                if (addressResponse != null && addressResponse.status == 200) {
                    updateAddressHeaderText(address, itemView)
                    // performClick runs the header's listener, which toggles the row's expanded
                    // state and its arrow.
                    itemView.findViewById<RelativeLayout>(R.id.addressHeaderLayout).performClick()
                    itemView.findViewById<RelativeLayout>(R.id.addressHeaderLayout).isPressed = true
                } else {
                    onErrorValuesFallBack(address, itemView)
                }
            }
    }

    /**
     * Rewrites the summary only when the first or last name differs from the stored name. Street
     * and city come from the stored address, since the edit path never changes location. Example:
     * changing the last name to "B2" gives "A B2, Main St 1, Springfield".
     */
    private fun updateAddressHeaderText(address: DeliveryAddress, itemView: View) {
        val nameList = address.name.split(" ")
        val firstNameOld = if (nameList.isNotEmpty()) nameList[0] else ""
        val lastNameOld = if (nameList.size > 1) nameList[1] else ""
        val nameChanged = firstNameOld != itemView.findViewById<EditText>(R.id.editTextFirstName).text.toString() ||
                lastNameOld != itemView.findViewById<EditText>(R.id.editTextLastName).text.toString()
        if (nameChanged) {
            val summaryWithName =
                "${itemView.findViewById<EditText>(R.id.editTextFirstName).text} ${itemView.findViewById<EditText>(
                    R.id.editTextLastName
                ).text}, ${address.street}, ${address.city}"
            itemView.findViewById<TextView>(R.id.addressSummary).text = summaryWithName
        }
    }

    /**
     * Builds add params from the form. On success, clears and reloads the address list; on
     * failure, shows a toast and restores the stored values into the row.
     */
    private fun addDeliveryAddress(itemView: View, addressInfo: DeliveryAddress) {
        if (validateAddressForm(itemView)) {
            val params = resolveParams(addressInfo, itemView, false)
            disposable = apiUtil.addUserDeliveryAddresses(params)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe { addressResponse ->
                    if (addressResponse != null && addressResponse.status == 200) {
                        addressProgressBar.visibility = View.VISIBLE
                        profileAddressListLayout.visibility = View.GONE
                        if (profileAddressListLayout.childCount > 0) {
                            profileAddressListLayout.removeAllViews()
                        }
                        loadUserDeliveryAddresses()
                    } else {
                        onErrorValuesFallBack(addressInfo, itemView)
                    }
                }
        }
    }

    /**
     * Checks the phone first and stops at the first failure, so at most one field shows an error
     * at a time. Both checks use the Android Patterns regexes on the raw field text.
     */
    private fun validateAddressForm(itemView: View): Boolean {
        val phone = itemView.findViewById<EditText>(R.id.editTextPhone).text
        val isValidPhone = Patterns.PHONE.matcher(phone).matches()
        if (!isValidPhone) {
            itemView.findViewById<EditText>(R.id.editTextPhone).error =
                getString(R.string.invalid_phone)
            return false
        }

        val email = itemView.findViewById<EditText>(R.id.editTextEmail).text
        val isValidEmail = Patterns.EMAIL_ADDRESS.matcher(email).matches()
        if (!isValidEmail) {
            itemView.findViewById<EditText>(R.id.editTextEmail).error =
                getString(R.string.invalid_email)
            return false
        }
        return true
    }

    /**
     * Produces {"message": {"address": {...}}}. The name is first and last name joined by a space,
     * so an empty last name leaves a trailing space, for example "A ".
     */
    private fun resolveParams(addressDetails: DeliveryAddress, itemView: View, isEdit: Boolean): JSONObject {
        val params = JSONObject()
        val message = JSONObject()
        val address = JSONObject()

        if (isEdit) {
            address.put("id", addressDetails.id)
            address.put("name", "${itemView.findViewById<EditText>(R.id.editTextFirstName).text} ${itemView.findViewById<EditText>(R.id.editTextLastName).text}")
            address.put("phone", itemView.findViewById<EditText>(R.id.editTextPhone).text.toString())
            address.put("email", itemView.findViewById<EditText>(R.id.editTextEmail).text.toString())
        } else {
            address.put("name", "${itemView.findViewById<EditText>(R.id.editTextFirstName).text} ${itemView.findViewById<EditText>(R.id.editTextLastName).text}")
            address.put("phone", itemView.findViewById<EditText>(R.id.editTextPhone).text.toString())
            address.put("email", itemView.findViewById<EditText>(R.id.editTextEmail).text.toString())
            address.put("part_street", itemView.findViewById<EditText>(R.id.editTextStreet).text.toString())
            address.put("part_building", itemView.findViewById<EditText>(R.id.editTextApartmentNumber).text.toString())
            address.put("zip", itemView.findViewById<EditText>(R.id.editTextPostCode).text.toString())
            address.put("city", itemView.findViewById<EditText>(R.id.editTextCity).text.toString())
        }

        // The non-null assertion throws if no profile response has been stored, so this must run
        // after loadUserProfile has succeeded.
        profileDataUtil.userResponse?.message?.profile!!.let { userProfile ->
            address.put("company_customer", userProfile.isBusinessUser)
            if (userProfile.isBusinessUser) {
                // payment method 1 is used only when an invoice number is known
                address.put("payment_method", 0)
                userProfile.business?.let { businessProfile ->
                    businessProfile.billingContractNumber?.let {
                        address.put("invoice_number", it)
                        address.put("payment_method", 1)
                    }
                    businessProfile.businessId?.let {
                        address.put("business_id", it)
                    }
                    businessProfile.companyName?.let {
                        address.put("company_name", it)
                    }
                }
            }
        }

        message.put("address", address)
        params.put("message", message)

        return params
    }

    /**
     * Shows an error toast, then restores phone, names and location fields from the stored
     * address. The email and address name fields are left as typed.
     */
    private fun onErrorValuesFallBack(addressInfo: DeliveryAddress?, itemView: View) {
        Toast.makeText(this, getText(R.string.error_perform_action), Toast.LENGTH_LONG).show()
        addressInfo?.let { addressToFallBackTo ->
            val nameList = addressToFallBackTo.name.split(" ")
            val firstName: String = if (nameList.size >= 0) nameList[0] else ""
            val lastName: String = if (nameList.size > 1) nameList[1] else ""
            itemView.findViewById<EditText>(R.id.editTextPhone).setText(addressToFallBackTo.phone)
            itemView.findViewById<EditText>(R.id.editTextFirstName).setText(firstName)
            itemView.findViewById<EditText>(R.id.editTextLastName).setText(lastName)
            itemView.findViewById<EditText>(R.id.editTextStreet).setText(addressToFallBackTo.partStreet)
            itemView.findViewById<EditText>(R.id.editTextApartmentNumber)
                .setText(addressToFallBackTo.partBuilding)
            itemView.findViewById<EditText>(R.id.editTextPostCode).setText(addressToFallBackTo.zip)
            itemView.findViewById<EditText>(R.id.editTextCity).setText(addressToFallBackTo.city)
        }
    }

    /**
     * Compares only the four location fields with the stored values. Example: changing just the
     * phone returns false, so an edit is sent; changing the zip returns true, so the address is
     * deleted and re-added.
     */
    private fun checkAddressChanged(address: DeliveryAddress, itemView: View): Boolean {
        val street = itemView.findViewById<EditText>(R.id.editTextStreet).text.toString()
        val partBuilding =
            itemView.findViewById<EditText>(R.id.editTextApartmentNumber).text.toString()
        val zip = itemView.findViewById<EditText>(R.id.editTextPostCode).text.toString()
        val city = itemView.findViewById<EditText>(R.id.editTextCity).text.toString()
        return street != address.partStreet ||
                partBuilding != address.partBuilding ||
                zip != address.zip ||
                city != address.city
    }

    /**
     * Replaces only the stored response. The userProfile field keeps its earlier value.
     */
    fun updateUser(userResponse: UserResponse) {
        profileDataUtil.userResponse = userResponse
    }

    /**
     * The intent extra is matched against the ActionUtil path constants, and an unmatched or
     * absent value does nothing. Each scroll is posted so it runs after the pending layout pass,
     * when the section's top is measured. The extra stays on the intent, so every profile refresh
     * scrolls again.
     */
    private fun handleScrollToView() {
        val scrollToView: String? = intent.getStringExtra("scrollToView")
        if (scrollToView != null) {
            when (scrollToView) {
                actionUtil.pathProfileDeliveryAddress ->
                    profileScrollView.post {
                        profileScrollView.smoothScrollTo(0, layout_delivery_addresses.top)
                    }
                actionUtil.pathProfileFoodPreferences ->
                    profileScrollView.post {
                        profileScrollView.smoothScrollTo(0, layout_profile_preferences.top)
                    }
                actionUtil.pathProfileFamilySharing ->
                    profileScrollView.post {
                        profileScrollView.smoothScrollTo(0, layout_family_sharing.top)
                    }
                actionUtil.pathProfileMarketing ->
                    profileScrollView.post {
                        profileScrollView.smoothScrollTo(0, layout_profile_marketing_permissions.top)
                    }
            }
        }
    }

    /**
     * Hiding the keyboard needs the focused view's window token. With no focused view, nothing
     * happens.
     */
    private fun hideKeyboard() {
        val inputMethodManager =
            getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager

        // Find the currently focused view, so we can grab the correct window token from it.
        this.currentFocus?.windowToken?.let {
            inputMethodManager.hideSoftInputFromWindow(it, InputMethodManager.HIDE_NOT_ALWAYS)
        }
    }
}
