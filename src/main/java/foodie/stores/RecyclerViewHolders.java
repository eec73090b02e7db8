/*
 * Looks up every view that a store list row or a pickup store row may contain, once per row view,
 * and exposes them as public fields that the adapters fill in when binding. The lookups happen
 * only in the constructor, so a row that RecyclerView recycles keeps its references and binding
 * needs no further searches. A field whose id is missing from the inflated layout stays null for
 * the life of the holder, so each adapter may only touch the fields its own layout defines.
 */
package foodie.stores;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.google.android.gms.maps.MapView;
import com.lordalio.Foodie.R;

/**
 * Holds the views of one store row: store_row_in_list_view (StoreListViewSectionAdapter) and
 * item_pickup_store (DeliveryAndPickupPlacesRecyclerAdapter). A lookup returns null when the
 * inflated layout lacks that id, so each layout only needs the views its adapter uses.
 */
public class RecyclerViewHolders extends RecyclerView.ViewHolder {
    public TextView name, address, time;
    public MapView mapView;

    // Store selection
    public View selectOnImg;
    public TextView selectStoreBtn;
    public View storeSelectSection;

    // Service availability
    public ImageView deliveryAvailabilityIcon;
    public TextView deliveryAvailabilityText;
    public ImageView pickAndGoAvailabilityIcon;
    public TextView pickAndGoAvailabilityText;

    // Click targets
    public View layout;
    public View layoutContainer;

    // Pickup store row
    public ImageView imageStoreLogo;
    public TextView mTextViewDistance;
    public ImageView imageNavigateIcon;

    public RecyclerViewHolders(View itemView) {
        super(itemView);
        // Each cast is checked at holder creation, so a layout that reuses one of these ids for a
        // different view type throws ClassCastException here rather than later during binding.
        name = (TextView) itemView.findViewById(R.id.name);
        address = (TextView) itemView.findViewById(R.id.address);
        time = (TextView) itemView.findViewById(R.id.time);
        // Only the reference is taken here; the MapView gets no lifecycle calls or map setup in
        // this class.
        mapView = (MapView) itemView.findViewById(R.id.mapView);

        selectOnImg = itemView.findViewById(R.id.selectOnImg);
        selectStoreBtn = (TextView) itemView.findViewById(R.id.selectStoreBtn);
        storeSelectSection = itemView.findViewById(R.id.storeSelectSection);

        deliveryAvailabilityIcon = (ImageView) itemView.findViewById(R.id.deliveryAvailabilityIcon);
        deliveryAvailabilityText = (TextView) itemView.findViewById(R.id.deliveryAvailabilityText);
        pickAndGoAvailabilityIcon = (ImageView) itemView.findViewById(R.id.pickAndGoAvailabilityIcon);
        pickAndGoAvailabilityText = (TextView) itemView.findViewById(R.id.pickAndGoAvailabilityText);

        layout = itemView.findViewById(R.id.layout);
        layoutContainer = itemView.findViewById(R.id.layoutContainer);

        imageStoreLogo = (ImageView) itemView.findViewById(R.id.imageStoreLogo);
        mTextViewDistance = (TextView) itemView.findViewById(R.id.mTextViewDistance);
        imageNavigateIcon = (ImageView) itemView.findViewById(R.id.imageNavigateIcon);
    }
}
