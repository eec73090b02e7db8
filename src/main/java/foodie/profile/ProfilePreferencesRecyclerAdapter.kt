/*
 * Shows a list of user preferences as tappable rows, each with a label, a remote icon and a marker
 * for its selected state. A tap turns the tapped preference into a nested JSON body in
 * resolveParams and sends it with FoodieApiUtil.setUserProfile on an IO thread. The result comes
 * back on the main thread to refreshUi, which hands a status 200 response to the activity. Without
 * waiting for that reply, the row calls toggleSelected and redraws. setImageViews and
 * setIconColorFilter then pick the marker and tint from isSelected and kind. prefList is shared by
 * binding and the click handlers, which read items by adapter position.
 */
package foodie.profile

import android.content.Context
import android.graphics.PorterDuff
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView

import com.lordalio.Foodie.R
import com.squareup.picasso.Picasso

import foodie.apiresponses.user.UserResponse
import foodie.models.PreferenceType
import foodie.models.UserPreference
import foodie.util.FoodieApiUtil
import foodie.util.PreferenceUtil

import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers

import org.json.JSONException
import org.json.JSONObject

/**
 * Takes the activity, used as the Context for resources, Picasso and API calls, and the preference
 * list the rows are drawn from.
 */
class ProfilePreferencesRecyclerAdapter(activity: ProfileActivity, prefList: List<UserPreference>) : RecyclerView.Adapter<ProfilePreferencesRecyclerAdapter.ViewHolder>()  {

    protected var activity: ProfileActivity
    protected var prefList: List<UserPreference>
    protected var prefUtil: PreferenceUtil = PreferenceUtil()


    init {
        this.activity = activity
        this.prefList = prefList
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ProfilePreferencesRecyclerAdapter.ViewHolder {
        val view = LayoutInflater.from(parent.context).inflate(R.layout.item_profile_preferences_row, null)
        //Create ViewHolder
        val viewHolder = ViewHolder(view)
        // The listener is attached once per holder, not per bind, so it must look up the current
        // item through adapterPosition at click time.
        viewHolder.layoutRow.setOnClickListener {
            //Handle Click item Event here
            if (viewHolder.adapterPosition == RecyclerView.NO_POSITION) {
                return@setOnClickListener
            }
            val prefer = prefList.get(viewHolder.adapterPosition)
            // The body is built before toggleSelected below, so it is derived from the state the
            // user saw when tapping.
            val param = resolveParams(prefer)
            var observable = FoodieApiUtil(activity).setUserProfile(param)
            observable.subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe { userResponse: UserResponse? -> refreshUi(userResponse, viewHolder, prefer) }


            // The row is redrawn at once, independent of when or whether the server call
            // completes.
            prefer.toggleSelected()
            setImageViews(viewHolder, prefer)
        }
        return viewHolder
    }

    override fun onBindViewHolder(holder: ProfilePreferencesRecyclerAdapter.ViewHolder, position: Int) {
        val pref: UserPreference = this.prefList.get(position)
        if (pref.name  != null) {
            // A positive value is taken as a string resource id for a translated label; otherwise
            // the raw name is shown.
            if (prefUtil.getLocalizedNameResource(activity, pref) > 0) {
                holder.textViewDesc.setText(prefUtil.getLocalizedNameResource(activity, pref))
            }else {
                holder.textViewDesc.setText(pref.name)
            }
        }
        setImageViews(holder, pref)
    }

    override fun getItemCount(): Int {
        return prefList.size
    }

    /**
     * Builds {"profile":{"preferences":{<name>:{"value":v}}}}, where v is "0" when the preference
     * is currently selected and "1" when it is not.
     */
    private fun resolveParams(prefer: UserPreference): org.json.JSONObject {
        // The same inversion as the string below, stored as an Int on the item: a selected
        // preference gets 0 and an unselected one gets 1.
        prefer.value = if (prefer.isSelected == false) 1 else 0
        var param = JSONObject()
        var paramProfile = JSONObject()
        var paramProfilePreferences = JSONObject()
        var paramProfilePreferencesPref = JSONObject()
        // JSONObject.put throws JSONException for a null key, so a preference without a name fails
        // at the second put. The error is logged, and the outer object is returned as {}.
        try    {
            paramProfilePreferencesPref.put("value", if ( prefer.isSelected == true )   "0"  else "1" )
            paramProfilePreferences.put(prefer.name, paramProfilePreferencesPref)
            paramProfile.put("preferences", paramProfilePreferences)
            param.put("profile", paramProfile)

        } catch (error: JSONException) {
            Log.e("profile", Log.getStackTraceString(error))
        }
        return param
    }

    private fun refreshUi(userResponse: UserResponse?, holder:ViewHolder, prefer: UserPreference) {
        // A null reply or any status other than 200 is ignored, and the toggled row is left as it
        // is.
        if (userResponse != null && userResponse.status == 200 ) {
            activity.updateUser(userResponse)
        }
    }

    /**
     * Looks up each child view once when the row is created; the casts throw there if the layout
     * lacks one of these ids.
     */
    inner class ViewHolder(layout: View) : RecyclerView.ViewHolder(layout) {
        var layout: View = layout
        var textViewDesc: TextView = layout.findViewById<View>(R.id.text_view_desc) as TextView
        var imageViewDesc: ImageView = layout.findViewById<View>(R.id.image_view_icon_desc) as ImageView
        var imageViewUnSelect: ImageView = layout.findViewById<View>(R.id.image_view_unselected) as ImageView
        var layoutRow: ViewGroup = layout.findViewById<View>(R.id.layout_preference_row) as ViewGroup
    }

    fun setImageViews(holder: ViewHolder, item: UserPreference) {
        // The icon is loaded on every bind, so a recycled row gets the image for its new item.
        Picasso.with(activity).load(item.image_url).into(holder.imageViewDesc)
        var image : Int = 0

        // A selected item shows the prefer or avoid marker according to kind; an unselected one
        // shows the empty marker.
        if (item.isSelected) {
            if (item.kind == PreferenceType.PREFER) {            //true = prefer
                image = R.drawable.ic_preference_prefer
            } else { //else = avoid
                image = R.drawable.ic_preference_avoid
            }
            holder.imageViewUnSelect .setImageResource(image)
            setIconColorFilter(holder, item)


        }
        else {
            holder.imageViewUnSelect?.setImageResource(R.drawable.ic_preference_empty)
            setIconColorFilter(holder, item)
        }
    }

    fun setIconColorFilter(holder: ViewHolder, item: UserPreference) {
        // When PreferenceUtil says the item opts out, the method returns at once and the icon
        // keeps whatever filter it already had.
        if (prefUtil.applyColorFilter(item)) {
            return
        }
        if (item.isSelected) {
            if (item.kind == PreferenceType.PREFER) {            //true = prefer
                // SRC_IN keeps the icon's shape and fills it with one colour: green for prefer,
                // red for avoid and gray when not selected.
                holder.imageViewDesc.setColorFilter(ContextCompat.getColor(activity, R.color.prisma_green), PorterDuff.Mode.SRC_IN)
            } else { //else = avoid
                holder.imageViewDesc.setColorFilter(ContextCompat.getColor(activity, R.color.dark_red), PorterDuff.Mode.SRC_IN)
            }
        }
        else {
            holder.imageViewDesc.setColorFilter(ContextCompat.getColor(activity, R.color.medium_gray), PorterDuff.Mode.SRC_IN)
            }
    }

}
