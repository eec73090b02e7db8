/*
 * Looks up the views of one product row once, when the holder is built, so an adapter can bind
 * data without repeated lookups. Every field is a public reference that binding code reads and
 * changes. An id absent from the inflated layout leaves its field null, and the availability views
 * are looked up only when the location bar exists. The holder first registers itself as the row's
 * click listener, whose handler does nothing, until setOnClickListener installs a real one.
 */
package foodie.products;

import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.lordalio.Foodie.R;

public class RecyclerViewHolders extends RecyclerView.ViewHolder implements View.OnClickListener{
    /**
     * May be null when the inflated row layout lacks the matching id.
     */
    public TextView productName, productPrice, productDesc, productUnit;
    // Second Name
    public TextView productSubName;

    public ImageView productImage;
    public RelativeLayout imageFrame;
    public RelativeLayout containerLayout;
    public LinearLayout infoBar;
    public LinearLayout productDescWrapper;

    // Plus & minus item count to cart
    public Button plusButton;
    public Button minusButton;
    // favorite button
    public ImageView favoriteButton;

    // Product quantity
    // put to extended view
    public View  expandedQuantityController;
    /**
     * Shows the item's current count in the cart next to the plus and minus buttons.
     */
    public TextView  quantityInCart;
    public TextView productOldPrice;

    // Location bar
    public View locationBar;
    public View availabilityOnline;
    public View storeAvailability;
    public ImageView availabilityStoreIcon;
    public TextView availabilityOnlineText;
    public ImageView availabilityOnlineIcon;
    public TextView availabilityStoreText;
    public TextView locationText;
    public ImageView locationIv;
    public ImageView chevron;

    /**
     * Container for the energy class image below.
     */
    public View energyRlt;
    public ImageView energyClassIv;

    public ImageView notDeliverableIv;
    public ImageView notOrderableIv;
    public ImageView ageRestrictionIv;
    /**
     * Container holding the three restriction icons above.
     */
    public RelativeLayout restrictionsIconRlt;


    public RecyclerViewHolders(View itemView) {
        super(itemView);
        // Until setOnClickListener runs, taps on the row reach the empty onClick below and do
        // nothing.
        itemView.setOnClickListener(this);

        // findViewById returns null for ids missing from the layout, so one holder class can serve
        // row layouts that have only some of these views.
        productName = (TextView)itemView.findViewById(R.id.product_title);
        productSubName = (TextView)itemView.findViewById(R.id.product_sub_title);
        productPrice = (TextView)itemView.findViewById(R.id.productPrice);
        productOldPrice = (TextView)itemView.findViewById(R.id.product_old_price);
        productDesc = (TextView)itemView.findViewById(R.id.product_desc);
        productImage = (ImageView)itemView.findViewById(R.id.productImage);
        imageFrame = (RelativeLayout)itemView.findViewById(R.id.image_frame);
        infoBar = (LinearLayout)itemView.findViewById(R.id.info_bar);
        productDescWrapper = (LinearLayout)itemView.findViewById(R.id.product_desc_wrapper);
        containerLayout = (RelativeLayout)itemView.findViewById(R.id.container_layout);

        plusButton = (Button)itemView.findViewById(R.id.addToCart);
        minusButton = (Button)itemView.findViewById(R.id.deductFromCart);
        favoriteButton = (ImageView)itemView.findViewById(R.id.list_favorite_button);

        // Kept as a plain View, since only its visibility or layout is read through this type.
        expandedQuantityController = itemView.findViewById(R.id.extendedQuantityController);
        quantityInCart = (TextView)itemView.findViewById(R.id.quantityInCart);
        productUnit = (TextView) itemView.findViewById(R.id.productUnit);

        energyRlt = itemView.findViewById(R.id.energyRlt);
        energyClassIv = (ImageView)itemView.findViewById(R.id.energyClassIv);

        notDeliverableIv = (ImageView)itemView.findViewById(R.id.notDeliverableIv);
        notOrderableIv = (ImageView)itemView.findViewById(R.id.notOrderableIv);
        ageRestrictionIv = (ImageView)itemView.findViewById(R.id.ageRestrictionIv);
        restrictionsIconRlt =(RelativeLayout)itemView.findViewById(R.id.restrictionsIconRlt);

        // Store availability bar
        locationBar = itemView.findViewById(R.id.locationBar);
        // Without a location bar all availability and location fields stay null, so binding code
        // must check them.
        if(locationBar != null){
            // Searching inside locationBar limits the lookup to that bar's subtree.
            availabilityOnline = locationBar.findViewById(R.id.availabilityOnline);
            storeAvailability = locationBar.findViewById(R.id.storeAvailability);
            availabilityStoreIcon = (ImageView) locationBar.findViewById(R.id.availabilityStoreIcon);
            availabilityOnlineText = (TextView)locationBar.findViewById(R.id.availabilityOnlineText);
            availabilityOnlineIcon = (ImageView) locationBar.findViewById(R.id.availabilityOnlineIcon);
            availabilityStoreText = (TextView)locationBar.findViewById(R.id.availabilityStoreText);
            locationText = (TextView)locationBar.findViewById(R.id.locationText);
            locationIv = (ImageView)locationBar.findViewById(R.id.locationIv);
            chevron = (ImageView) locationBar.findViewById(R.id.chevron);
        }
    }

    /**
     * Deliberately empty; the real handler comes through setOnClickListener.
     */
    @Override
    public void onClick(View view) {
    }

    /**
     * Replaces this holder as the listener on the whole row view only; the buttons need their own
     * listeners.
     */
    public void setOnClickListener(View.OnClickListener listener){
        itemView.setOnClickListener(listener);
    }
}
