/*
 * Holds a section header row's title text and its two layout groups, each looked up once by id
 * when the holder is built from the row view.
 */
package foodie.stores

import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.lordalio.Foodie.R

class HeaderViewHolder(itemView: View) :
    RecyclerView.ViewHolder(itemView) {
    var textViewHeader: TextView = itemView.findViewById(R.id.headerTitle)
    var headerTitleLayout: ViewGroup = itemView.findViewById(R.id.headerTitleLayout)
    var favouritesHeaderLayout: ViewGroup =  itemView.findViewById(R.id.favouritesHeaderLayout)
}
