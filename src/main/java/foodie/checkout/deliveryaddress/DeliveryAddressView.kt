/*
 * Runs the delivery-address step of checkout. It switches one layout between a form of contact
 * fields, a card listing saved addresses and a card listing address suggestions, as the view model
 * calls back. inflate() must run first: it builds the layout, makes sure the shared state has an
 * address payload, binds every field to that payload and only then starts the view model. Picking
 * a saved address fills the state and passes it straight to the main checkout view model, while
 * emit() pushes the current state to the replay subject exposed as observer. Click subscriptions
 * from both lists are held in one CompositeDisposable.
 */
package foodie.checkout.deliveryaddress

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.Toast

import androidx.appcompat.widget.AppCompatButton
import androidx.cardview.widget.CardView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.lordalio.Foodie.R

import foodie.apiresponses.foodieCheckout.DeliveryAddressPayload
import foodie.apiresponses.foodieCheckout.Suggestion
import foodie.apiresponses.user.DeliveryAddress
import foodie.apiresponses.user.Profile
import foodie.checkout.FoodieCheckoutMainInterface
import foodie.checkout.FoodieCheckoutState
import foodie.checkout.FoodieCheckoutViewInterface
import foodie.extensions.afterTextChanged
import foodie.extensions.toViewVisibility
import foodie.foodieCheckout.deliveryaddress.DeliveryAddressInterface
import foodie.foodieCheckout.deliveryaddress.DeliveryAddressViewModel
import foodie.generics.GenericAdapter
import foodie.util.FoodieApiUtil
import foodie.util.Util

import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.schedulers.Schedulers
import io.reactivex.subjects.ReplaySubject

