/*
 * Shows and edits the customer's name, phone and email during checkout as one subview driven
 * through OrderSubviewInterface. Construction inflates the layout, wires the buttons and text
 * streams, then calls refresh to fill the fields. Each debounced edit writes into
 * checkoutState.orderPayload.customerAddress, copies the text into the summary labels and pushes
 * the state through a ReplaySubject exposed as observer.
 */
package foodie.checkout

import android.view.LayoutInflater
import android.view.View
import android.view.inputmethod.EditorInfo
import android.widget.LinearLayout

import com.lordalio.Foodie.R
import com.jakewharton.rxbinding2.widget.RxTextView
import com.trello.rxlifecycle2.components.support.RxAppCompatActivity

import foodie.checkout.orderpart.OrderSubviewInterface
import foodie.profile.ProfileDataUtil
import foodie.util.UserUtil

import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers
import io.reactivex.subjects.ReplaySubject

import java.util.concurrent.TimeUnit

import kotlinx.android.synthetic.main.checkout_contact_view.view.*

class ContactView(private val rxContext: RxAppCompatActivity, private var checkoutState: CheckoutState) : LinearLayout(rxContext), OrderSubviewInterface {
  // These lazy delegates are declared above init, so they already exist when inflate() reads them
  // during construction. A property declared after init would still be null at that point.
  val profileDataUtil by lazy { ProfileDataUtil(rxContext) }
  val userUtil by lazy { UserUtil(rxContext) }

  init {
    inflate()
  }

  // Replays every state emitted so far to each new subscriber, so a listener that attaches late
  // still sees earlier contact edits.
  private val notifier = ReplaySubject.create<CheckoutState>()

  override fun emit() {
    notifier.onNext(checkoutState)
  }

  override fun refresh(checkoutState: CheckoutState) {
    this.checkoutState = checkoutState

    val userProfile = checkoutState.userProfile
    val profile = profileDataUtil.userResponse?.message?.profile

    // Fields are filled only when a cached, non-anonymous profile exists, yet the values come from
    // checkoutState.userProfile. Otherwise the views keep what they already show.
    if (profile != null && !userUtil.isAnonymous(profile)) {
      contactName.text = ContactViewModel.getDisplayableFullName(userProfile)
      contactPhone.text = ContactViewModel.getDisplayablePhone(userProfile)
      contactEmail.text = ContactViewModel.getDisplayableEmail(userProfile)
      // setText also fires the text-change streams below, so 600 ms later these values are written
      // into the order payload and emitted.
      contactNameEdit.setText(ContactViewModel.getDisplayableFirstName(userProfile))
      contactSurnameEdit.setText(ContactViewModel.getDisplayableLastName(userProfile))
      contactPhoneEdit.setText(ContactViewModel.getDisplayablePhone(userProfile))
      contactEmailEdit.setText(ContactViewModel.getDisplayableEmail(userProfile))
    }
  }

  override fun inflate() {
    LayoutInflater.from(context).inflate(R.layout.checkout_contact_view, this, true)

    editContact.setOnClickListener({
      expandableLayoutContact.expand(true)
      editContact.visibility = View.GONE
    })
    saveContactButton.setOnClickListener({
      expandableLayoutContact.collapse()
      editContact.visibility = View.VISIBLE
    })

    initTextChangeRx()
    refresh(checkoutState)

    // For an anonymous profile the form starts open and the Edit toggle is hidden.
    if (userUtil.isAnonymous(profileDataUtil.userResponse?.message?.profile)) {
      editContact.visibility = View.GONE
      expandableLayoutContact.expand(false)
    }

    contactEmailEdit.setOnEditorActionListener { _, actionId, _ ->
      if (actionId == EditorInfo.IME_ACTION_DONE) {
        // On the Done action, the phone is checked before the email. Returning true on a failure
        // consumes the action, while false after a successful collapse lets the default Done
        // handling run.
        if (!OrderPayloadValidator.isPhoneValid(contactPhoneEdit.text.toString())) {
          contactPhoneEdit.error = rxContext.getString(R.string.sharing_invalid_sms)
          return@setOnEditorActionListener true
        }
        if (!OrderPayloadValidator.isEmailValid(contactEmailEdit.text.toString())) {
          contactEmailEdit.error = rxContext.getString(R.string.invalid_email)
          return@setOnEditorActionListener true
        } else {
          expandableLayoutContact.collapse()
          editContact.visibility = View.VISIBLE
        }
      }

      return@setOnEditorActionListener false
    }
  }

  // Each field emits only after 600 ms without typing and is handled on the main thread.
  // orderPayload must be non-null by then, or the !! throws.
  private fun initTextChangeRx() {
    RxTextView.textChanges(contactSurnameEdit).debounce(600, TimeUnit.MILLISECONDS).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread())
        .subscribe {
          // The name is rebuilt from both fields on either change: "Ana" and "Lee" give "Ana Lee",
          // and an empty surname gives "Ana ".
          checkoutState.orderPayload!!.customerAddress.name = contactNameEdit.text.toString().plus(" ").plus(it)
          contactName.text = contactNameEdit.text.toString().plus(" ").plus(it)
          emit()
        }

    RxTextView.textChanges(contactNameEdit).debounce(600, TimeUnit.MILLISECONDS).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread())
        .subscribe {
          checkoutState.orderPayload!!.customerAddress.name = it.toString().plus(" ").plus(contactSurnameEdit.text.toString())
          contactName.text = it.toString().plus(" ").plus(contactSurnameEdit.text.toString())
          emit()
        }

    RxTextView.textChanges(contactPhoneEdit).debounce(600, TimeUnit.MILLISECONDS).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread())
        .subscribe {
          checkoutState.orderPayload!!.customerAddress.phone = it.toString()
          contactPhone.text = it.toString()
          emit()
        }

    RxTextView.textChanges(contactEmailEdit).debounce(600, TimeUnit.MILLISECONDS).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread())
        .subscribe {
          checkoutState.orderPayload!!.customerAddress.email = it.toString()
          contactEmail.text = it.toString()
          emit()
        }
  }

  override val observer: ReplaySubject<CheckoutState> get() {
    return notifier
  }
}
