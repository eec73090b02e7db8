/*
 * Shows brand names as a collapsible list: a flat list holds header items, each followed by the
 * child items that belong to it, and the adapter renders headers from a layout and children as
 * plain text rows. Tapping a header collapses it by moving its following children out of the list
 * into the header's invisibleChildren, and tapping again puts them back at the same place. A
 * header with a non-null invisibleChildren is collapsed. Tapping a child opens the brand detail
 * screen for that brand name.
 */
package foodie.brands;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.lordalio.Foodie.R;

import foodie.util.PlaceUtil;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class ExpandableListAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    /**
     * Flat, mutable list of headers and children; the header click handlers add and remove entries
     * in it directly.
     */
    private List<Item> data;
    public final static int HEADER = 0;
    public final static int CHILD = 1;
    Activity root;

    public ExpandableListAdapter(Activity root, List<Item> data) {
        this.root = root;
        this.data = data;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        Context myCtx = parent.getContext();
        PlaceUtil placeUtil = new PlaceUtil(myCtx);
        // The text color follows the selected place and is applied only to child rows.
        int textColor = placeUtil.getTextColor(placeUtil.getSelectedPlace());

        float scale = myCtx.getResources().getDisplayMetrics().density;
        // Density converts dp to pixels, e.g. at density 2.0 the left offset is 36 px and the
        // vertical padding 20 px.
        final int placeOffSet = (int) (18f * scale);
        final int verticalPadding = (int) (10f * scale);

        switch (viewType) {
            case HEADER:
                LayoutInflater inflater = (LayoutInflater) parent.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                View view = inflater.inflate(R.layout.brands_expandable_list_header, parent, false);
                return new ListHeaderViewHolder(view);
            case CHILD:
                // Child rows are built in code rather than inflated, full width and as tall as
                // their text.
                TextView text = new TextView(myCtx);
                text.setPadding(placeOffSet, verticalPadding, 0, verticalPadding);
                text.setTextColor(textColor);
                text.setTextSize(13.0f);
                text.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
                return new RecyclerView.ViewHolder(text) {
                };
        }
        return null;
    }

    @Override
    public void onBindViewHolder(final RecyclerView.ViewHolder holder, final int position) {
        final Item item = data.get(position);
        switch (item.type) {
            case HEADER:
                final ListHeaderViewHolder itemController = (ListHeaderViewHolder) holder;
                // Stores the bound item so the click handler can find its current position later.
                itemController.refferalItem = item;
                itemController.header_title.setText(item.text);
                // A collapsed header is drawn with the down arrow.
                if (item.invisibleChildren != null) {
                    itemController.btn_expand_toggle.setImageResource(R.drawable.ic_arrow_down_black);
                }
                itemController.header_layout.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (item.invisibleChildren == null) {
                            item.invisibleChildren = new ArrayList<>();
                            int count = 0;
                            // The position is looked up at click time because collapsing or
                            // expanding an earlier header shifts every later index.
                            int pos = data.indexOf(itemController.refferalItem);
                            // Moves each consecutive CHILD after the header, stopping at the next
                            // header or the end, e.g. [H, C1, C2, H2] with the header at 0 removes
                            // index 1 twice, giving count 2.
                            while (data.size() > pos + 1 && data.get(pos + 1).type == CHILD) {
                                item.invisibleChildren.add(data.remove(pos + 1));
                                count++;
                            }
                            notifyItemRangeRemoved(pos + 1, count);
                            itemController.btn_expand_toggle.setImageResource(R.drawable.ic_arrow_down_black);
                        } else {
                            int pos = data.indexOf(itemController.refferalItem);
                            int index = pos + 1;
                            // Reinserts the children in their original order right after the
                            // header.
                            for (Item i : item.invisibleChildren) {
                                data.add(index, i);
                                index++;
                            }
                            // index - pos - 1 is the number inserted, e.g. header at 0 and two
                            // children leave index at 3, so 2 rows.
                            notifyItemRangeInserted(pos + 1, index - pos - 1);
                            itemController.btn_expand_toggle.setImageResource(R.drawable.ic_arrow_up_black);
                            // Clearing the list marks the header as expanded again.
                            item.invisibleChildren = null;
                        }
                    }
                });
                break;
            case CHILD:
                TextView itemTextView = (TextView) holder.itemView;
                itemTextView.setText(data.get(position).text);
                itemTextView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        Intent intent = new Intent(root, BrandDetailActivityKt.class);
                        // The detail screen receives the child's text under the "brandName" extra.
                        intent.putExtra("brandName", item.text);
                        root.startActivity(intent);
                    }
                });
                break;
        }
    }

    @Override
    public int getItemViewType(int position) {
        // An item's type doubles as its view type, so it must be HEADER or CHILD for
        // onCreateViewHolder to build a holder.
        return data.get(position).type;
    }

    @Override
    public int getItemCount() {
        return data.size();
    }

    public static class Item {
        public int type;
        public String text;
        public List<Item> invisibleChildren;

        public Item() {
        }

        public Item(int type, String text) {
            this.type = type;
            this.text = text;
        }
    }

    private static class ListHeaderViewHolder extends RecyclerView.ViewHolder {
        public TextView header_title;
        public ImageView btn_expand_toggle;
        public View header_layout;
        public Item refferalItem;

        public ListHeaderViewHolder(View itemView) {
            super(itemView);
            header_title = itemView.findViewById(R.id.header);
            btn_expand_toggle = itemView.findViewById(R.id.toggle_img);
            header_layout = itemView.findViewById(R.id.header_layout);
        }
    }
}
