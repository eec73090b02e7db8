/*
 * Checkout step that collects contact details: on creation it inflates the layout and asks its
 * view model for saved addresses, then either lists them or shows a prefilled form. Typing in the
 * form writes straight into the checkout state's address, while tapping a saved address stores its
 * id and passes the state to the main checkout view model. emit pushes the current state to
 * subscribers of observer.
 */
package foodie.checkout.contactinfo

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.widget.LinearLayout

import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.lordalio.Foodie.R

import foodie.apiresponses.foodieCheckout.DeliveryAddressPayload
import foodie.apiresponses.user.DeliveryAddress
import foodie.apiresponses.user.Profile
import foodie.checkout.FoodieCheckoutMainViewModel
import foodie.checkout.FoodieCheckoutState
import foodie.checkout.FoodieCheckoutViewInterface
import foodie.extensions.afterTextChanged
import foodie.extensions.toViewVisibility
import foodie.generics.GenericAdapter
import foodie.util.FoodieApiUtil

import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.schedulers.Schedulers
import io.reactivex.subjects.ReplaySubject

import kotlinx.android.synthetic.main.foodie_checkout_contact.view.*

class ContactInfoView(
        context: Context,
        val checkoutState: FoodieCheckoutState,
        val foodieCheckoutMainViewModel: FoodieCheckoutMainViewModel): LinearLayout(context),
        FoodieCheckoutViewInterface, ContactInfoInterface.View {

    private val viewModel = ContactInfoViewModel(context, FoodieApiUtil(context))
    // Replaced wholesale by refresh; the text listeners and row clicks read this field when they
    // fire, so they always act on the latest state.
    private var state = checkoutState
    // A ReplaySubject hands every state emitted so far to each new subscriber, so observers that
    // attach after emit still receive it.
    private val notifier: ReplaySubject<FoodieCheckoutState> = ReplaySubject.create<FoodieCheckoutState>()
    private val subscription = CompositeDisposable()

    init {
        // attachView must run before getDeliveryAddresses, because the view model's view is
        // lateinit and the fetch calls showLoader at once; inflate also runs before the fetch so
        // the child views exist when results arrive.
        viewModel.attachView(this)
        inflate()
        viewModel.getDeliveryAddresses()
    }

    override val observer: ReplaySubject<FoodieCheckoutState> get() {
        return notifier
    }

    override fun refresh(checkoutState: FoodieCheckoutState) {
        this.state = checkoutState
    }

    override fun inflate() {
        LayoutInflater.from(context)
                .inflate(R.layout.foodie_checkout_contact, this, true)

        // Guarantees an address object so the !! in the three text listeners below does not throw
        // when the user types.
        if (this.state.address == null) {
            state.address = DeliveryAddressPayload()
        }

        contactNameEdit.afterTextChanged {
            this.state.address!!.name = it
        }

        contactPhoneEdit.afterTextChanged {
            this.state.address!!.phone = it
        }

        contactEmailEdit.afterTextChanged {
            this.state.address!!.email = it
        }

        // Switches from the saved-address card to the form and loads the profile so
        // renderContactForm can prefill it.
        addNewAddressBtn.setOnClickListener {
            viewModel.getUserProfile()
            addedAddressesCv.visibility = View.GONE
            foodieCheckoutContactForm.visibility = View.VISIBLE
        }
    }

    override fun emit() {
        this.notifier.onNext(state)
    }

    override fun showAddresses(addresses: List<DeliveryAddress>) {
        this.addedAddressesCv.visibility = View.VISIBLE
        this.addressSelectionTv.text = context.getString(R.string.add_new_contact)
        this.addNewAddressBtn.text = context.getString(R.string.add_new_contact)
        // Every row uses the same layout and holder, so position and object are ignored.
        val adapter = object: GenericAdapter<Any>(addresses) {
            override fun getLayoutId(position: Int, obj: Any): Int {
                return R.layout.foodie_checkout_added_address_row
            }
            override fun getViewHolder(view: View, viewType: Int): RecyclerView.ViewHolder {
                return AddedContactDetailViewHolder(context, view)
            }
        }
        addedAddressesRv.layoutManager = LinearLayoutManager(context, RecyclerView.VERTICAL, false)
        addedAddressesRv.setHasFixedSize(true)
        subscription.add(adapter.positionClicks
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe {
                    // Rows are built from DeliveryAddress items, so the cast holds; choosing one
                    // records its id and hands the whole state to the main view model.
                    val address = it.obj as DeliveryAddress
                    this.state.addressId = address.id
                    foodieCheckoutMainViewModel.changeStoreAndCreateNewOrder(state)
                }
        )
        this.addedAddressesRv.adapter = adapter
        this.showAddedContactDetailsBtn.visibility = View.VISIBLE
        this.showAddedContactDetailsBtn.setOnClickListener {
            viewModel.getDeliveryAddresses()
        }
    }

    override fun showLoader(show: Boolean) {
        this.progressloader.visibility = show.toViewVisibility()
    }

    override fun showError() {
    }

    override fun renderContactForm(profile: Profile) {
        this.addedAddressesCv.visibility = View.GONE
        this.contactNameEdit.setText(profile.name ?: "")
        this.contactPhoneEdit.setText(profile.phone ?: "")
        // Placeholder e-mails of anonymous accounts are not prefilled
        if (!profile.email.contains("@anonymous.mealapp.example")) {
            this.contactEmailEdit.setText(profile.email)
        }
    }
}
