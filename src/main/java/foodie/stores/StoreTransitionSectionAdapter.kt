/*
 * A single-row section for a sectioned RecyclerView adapter, showing a transition button; binding
 * hooks the constructor's onClick callback to that button.
 */
package foodie.stores

import android.view.View
import androidx.recyclerview.widget.RecyclerView
import com.lordalio.Foodie.R
import io.github.luizgrp.sectionedrecyclerviewadapter.StatelessSection

class StoreTransitionSectionAdapter(val onClick: () -> Unit) : StatelessSection(R.layout.store_transition_row_in_list_view) {

    override fun getItemViewHolder(view: View): RecyclerView.ViewHolder {
        return StoreTransitionRecyclerViewHolder(view)
    }

    override fun onBindItemViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        (holder as StoreTransitionRecyclerViewHolder).transitionButton.setOnClickListener { onClick() }
    }

    /**
     * The section always reports exactly one content row, so it never depends on any data.
     */
    override fun getContentItemsTotal(): Int = 1

    class StoreTransitionRecyclerViewHolder(var layout: View) : RecyclerView.ViewHolder(layout) {
        var transitionButton: View = layout.findViewById(R.id.transitionButton)
    }
}
