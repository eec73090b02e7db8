/*
 * Lists the user's saved shopping carts, one row each with name, creation date, product count and
 * total price. Each row offers three actions: the use button opens a menu that either adds the
 * cart's items to the current cart or activates the saved list through the view model; tapping the
 * row swaps the preview fragment into the container mainLayoutId; the action menu deletes the
 * cart. Deletion calls the API on an IO thread, handles the answer on the main thread and removes
 * the row from the list only on status 200.
 */
package foodie.cart;

import android.content.Context;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.AppCompatButton;
import androidx.appcompat.widget.PopupMenu;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.recyclerview.widget.RecyclerView;

import com.lordalio.Foodie.R;

import foodie.apiresponses.cart.MessageResponse;
import foodie.apiresponses.cart.ShoppingList;
import foodie.util.FoodieApiUtil;
import foodie.util.PriceUtil;
import foodie.util.Util;

import io.reactivex.Observable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.schedulers.Schedulers;

import java.util.List;

public class UserCartsRecyclerAdapter extends RecyclerView.Adapter<UserCartsRecyclerAdapter.ViewHolder> {
    /**
     * Held by reference, not copied, so removing a cart here also shrinks the caller's list.
     */
    List<ShoppingList> carts;
    private Context root;
    FragmentManager fragmentManager;
    int mainLayoutId;
    CartPreviewInterface.ViewModel viewModel;

    // Provide a suitable constructor (depends on the kind of dataset)
    public UserCartsRecyclerAdapter(Context root, List<ShoppingList> carts, int mainLayoutId, CartPreviewInterface.ViewModel viewModel) {
        this.root = root;
        this.carts = carts;
        // The context must be an AppCompatActivity, otherwise this cast throws; its fragment
        // manager is kept for the preview transactions.
        fragmentManager = ((AppCompatActivity) this.root).getSupportFragmentManager();
        this.mainLayoutId = mainLayoutId;
        this.viewModel = viewModel;
    }

