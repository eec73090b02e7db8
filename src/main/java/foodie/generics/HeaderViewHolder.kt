/*
 * Shows a section title on one line, or sets zero lines when the text is null, so the header of an
 * empty section shows no text lines.
 */
package foodie.generics

import android.view.View
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.lordalio.Foodie.R

internal class HeaderViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView), GenericSectionAdapter.Binder<String?> {
	override fun bind(data: String?) {
		if (data != null) {
			itemView.findViewById<TextView>(R.id.sectionListHeaderTitle).setLines(1)
			itemView.findViewById<TextView>(R.id.sectionListHeaderTitle).text = data
		} else {
			itemView.findViewById<TextView>(R.id.sectionListHeaderTitle).setLines(0)
		}
	}
}
