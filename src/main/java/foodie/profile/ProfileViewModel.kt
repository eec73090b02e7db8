/*
 * Drives the family sharing and digital wallet parts of the profile screen, calling the API and
 * telling the attached view what to show. attachView must run before any other method, because
 * view is lateinit and every callback writes to it. Each request is run on the IO scheduler and
 * observed on the main thread. Its disposable goes into one CompositeDisposable, which detachView
 * clears. The wallet runs in order: a successful loadDigitalWallet calls editWallet, whose success
 * opens the returned wallet URL in the view.
 */
package foodie.profile

import android.content.Context

import foodie.api.FoodieApiInterface
import foodie.apiresponses.cart.MessageResponse
import foodie.apiresponses.user.UserFamilyMembersInvitationResponse
import foodie.apiresponses.user.UserFamilyMembersResponse
import foodie.apiresponses.wallet.DigitalWalletEditResponse
import foodie.apiresponses.wallet.DigitalWalletResponse
import foodie.util.ConfigUtil
import foodie.util.RetailerApiUtil
import foodie.util.Util

import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.schedulers.Schedulers

class ProfileViewModel(val apiUtil: FoodieApiInterface, val context: Context) : ProfileInterface.ViewModel {

    /**
     * clear(), unlike dispose(), leaves the container usable, so requests made after a detach and
     * a new attach are still tracked.
     */
    private var subscription: CompositeDisposable
    private lateinit var view: ProfileInterface.View
    /**
     * Created on first access, with its base address read from ConfigUtil at that moment.
     */
    private val retailerApiUtil : RetailerApiUtil by lazy { RetailerApiUtil(ConfigUtil().httpBaseRetail) }

    init {
        this.subscription = CompositeDisposable()
    }

    override fun loadFamilyMembers () {

        // Only a non-null response with status 200 reaches the view. The empty error handler
        // absorbs failures instead of letting RxJava raise OnErrorNotImplementedException.
        subscription.add(apiUtil.getFamilyMembers()
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({ familyMembersResponse: UserFamilyMembersResponse? ->
                    if(familyMembersResponse != null && familyMembersResponse.status == 200 ) {
                        view.showFamilyMembersSection(familyMembersResponse)
                    }
                }, { _: Throwable -> }))
    }

    override fun loadFamilyInvitations () {

        subscription.add(apiUtil.getFamilyInvitations()
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({ familyMembersInvitationsResponse: UserFamilyMembersInvitationResponse? ->
                    if(familyMembersInvitationsResponse != null && familyMembersInvitationsResponse.status == 200 ) {
                        view.showFamilyInvitationsSection(familyMembersInvitationsResponse)
                    }
                }, { _: Throwable -> }))
    }

    override fun familyInviteApiCall (name:String, email:String) {
        subscription.add(
                apiUtil.sendGroupInvite(name, email)
                        .subscribeOn(Schedulers.io())
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribe({
                            // Both the success and failure paths reload the sharing info and call
                            // finishInvite, so the loader shown before the request ends in every
                            // outcome.
                            msgResponse: MessageResponse? ->
                            if (msgResponse != null && msgResponse.status == 200) {
                                view.inviteSuccess()
                            } else {
                                view.notifyInviteFailed()
                            }
                            view.loadUserFamilySharingInfo()
                            view.finishInvite()
                        }, { _: Throwable ->
                            view.notifyInviteFailed()
                            view.loadUserFamilySharingInfo()
                            view.finishInvite()
                        })
        )
    }

    override fun familyInviteButtonClicked(name: String, email: String) {
        // Blank counts as empty, so name "Ann" with email "  " reports empty fields rather than an
        // invalid email.
        if(email.isNullOrBlank() || name.isNullOrBlank()) {
            view.notifyEmptyFields()
            return
        } else if(!Util.isValidEmail(email)) {
            view.notifyInvalidEmail()
            return
        }
        // The loader appears only after both checks pass, so a rejected input never starts a
        // request.
        view.showInviteLoader(true)
        familyInviteApiCall(name, email)
    }

    override fun loadDigitalWallet() {
        subscription.add(
                apiUtil.syncWallet
                        .subscribeOn(Schedulers.io())
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribe({ digitalWalletResponse: DigitalWalletResponse ->
                            if (digitalWalletResponse.status == 200) {
                                // A successful sync leads straight to the edit request; a sync
                                // failure or error hides the wallet section instead.
                                editWallet()
                            } else {
                                view.hideDigitalWalletSection()
                            }
                        }, { _: Throwable ->
                            view.hideDigitalWalletSection()
                        })
        )

    }

    override fun editWallet() {
        // The body is rebuilt from the same fixed strings on every call.
        var body = DigitalWalletPayload(DigitalWalletPayloadMessage(
                "https://paymentstatus/success",
                "https://paymentstatus/cancel",
                "https://s3-eu-west-1.amazonaws.com/foodieimages/assets/tmp-style.css",
                "https://paymentstatus/failure"
        ))

        this.subscription.add(
                apiUtil.postEditWallet(body)
                        .subscribeOn(Schedulers.io())
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribe({ response: DigitalWalletEditResponse ->
                            if (response.status == 200) {
                                // Only status 200 opens the wallet frame; other statuses and
                                // errors leave the screen unchanged.
                                view.showDigitalWalletWebFrame(response.message.walletUrl)
                            }
                        }, { _: Throwable -> })
        )
    }

    override fun attachView(view: ProfileInterface.View) {
        this.view = view
    }

    override fun detachView() {
        // Pending requests are dropped, so none of their callbacks reach a view that is going
        // away.
        subscription.clear()
    }

}
