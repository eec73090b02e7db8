// Replaces io.github.luizgrp.sectionedrecyclerviewadapter.Section (library not served here): one
// section of a SectionedRecyclerViewAdapter, an optional header, its content items and an optional
// footer, each inflated from the layout resource given. Written from the app's calls.
package io.github.luizgrp.sectionedrecyclerviewadapter;

import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

public abstract class Section {

    final Integer headerResourceId;
    final Integer footerResourceId;
    final int itemResourceId;

    Section(Integer headerResourceId, Integer footerResourceId, int itemResourceId) {
        this.headerResourceId = headerResourceId;
        this.footerResourceId = footerResourceId;
        this.itemResourceId = itemResourceId;
    }

    public abstract int getContentItemsTotal();

    public abstract RecyclerView.ViewHolder getItemViewHolder(View view);

    public abstract void onBindItemViewHolder(RecyclerView.ViewHolder holder, int position);

    public RecyclerView.ViewHolder getHeaderViewHolder(View view) {
        return new RecyclerView.ViewHolder(view) { };
    }

    public void onBindHeaderViewHolder(RecyclerView.ViewHolder holder) {
    }

    public RecyclerView.ViewHolder getFooterViewHolder(View view) {
        return new RecyclerView.ViewHolder(view) { };
    }

    public void onBindFooterViewHolder(RecyclerView.ViewHolder holder) {
    }

    /** Rows this section takes in the list: header, content items and footer. */
    final int getSectionItemsTotal() {
        return (headerResourceId != null ? 1 : 0) + getContentItemsTotal() + (footerResourceId != null ? 1 : 0);
    }
}
