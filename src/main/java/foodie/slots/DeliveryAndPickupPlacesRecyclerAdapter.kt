/*
 * Shows a list of service points in which the user can select one. Each row shows a name, an
 * address, a chain logo and, when known, a distance. A tap records the row's position, passes that
 * service point to `listener` and redraws the old and new rows. On rebind, only the row at
 * `mSelectedPosition` gets the thick purple border. `listener` is lateinit, so it must be assigned
 * before the first tap.
 */
package foodie.slots

import android.app.Activity
import android.content.res.Resources
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.recyclerview.widget.RecyclerView

import com.lordalio.Foodie.R

import foodie.apiresponses.store.ServicePoint
import foodie.stores.PlaceDataUtil
import foodie.stores.RecyclerViewHolders

class DeliveryAndPickupPlacesRecyclerAdapter(private val activity: Activity, private val mLayoutResource : Int, private val servicePointList: List<ServicePoint>, private val mDeliveryType : Int, private val mStreet : String) : RecyclerView.Adapter<RecyclerViewHolders>(){

    private val mActivity : Activity by lazy{
        activity
    }
    private var mViewHolder : RecyclerViewHolders? = null
    /**
     * -1 means no row is selected, so every row first binds with the plain border.
     */
    private var mSelectedPosition = -1
    private val placeDataUtil : PlaceDataUtil by lazy{
        PlaceDataUtil(mActivity)
    }
    private val resources: Resources = mActivity.resources
    lateinit var listener: ServicePointSelectionListener

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerViewHolders {
        val layoutView = LayoutInflater.from(parent.context).inflate(mLayoutResource, null)
        val rcv = RecyclerViewHolders(layoutView)
        // The click listener is attached once per holder here rather than on every bind, so it
        // reads the holder's position at click time.
        rcv.layoutContainer.setOnClickListener(storeItemClickListner(rcv))

        return rcv
    }
    override fun onBindViewHolder(holder: RecyclerViewHolders, position: Int) {
        val servicePoint = servicePointList[position]
        val name = servicePoint.name
        val address = servicePoint.address
        val distance = servicePoint.distance
        val chain = servicePoint.chain
        mViewHolder = holder
        holder.name.text = name
        holder.address.text = address

        // Store logo drawable is looked up by the chain name
        val drawableName = "chain_" + chain!!.toLowerCase()
        // The logo is found by resource name at runtime; a chain "North" resolves to the drawable
        // named chain_north.
        val drawableId = mActivity.resources.getIdentifier(drawableName, "drawable", mActivity.packageName)
        holder.imageStoreLogo.setImageResource(drawableId)
        // A null distance hides both the distance text and the navigate icon, so a recycled row
        // never shows stale values.
        if(distance!=null){
            holder.mTextViewDistance.text = distance
            holder.mTextViewDistance.visibility = View.VISIBLE
            holder.imageNavigateIcon.visibility = View.VISIBLE
        }else{
            holder.mTextViewDistance.visibility = View.GONE
            holder.imageNavigateIcon.visibility = View.GONE
        }

        // Each bind picks the border, because recycled holders keep whatever background they had
        // before.
        holder.layoutContainer.setBackgroundDrawable(
        if(mSelectedPosition == position)
            resources.getDrawable(R.drawable.button_square_thicker_border_purple)
        else
            resources.getDrawable(R.drawable.button_square_border))
    }

    interface ServicePointSelectionListener {
        fun onSelected(servicePoint : ServicePoint)
    }

    override fun getItemCount(): Int {
        return servicePointList.size
    }

    /**
     * The old position is notified first so that row rebinds with the plain border, then the new
     * one gets the purple border. For example, with row 2 selected, tapping row 5 rebinds rows 2
     * and 5. Taps on a row with NO_POSITION, such as one being removed, are ignored.
     */
    private fun storeItemClickListner(holder: RecyclerViewHolders) : View.OnClickListener = View.OnClickListener {
        val position = holder.adapterPosition
        if(position !=RecyclerView.NO_POSITION){
            notifyItemChanged(mSelectedPosition)
            mSelectedPosition = holder.adapterPosition
            val selectedServicePoint = servicePointList[mSelectedPosition]
            listener.onSelected(selectedServicePoint)
            notifyItemChanged(mSelectedPosition)
        }
    }

}