class DeliveryAddressView(
  context: Context,
  val checkoutState: FoodieCheckoutState,
  private val foodieCheckoutMainViewModel: FoodieCheckoutMainInterface.ViewModel
) :
  LinearLayout(context), FoodieCheckoutViewInterface,
  DeliveryAddressInterface.View {
  /**
   * Built from the profile of the state given at construction, so a later refresh does not change
   * which profile it sees.
   */
  private val viewModel = DeliveryAddressViewModel(FoodieApiUtil(context), checkoutState.profile)
  /**
   * A ReplaySubject hands every state emitted so far to each new subscriber, not only the states
   * emitted after it subscribes.
   */
  private val notifier = ReplaySubject.create<FoodieCheckoutState>()
  private var state = checkoutState
  private val subscription = CompositeDisposable()

  init {
    // Attached in init so that callbacks triggered by start() in inflate() already reach this
    // view.
    viewModel.attachView(this)
  }

  override val observer: ReplaySubject<FoodieCheckoutState> get() {
    return notifier
  }

  /**
   * Only the reference is swapped. The field listeners read state when they fire, so later edits
   * land in the new state's address.
   */
  override fun refresh(checkoutState: FoodieCheckoutState) {
    state = checkoutState
  }

  override fun inflate() {
    LayoutInflater.from(context).inflate(R.layout.foodie_checkout_delivery_address, this, true)
    // An existing payload is kept, so input from before re-inflation stays. A fresh one gives the
    // listeners below an object to write into.
    if (state.address == null) {
      state.address = DeliveryAddressPayload()
    }
    findViewById<EditText>(R.id.contactNameEdit).afterTextChanged {
      state.address!!.name = it
    }
    findViewById<EditText>(R.id.contactStreetEdit).afterTextChanged {
      state.address!!.partStreet = it
    }
    findViewById<EditText>(R.id.contactFlatNumberEdit).afterTextChanged {
      state.address!!.partBuilding = it
    }
    findViewById<EditText>(R.id.contactZipCodeEdit).afterTextChanged {
      state.address!!.zip = it
    }
    findViewById<EditText>(R.id.contactCityEdit).afterTextChanged {
      state.address!!.city = it
    }
    // The number is stored even when invalid. The check only puts an error on the field, so any
    // blocking must happen elsewhere.
    findViewById<EditText>(R.id.contactPhoneEdit).afterTextChanged { phone ->
      state.address!!.phone = phone
      if (!Util.isValidNumber(phone)) findViewById<EditText>(R.id.contactPhoneEdit).error =
        context.getString(R.string.invalid_phone)
    }
    findViewById<EditText>(R.id.contactEmailEdit).afterTextChanged { email ->
      state.address!!.email = email
      if (!Util.isValidEmail(email)) findViewById<EditText>(R.id.contactEmailEdit).error =
        context.getString(R.string.invalid_email)
    }
    // The view model is told first, then the saved-address card is hidden and the empty form is
    // shown.
    findViewById<AppCompatButton>(R.id.addNewAddressBtn).setOnClickListener {
      viewModel.handleAddNewAddressButtonClick();
      findViewById<CardView>(R.id.addedAddressesCv).visibility = GONE
      findViewById<LinearLayout>(R.id.checkoutDeliveryAddressFormLlt).visibility = VISIBLE
    }
    // Called last, because its callbacks look up views that exist only after the layout is
    // inflated.
    viewModel.start()
  }

  /**
   * Each call builds a new adapter and adds one more click subscription to the composite. Earlier
   * subscriptions stay in it.
   */
  override fun showAddresses(addresses: List<DeliveryAddress>) {
    findViewById<CardView>(R.id.addedAddressesCv).visibility = VISIBLE
    val genericAdapter: GenericAdapter<DeliveryAddress> =
      object : GenericAdapter<DeliveryAddress>(addresses) {
        override fun getLayoutId(position: Int, obj: DeliveryAddress): Int {
          return R.layout.foodie_checkout_suggestions_row
        }

        override fun getViewHolder(view: View, viewType: Int): RecyclerView.ViewHolder {
          return AddedAddressesViewHolder(context, view)
        }
      }
    findViewById<RecyclerView>(R.id.addedAddressesRv).layoutManager =
      LinearLayoutManager(context, RecyclerView.VERTICAL, false)
    findViewById<RecyclerView>(R.id.addedAddressesRv).setHasFixedSize(true)
    subscription.add(genericAdapter.positionClicks
      .subscribeOn(Schedulers.io())
      .observeOn(AndroidSchedulers.mainThread())
      .subscribe { data ->
        val address = data.obj as DeliveryAddress
        // The saved address's id and a payload made from it replace the form data. The step then
        // moves on to store selection without showing the form.
        state.addressId = address.id
        state.address = DeliveryAddressPayload.from(address)
        foodieCheckoutMainViewModel.moveToStoreSelectionView(state)
      })
    findViewById<RecyclerView>(R.id.addedAddressesRv).adapter = genericAdapter
    findViewById<AppCompatButton>(R.id.showAddedAddressBtn).visibility = VISIBLE
    // Runs the view model's start logic again, so the view model decides once more what this step
    // shows.
    findViewById<AppCompatButton>(R.id.showAddedAddressBtn).setOnClickListener {
      viewModel.start()
    }
  }

  override fun showDeliveryAddressForm(addresses: List<DeliveryAddress>) {
    showDeliveryAddressForm()
    // Prefills from the last address in the list. With three addresses the index is 2, and with an
    // empty list it is -1, so nothing is filled.
    addresses.size.minus(1).let {
      if (it >= 0 ) {
        findViewById<EditText>(R.id.contactNameEdit).setText(addresses[it].name)
        findViewById<EditText>(R.id.contactStreetEdit).setText(addresses[it].partStreet)
        findViewById<EditText>(R.id.contactFlatNumberEdit).setText(addresses[it].partBuilding)
        findViewById<EditText>(R.id.contactZipCodeEdit).setText(addresses[it].zip)
        findViewById<EditText>(R.id.contactCityEdit).setText(addresses[it].city)
        findViewById<EditText>(R.id.contactPhoneEdit).setText(addresses[it].phone)
        // Placeholder e-mails of anonymous users are not shown
        if (!addresses[it].email.contains("@anonymous.example")) {
          findViewById<EditText>(R.id.contactEmailEdit).setText(addresses[it].email)
        }
      }
    }
  }

  override fun showDeliveryAddressForm(profile: Profile) {
    showDeliveryAddressForm()
    // A profile with a placeholder e-mail fills none of the fields. Otherwise a null name or phone
    // is shown as empty text.
    if (!profile.email.contains("@anonymous.example")) {
      findViewById<EditText>(R.id.contactNameEdit).setText(profile.name ?: "")
      findViewById<EditText>(R.id.contactPhoneEdit).setText(profile.phone ?: "")
      findViewById<EditText>(R.id.contactEmailEdit).setText(profile.email)
    }
  }

  override fun showDeliveryAddressForm() {
    findViewById<CardView>(R.id.addedAddressesCv).visibility = GONE
    findViewById<LinearLayout>(R.id.checkoutDeliveryAddressFormLlt).visibility = VISIBLE
  }

  override fun showAddedAddressView() {
    findViewById<CardView>(R.id.addedAddressesCv).visibility = VISIBLE
    findViewById<LinearLayout>(R.id.checkoutDeliveryAddressFormLlt).visibility = GONE
  }

  /**
   * Sends the state as it is now, including anything typed into the fields, and the subject
   * replays it later.
   */
  override fun emit() {
    notifier.onNext(state)
  }

  override fun showLoader(show: Boolean) {
    findViewById<RelativeLayout>(R.id.progressloader).visibility = show.toViewVisibility()
  }

  /**
   * The Int is a string resource id, which this Toast.makeText overload resolves to text.
   */
  override fun showLocalizedError(error: Int) {
    Toast.makeText(context, error, Toast.LENGTH_LONG).show()
  }

  override fun showError(error: String) {
    Toast.makeText(context, error, Toast.LENGTH_LONG).show()
  }

  override fun showAddressSuggestionsView(suggestions: List<Suggestion>) {
    findViewById<CardView>(R.id.addressSuggestionCv).visibility = VISIBLE
    // The button for returning to saved addresses is hidden while suggestions are shown.
    findViewById<AppCompatButton>(R.id.showAddedAddressBtn).visibility = GONE
    val genericAdapter: GenericAdapter<Suggestion> =
      object : GenericAdapter<Suggestion>(suggestions) {
        override fun getLayoutId(position: Int, obj: Suggestion): Int {
          return R.layout.foodie_checkout_suggestions_row
        }

        override fun getViewHolder(view: View, viewType: Int): RecyclerView.ViewHolder {
          return AddressSuggestionViewHolder(context, view)
        }
      }
    findViewById<RecyclerView>(R.id.addressSuggestionsList).layoutManager =
      LinearLayoutManager(context, RecyclerView.VERTICAL, false)
    findViewById<RecyclerView>(R.id.addressSuggestionsList).setHasFixedSize(true)
    subscription.add(genericAdapter.positionClicks
      .subscribeOn(Schedulers.io())
      .observeOn(AndroidSchedulers.mainThread())
      .subscribe { data ->
        showSuggestedAddress(data.obj as Suggestion)
        findViewById<CardView>(R.id.addressSuggestionCv).visibility = GONE
      })
    findViewById<RecyclerView>(R.id.addressSuggestionsList).adapter = genericAdapter
  }

  /**
   * Only street, building, zip and city are set. Name, phone and e-mail keep what the user
   * entered.
   */
  private fun showSuggestedAddress(address: Suggestion) {
    findViewById<EditText>(R.id.contactStreetEdit).setText(address.streetName)
    findViewById<EditText>(R.id.contactFlatNumberEdit).setText(address.building)
    findViewById<EditText>(R.id.contactZipCodeEdit).setText(address.zipCode)
    findViewById<EditText>(R.id.contactCityEdit).setText(address.city)
  }
}
