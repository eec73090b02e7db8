package foodie.profile

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.CheckBox
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AlertDialog
import androidx.appcompat.widget.AppCompatButton
import androidx.recyclerview.widget.RecyclerView

import com.lordalio.Foodie.R

import foodie.apiresponses.cart.CartResponse
import foodie.apiresponses.cart.MessageResponse
import foodie.apiresponses.user.Group
import foodie.apiresponses.user.Invitation
import foodie.cart.CartDataUtil
import foodie.util.FoodieApiUtil
import foodie.util.PriceUtil

import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers

import java.util.ArrayList

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

import net.cachapa.expandablelayout.ExpandableLayout

import org.json.JSONObject

/**
 * [RecyclerView.Adapter] listing family members and pending family sharing invitations.
 */
class ProfileFamilyMembersRecyclerAdapter(protected var activity: ProfileActivity) :
        RecyclerView.Adapter<ProfileFamilyMembersRecyclerAdapter.ViewHolder>() {

    /**
     * Mixed list of Group and Invitation entries. It must be set through setItems before the
     * adapter is counted or bound, or the lateinit access throws.
     */
    protected lateinit var invList: ArrayList<Any>

    val cartDataUtil by lazy {
        CartDataUtil(activity)
    }
    val foodieApiUtil by lazy {
        FoodieApiUtil(activity)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        // Inflated with no parent, so the layout params of the item's root view are not applied.
        val view = LayoutInflater.from(parent.context)
                .inflate(R.layout.item_profile_family_sharing_entry, null)
        return ViewHolder(view)
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {

        // The class must match exactly. A subclass of Group or Invitation takes neither branch,
        // and its row gets no new values on bind.
        if (invList[position]::class == Group::class) {

            val group = invList[position] as Group


            // A member with no name counts as pending, the same as one whose status is "pending".
            if (group.user?.name == null || group.user?.status == "pending") {
                holder.familyMemberName.text = group.user?.name
                holder.cardView.setBackgroundColor(activity.resources.getColor(R.color.prisma_gray))
                holder.imageViewState.setImageResource(R.drawable.clock_grey)
                holder.familyMemberSubtext.text = activity.resources.getString(R.string.family_member_pending)
                holder.cardView.setOnClickListener {
                    showAlertDialog(activity.getString(R.string.remove_family_member_popup)){
                        removeFamilyMember(group.user!!.id, position)}

                }
            } else {
                holder.familyMemberName.text = group.user?.name
                holder.cardView.setBackgroundColor(activity.resources.getColor(R.color.white))
                holder.imageViewState.setImageResource(R.drawable.ic_preference_prefer)
                holder.familyMemberSubtext.text = activity.resources.getString(R.string.family_member_accepted)
                holder.cardView.setOnClickListener {
                    showAlertDialog(activity.getString(R.string.remove_family_member)) {
                        removeFamilyMember(group.user!!.id, position)
                    }
                }

            }

        } else if (invList[position]::class == Invitation::class) {

            val invitation = invList[position] as Invitation

            // Invitations without a name are skipped entirely, even though the row text shows
            // inviterName.
            invitation.name?.let {

                holder.familyMemberName.text = activity.getString(R.string.user_invited_to_sharing) + invitation.inviterName
                holder.cardView.setBackgroundColor(activity.resources.getColor(R.color.prisma_gray))
                holder.imageViewState.setImageResource(R.drawable.clock_grey)
                holder.familyMemberSubtext.visibility = View.GONE
                holder.cardView.setOnClickListener {
                    expandAcceptDialogue(holder,invitation,position)
                }
            }
        }
    }

    /**
     * Texts and listeners are set up again on every tap before toggling. The expanded panel
     * therefore shows the cart totals as they are at tap time.
     */
    private fun expandAcceptDialogue(holder: ViewHolder, invitation: Invitation,position: Int) {
        setupExpandableDialogue(holder, invitation, position)
        if (holder.expandableLayout.isExpanded) {
            holder.expandableLayout.collapse()
        } else
            holder.expandableLayout.expand()
    }

    private fun saveShoppingCart(holder: ViewHolder, invitationId: Int, position: Int) {
        // The trim drops every character up to ' ', so leading or trailing control characters go
        // too.
        val savedShoppingListName =
            holder.expandableLayout.findViewById<EditText>(R.id.savedShoppingListEditText).text.toString().trim { it <= ' ' }
        if (holder.expandableLayout.findViewById<CheckBox>(R.id.saveCurrentCartCheckBox).isChecked) {
            if (checkFieldsAreCorrect(holder, savedShoppingListName)) saveCart(savedShoppingListName, invitationId, position)
        } else respondToInvite(invitationId, true, position)
    }

    private fun checkFieldsAreCorrect(holder: ViewHolder, listName: String): Boolean {
        var correct = true

        // The trimmed name must be 1 to 20 characters. For example, "   " trims to "" and is
        // rejected with a toast.
        if (listName.length !in 1..20) {
            Toast.makeText(activity, activity.getString(R.string.shopping_list_save_long_name), Toast.LENGTH_SHORT).show()
            correct = false
        }
        return correct
    }

    /**
     * Accepting waits on two calls in order: read the current cart to get its CRC, then save the
     * list under that CRC. The invite is accepted only after a save answered with status 200. On
     * any other answer the invitation stays pending.
     */
    private fun saveCart(listName: String, invitationId: Int, position: Int) {
            cartDataUtil.cartResponse
                .subscribeOn(Schedulers.io())
                ?.observeOn(AndroidSchedulers.mainThread())
                ?.subscribe { cartResponse ->
                    val userCRC = cartResponse?.message?.shoppingList?.crc!!

                    foodieApiUtil.saveShoppingList(listName, userCRC)
                        .subscribeOn(Schedulers.io())
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribe { generalResponse: CartResponse? ->
                            if (generalResponse != null && generalResponse.status == 200) {
                                Toast.makeText(activity, activity.getString(R.string.shopping_list_saved), Toast.LENGTH_SHORT).show()
                                respondToInvite(invitationId,
                                    true, position)
                            } else {
                                Toast.makeText(activity, activity.getString(R.string.shopping_list_save_failed), Toast.LENGTH_SHORT).show()
                            }
                        }
                }
    }
    private fun setupExpandableDialogue(holder: ViewHolder, invitation: Invitation, position: Int) {

        CoroutineScope(Dispatchers.IO).launch {
            val shoppingList = cartDataUtil.cartResponseAsync!!.message.shoppingList
            withContext(Dispatchers.Main) {
            // The save-cart option shows only when the cart holds products. For an empty cart it
            // is hidden and the box is unchecked, so accepting goes straight to respondToInvite.
            if (shoppingList?.totalAmount!! > 0) {
                holder.expandableLayout.findViewById<LinearLayout>(R.id.emptyCartHiddenSection).visibility = View.VISIBLE
            } else {
                holder.expandableLayout.findViewById<LinearLayout>(R.id.emptyCartHiddenSection).visibility = View.GONE
                holder.expandableLayout.findViewById<CheckBox>(R.id.saveCurrentCartCheckBox).isChecked = false
            }

            holder.expandableLayout.findViewById<AppCompatButton>(R.id.familyExpandableAcceptInvitation).setOnClickListener {

                // A checked box sends the tap through save-then-accept. Otherwise the invite is
                // accepted directly.
                if (holder.expandableLayout.findViewById<CheckBox>(R.id.saveCurrentCartCheckBox).isChecked) {
                    saveShoppingCart(holder,invitation.id, position)
                    return@setOnClickListener
                } else {
                    respondToInvite(invitation.id, true , position)
                }
            }

            holder.expandableLayout.findViewById<CheckBox>(R.id.saveCurrentCartCheckBox)
                .setOnClickListener {
                    if (holder.expandableLayout.findViewById<CheckBox>(R.id.saveCurrentCartCheckBox).isChecked) {
                        holder.expandableLayout.findViewById<LinearLayout>(R.id.fillTheNameForSavedListSectionLinearLayout).visibility =
                            View.VISIBLE
                    } else {
                        holder.expandableLayout.findViewById<LinearLayout>(R.id.fillTheNameForSavedListSectionLinearLayout).visibility =
                            View.GONE
                    }
                }

            holder.expandableLayout.findViewById<AppCompatButton>(R.id.familyExpandableRejectInvitation)
                .setOnClickListener {
                    respondToInvite(invitation.id, false , position)

                }

            holder.expandableLayout.findViewById<TextView>(R.id.familyExpandableTitle).text =
                invitation.inviterName + " " + activity.getString(R.string.familyExpandableTitle)
            holder.expandableLayout.findViewById<TextView>(R.id.familyExpandableTotalPrice).text =
                PriceUtil.getDisplayableTotalPrice(shoppingList)
            holder.expandableLayout.findViewById<TextView>(R.id.familyExpandableTotalAmount).text =
                shoppingList?.totalAmount?.toString() + " " + activity.getString(
                    R.string.cart_products
                )
            }
        }
    }

    inner class ViewHolder(layout: View) : RecyclerView.ViewHolder(layout) {
        var layout: View = layout
        var cardView: RelativeLayout = layout.findViewById(R.id.familyInviteHeaderLayout)
        var familyMemberName: TextView = layout.findViewById(R.id.familyMemberName)
        var familyMemberSubtext: TextView = layout.findViewById(R.id.familyMemberSubtext)
        var imageViewState: ImageView = layout.findViewById(R.id.image_state)
        var expandableLayout: ExpandableLayout = layout.findViewById(R.id.expandableLayoutManageFamilyInvite)

    }

    /**
     * The action runs only on "yes". "No" just dismisses the dialog.
     */
    private fun showAlertDialog(text: String, function :() ->Unit ) {
        val builder = AlertDialog.Builder(activity)
        builder.setMessage(text)
        builder.setNegativeButton(R.string.no) { dialog, which ->
            dialog.dismiss()
        }
        builder.setPositiveButton(R.string.yes) { dialog, which ->
            function()
        }
        val dialog = builder.create()
        dialog.show()
    }

    fun removeFamilyMember(userId: Int, position: Int) {
        val foodieApiUtil = FoodieApiUtil(activity)
        foodieApiUtil.removeGroupMember(userId.toString())
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe { generalResponse: MessageResponse? ->
                if (generalResponse!!.status == 200) {
                    Toast.makeText(
                        activity,
                        activity.getString(R.string.member_removed),
                        Toast.LENGTH_LONG
                    ).show()
                    // Removes the entry at the position captured when the row was bound, then
                    // redraws the whole list.
                    invList.removeAt(position)
                    notifyDataSetChanged()
                }
            }
    }


    private fun showRespondToInviteDialog(invitationId: Int, position: Int) {
        val builder = AlertDialog.Builder(activity)
        builder.setMessage(activity.getString(R.string.accept_sharing_invite))
        // Either button sends an answer: "no" declines the invite rather than just closing the
        // dialog.
        builder.setNegativeButton(R.string.no) { dialog, which ->
            respondToInvite(invitationId, false, position)
        }
        builder.setPositiveButton(R.string.yes) { dialog, which ->
            respondToInvite(invitationId, true, position)
        }
        val dialog = builder.create()
        dialog.show()
    }

    private fun respondToInvite(invitationId: Int, isAccepted: Boolean, position: Int) {
        val foodieApiUtil = FoodieApiUtil(activity)
        foodieApiUtil.respondToInvite(generateResponseBody(invitationId, isAccepted))
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe { generalResponse: MessageResponse? ->
                if (generalResponse!!.status == 200) {
                    Toast.makeText(activity,
                        activity.getString(R.string.invite_was_processed),
                        Toast.LENGTH_LONG
                    ).show()
                    // The invitation is dropped locally, then the activity reloads the family
                    // sharing data.
                    invList.removeAt(position)
                    activity.loadUserFamilySharingInfo()
                }
            }
    }

    /**
     * The id is sent as a JSON string, not a number. For id 42 accepted, the body is
     * {"invitation":{"id":"42","action":"accept"}}.
     */
    private fun generateResponseBody(invitationId: Int, isAccepted: Boolean): JSONObject {
        // An empty action is sent when the invitation is declined
        val action = if (isAccepted) "accept" else ""
        val json = "{ \"invitation\": { \"id\": \"" + invitationId + "\", \"action\": \"" + action + "\" } }"
        return JSONObject(json)
    }

    override fun getItemCount(): Int {
        return invList.size
    }

    /**
     * The list is kept by reference, so removals made here also change the caller's list.
     */
    fun setItems(invList: ArrayList<Any>) {
        this.invList = invList
    }
}
