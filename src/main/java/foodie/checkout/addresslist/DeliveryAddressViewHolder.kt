/*
 * Binds one delivery address into a list cell and turns user interaction into a selection on the
 * parent view. A tap on the cell and the cell's ExpandableLayout reaching EXPANDED both draw the
 * highlight and call onAddressSelected. Any other expansion state removes the highlight and tells
 * the parent to hide its loader.
 */
package foodie.checkout.addresslist

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.Color
import android.view.View
import android.widget.RelativeLayout
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.lordalio.Foodie.R

import foodie.apiresponses.user.DeliveryAddress
import foodie.generics.GenericAdapter

import net.cachapa.expandablelayout.ExpandableLayout

class DeliveryAddressViewHolder(val context: Context,
                                itemView: View,
                                val parentView: AddressListViewInterface.View
) : RecyclerView.ViewHolder(itemView), GenericAdapter.Binder<DeliveryAddress> {
    /**
     * Each lookup runs once per holder, so the item layout must contain every id here, or
     * assigning the null result to these non-null properties throws.
     */
    private val itemCell: View = itemView.findViewById(R.id.addressCell)
    private val selectedView: View = itemView.findViewById(R.id.selectedView)
    private val addressTitle: TextView = itemView.findViewById(R.id.addressTitle)
    private val addressOwner: TextView = itemView.findViewById(R.id.addressOwner)
    private val addressDetails: TextView = itemView.findViewById(R.id.addressDetails)
    private val addressAvailabilityTitle: TextView =
        itemView.findViewById(R.id.addressAvailabilityTitle)
    private val addressAvailabilityDetail: TextView =
        itemView.findViewById(R.id.addressAvailabilityDetail)
    private val addressCellExpandableLayout: ExpandableLayout =
        itemView.findViewById(R.id.addressCellExpandableLayout)

    @SuppressLint("WrongConstant", "UseCompatLoadingForColorStateLists")
    override fun bind(data: DeliveryAddress) {

        addressTitle.text = "KOTI"
        addressOwner.text = data.name
        addressDetails.text = data.street

        // Re-set on every bind so the listener reports the address currently bound, not one from
        // an earlier recycled row.
        addressCellExpandableLayout.setOnExpansionUpdateListener { expansionFraction, state ->
            if (state == ExpandableLayout.State.EXPANDED) {
                // The cell height is read when the event fires, so the marker matches the cell as
                // it is laid out at that moment.
                val params = RelativeLayout.LayoutParams(20, itemCell.height)
                selectedView.layoutParams = params
                selectedView.visibility = View.VISIBLE
                itemCell.setBackgroundColor(Color.WHITE)
                parentView.onAddressSelected(data)
            }else {
                parentView.setLoading(false)
                selectedView.visibility = View.GONE
                itemCell.setBackgroundColor(context.resources.getColor(R.color.drawer_bg_color))
            }
        }

        // Selects without changing the expandable layout, so a tap alone never reaches the branch
        // that hides the loader.
        itemCell.setOnClickListener { view ->

            val params = RelativeLayout.LayoutParams(20, itemCell.height)
           selectedView.layoutParams = params
            selectedView.visibility = View.VISIBLE
           itemCell.setBackgroundColor(Color.WHITE)
           parentView.onAddressSelected(data)
        }
    }
}
