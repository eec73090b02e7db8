/*
 * Loads the user's saved delivery addresses and profile from the API on an io thread, delivering
 * results on the main thread to the attached view. An empty address list falls through to a
 * profile load so the view gets a form to fill; a non-200 status or a stream error hides the
 * loader and calls showError. Every request is added to one CompositeDisposable that detachView
 * clears.
 */
package foodie.checkout.contactinfo

import android.content.Context

import foodie.api.FoodieApiInterface
import foodie.util.RetryWithDelayObservable

import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.schedulers.Schedulers

class ContactInfoViewModel(val context: Context,
                           private val foodieApi: FoodieApiInterface): ContactInfoInterface.ViewModel {

    /**
     * Must be set through attachView before either fetch, since both call the view first and
     * reading an unset lateinit throws.
     */
    lateinit var view: ContactInfoInterface.View
    private val subscription = CompositeDisposable()

    override fun attachView(view: ContactInfoInterface.View) {
        this.view = view
    }

    override fun detachView() {
        // clear disposes pending requests but leaves the container usable, so fetches may start
        // again after a later attachView.
        subscription.clear()
    }

    override fun getDeliveryAddresses() {
        this.view.showLoader(true)
        subscription.add(
            foodieApi.getUserDeliveryAddresses()
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .retryWhen(RetryWithDelayObservable(3, 3000))
                    .subscribe({
                        this.view.showLoader(false)
                        if (it.status == 200) {
                            // With no saved addresses there is nothing to list, so the profile is
                            // fetched to prefill a new contact form.
                            if (it.message.addresses.isEmpty()) {
                                getUserProfile()
                            } else {
                                this.view.showAddresses(it.message.addresses)
                            }
                        } else {
                            this.view.showError()
                        }
                    }, {
                        this.view.showLoader(false)
                        this.view.showError()
                    })
        )
    }

    override fun getUserProfile() {
        this.view.showLoader(true)
        subscription.add(
                foodieApi.userProfile
                        .subscribeOn(Schedulers.io())
                        .observeOn(AndroidSchedulers.mainThread())
                        .retryWhen(RetryWithDelayObservable(3, 3000))
                        .subscribe({
                            this.view.showLoader(false)
                            if (it.status == 200) {
                                this.view.renderContactForm(it.message.profile)
                            } else {
                                this.view.showError()
                            }
                        }, {
                            this.view.showLoader(false)
                            this.view.showError()
                        })
        )
    }
}
