/*
 * Defines the contract between the profile screen and its view model. View holds the UI callbacks
 * for family invites, family members, invitations and the digital wallet. ViewModel holds the
 * matching user actions and loaders.
 */
package foodie.profile

import foodie.apiresponses.user.UserFamilyMembersInvitationResponse
import foodie.apiresponses.user.UserFamilyMembersResponse

interface ProfileInterface {
    interface View {
        fun inviteSuccess()
        fun notifyEmptyFields()
        fun notifyInvalidEmail()
        fun notifyInviteFailed()
        fun finishInvite()
        fun showInviteLoader(state: Boolean)
        fun loadUserFamilySharingInfo()
        /**
         * Takes the wallet page URL as a plain string.
         */
        fun showDigitalWalletWebFrame(walletUrl: String)
        fun showFamilyMembersSection(familyMembersResponse: UserFamilyMembersResponse)
        fun showFamilyInvitationsSection(familyMembersInvitationsResponse: UserFamilyMembersInvitationResponse)
        fun hideDigitalWalletSection()
    }

    interface ViewModel {
        /**
         * Passes the view model the View it uses for callbacks.
         */
        fun attachView(view: View)
        fun detachView()
        fun familyInviteApiCall(name: String, email: String)
        fun familyInviteButtonClicked(name: String, email: String)
        fun editWallet()
        fun loadFamilyMembers()
        fun loadFamilyInvitations()
        fun loadDigitalWallet()
    }
}