    // Create new views (invoked by the layout manager)
    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.user_saved_cart_row, parent, false);
        return new ViewHolder(v);
    }

    // Replace the contents of a view (invoked by the layout manager)
    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        ShoppingList cart = carts.get(position);

        holder.listName.setText(cart.getName());

        if (cart.getCreatedAt() != null) {
            holder.createdAt.setText(Util.getDisplayableDateString(cart.getCreatedAt()));
        }

        cart.getLastUpdatedAt();

        // A count of exactly 1 uses the singular string and any other count, including 0, the
        // plural one; the count is then formatted into it.
        int totalAmountLabel = (cart.getTotalAmount() == 1) ? R.string.product_count : R.string.products_count;
        holder.totalAmount.setText(root.getString(totalAmountLabel, cart.getTotalAmount()));

        holder.totalPrice.setText(PriceUtil.Companion.getDisplayableTotalPrice(cart));

        holder.useButton.setText(R.string.use_cart);
        holder.useButton.setOnClickListener(useSavedList(holder, cart));

        holder.container.setOnClickListener(loadCartPreview(cart));

        holder.actionsMenuContainer.setOnClickListener(actionMenuItemClick(holder, cart));
    }

    // Return the size of your dataset (invoked by the layout manager)
    @Override
    public int getItemCount() {
        return carts.size();
    }

    protected View.OnClickListener useSavedList(ViewHolder holder, ShoppingList cart) {
        return v -> {
            // Each tap builds a new popup anchored to the use button.
            PopupMenu popup = new PopupMenu(root, holder.useButton, Gravity.RIGHT);
            MenuInflater inflater = popup.getMenuInflater();
            inflater.inflate(R.menu.cart_saved_list_menu, popup.getMenu());

            popup.setOnMenuItemClickListener(item -> {
                // Both choices pass the cart's guid to the view model; returning false for any
                // other item leaves it unhandled.
                if (item.getItemId() == R.id.cartAddItems) {
                    viewModel.addItemsToCart(cart.getGuid());
                    return true;
                } else if (item.getItemId() == R.id.cartReplaceItem) {
                    viewModel.activateSavedShoppingList(cart.getGuid());
                    return true;
                }

                return false;
            });

            popup.show();
        };
    }

    protected View.OnClickListener loadCartPreview(ShoppingList cart) {
        return v -> {
            Fragment cartPreviewFragment = NewCartPreviewFragment.Companion.newInstance(mainLayoutId, cart.getGuid(), cart.getName());
            // The preview replaces whatever is in mainLayoutId, and adding to the back stack lets
            // Back return to this list.
            fragmentManager.beginTransaction().replace(mainLayoutId, cartPreviewFragment, "NewPreviewCartListFrag")
                    .addToBackStack(null)
                    .commit();
        };
    }

    protected View.OnClickListener actionMenuItemClick(ViewHolder holder, ShoppingList cart) {
        return v -> {
            PopupMenu popup = new PopupMenu(root, holder.actionsMenuContainer, Gravity.LEFT);
            MenuInflater inflater = popup.getMenuInflater();
            inflater.inflate(R.menu.saved_cart_row_actions_menu, popup.getMenu());

            // The listener does not check the item id, so every item in this menu removes the
            // cart.
            popup.setOnMenuItemClickListener(item -> {
                Log.d("debug:fi", "cart.getGuid() :: " + cart.getGuid());
                removeSavedCart(cart.getGuid(), holder);

                return true;
            });

            popup.show();
        };
    }

    protected void removeSavedCart(String guid, ViewHolder holder) {
        FoodieApiUtil apiUtil = new FoodieApiUtil(root);
        // A new API helper is created for each removal request.
        Observable<MessageResponse> apiResponse = apiUtil.removeSavedCart(guid);

        // The request runs on an IO thread and the result is delivered on the main thread, where
        // the toasts and adapter notifications must happen.
        apiResponse
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe((response) -> {
                    // The status comes from the response body; any other status or a thrown error
                    // shows the error toast and leaves the list as it is.
                    if (response.getStatus() == 200) {
                        Toast.makeText(root, R.string.cart_removed, Toast.LENGTH_LONG).show();
                        // The int position selects List.remove(int index) rather than remove(Object).
                        // The position is looked up by guid when the response arrives, so a recycled
                        // holder cannot point at a different cart.
                        int position = -1;
                        for (int i = 0; i < carts.size(); i++) {
                            if (guid.equals(carts.get(i).getGuid())) {
                                position = i;
                                break;
                            }
                        }
                        // If the cart is no longer in the list, for instance already removed,
                        // nothing is changed or notified.
                        if (position >= 0) {
                            carts.remove(position);
                            notifyItemRemoved(position);
                            // Rows after the removed one are rebound so their contents follow the
                            // new positions.
                            notifyItemRangeChanged(position, carts.size());
                        }
                    } else {
                        Toast.makeText(root, R.string.error_perform_action, Toast.LENGTH_LONG).show();
                    }
                }, throwable -> Toast.makeText(root, R.string.error_perform_action, Toast.LENGTH_LONG).show());
    }

    // Provide a reference to the views for each data item
    // Complex data items may need more than one view per item, and
    // you provide access to all the views for a data item in a view holder
    public class ViewHolder extends RecyclerView.ViewHolder {
        public View layout;
        public TextView listName, createdAt, cartLastUsed, totalAmount, totalPrice;
        public AppCompatButton useButton;
        public ViewGroup container, actionsMenuContainer;

        public ViewHolder(View v) {
            super(v);
            layout = v;
            listName = v.findViewById(R.id.cartName);
            createdAt = v.findViewById(R.id.createdAt);
            cartLastUsed = v.findViewById(R.id.cartLastUsed);
            totalAmount = v.findViewById(R.id.totalAmount);
            totalPrice = v.findViewById(R.id.totalPrice);
            useButton = v.findViewById(R.id.useCart);
            actionsMenuContainer = v.findViewById(R.id.actionsMenuContainer);
            container = v.findViewById(R.id.layout_container);
        }
    }
}
