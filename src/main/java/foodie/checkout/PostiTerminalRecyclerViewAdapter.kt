/*
 * Lists terminal locations, one row each, showing the Finnish name and a "street, postcode, city"
 * line. One selected position is kept in mSelectedItem, where -1 means none. A row click records
 * its position, passes that location to the registered listener and rebinds every row, so that
 * only the chosen row is drawn as selected. setPostiTerminalEntryClickListener must be called
 * before the first click.
 */
package foodie.checkout

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.lordalio.Foodie.R

import foodie.apiresponses.checkout.PostiLocation

class PostiTerminalRecyclerViewAdapter(private var data: List<PostiLocation>) :
    RecyclerView.Adapter<PostiTerminalRecyclerViewAdapter.PostiTerminalViewHolder>() {

    private var postiTerminalEntryClickListener: PostiTerminalEntryClickListener? = null
    var mSelectedItem = -1

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): PostiTerminalViewHolder {
        val inflater = parent.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
        val view = inflater.inflate(R.layout.posti_terminal_recycler_view_item, parent, false)
        val holder = PostiTerminalViewHolder(view)
        // Attached once per holder. The position is read from adapterPosition at click time, so it
        // stays correct after the holder is recycled.
        holder.itemView.setOnClickListener(postiItemClickListener(holder))
        return holder
    }

    override fun getItemCount(): Int {
        return data.size
    }

    override fun onBindViewHolder(holder: PostiTerminalViewHolder, position: Int) {
        val data = data[position]
        holder.apply {
            postiTerminalTitleTv.text = data.name.fi
            postiTerminalLocationTv.text =
                data.address.fi.street + ", " + data.address.fi.postcode + ", " + data.address.fi.city
            // Cleared on every bind because holders are reused, and only the row matching
            // mSelectedItem is set again below.
            itemView.isSelected = false
        }

        if (position == mSelectedItem) {
            holder.itemView.isSelected = true
        }
    }

    private fun postiItemClickListener(postiTerminalViewHolder: PostiTerminalViewHolder): View.OnClickListener {
        return View.OnClickListener {
            mSelectedItem = postiTerminalViewHolder.adapterPosition
            // Throws if no listener has been registered.
            postiTerminalEntryClickListener!!.postiTerminalEntryClicked(data[mSelectedItem])
            // The previously selected position is not stored, so all rows are rebound. For
            // example, moving the selection from row 1 to row 4 redraws rows 0 through size-1, and
            // only row 4 ends up selected.
            notifyItemRangeChanged(0,data.size)
        }
    }

    fun setPostiTerminalEntryClickListener(listener: PostiTerminalEntryClickListener) {
        postiTerminalEntryClickListener = listener
    }

    class PostiTerminalViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        var postiTerminalTitleTv: TextView = itemView.findViewById(R.id.postiTerminalTitleTv)
        var postiTerminalLocationTv: TextView = itemView.findViewById(R.id.postiTerminalLocationTv)
    }

    interface PostiTerminalEntryClickListener {
        fun postiTerminalEntryClicked(postiLocation: PostiLocation)
    }

}
