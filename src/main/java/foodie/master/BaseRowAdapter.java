/*
 * Binds drawer menu rows. Each row's title comes from a String array, its icon from one of several
 * sources chosen by position and menu level, and its tints from the selected place's theme. The
 * first constructor serves the main menu (level 0) with primary and secondary icon arrays around a
 * run of category rows. The second takes one Drawable array and, at level 1, preloads category
 * image URLs. getView recycles rows through ViewHolder and applies title, divider, icon, login
 * styling, chevron, notification, progress tint and delivery banner in that order, so later steps
 * override earlier colors.
 */
package foodie.master;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.lordalio.Foodie.R;
import com.squareup.picasso.Picasso;

import foodie.apiresponses.store.Place;
import foodie.apiresponses.store.PlaceTheme;
import foodie.apiresponses.user.Profile;
import foodie.profile.ProfileDataUtil;
import foodie.util.MenuUtil;
import foodie.util.PlaceUtil;
import foodie.util.SharedPrefsUtil;
import foodie.util.UserUtil;

import java.util.List;

public class BaseRowAdapter extends ArrayAdapter<String> {

    private Drawable[] iconListText;
    private TypedArray icons;
    private TypedArray iconsSecondary;
    private String[] items;
    private int row;
    private Activity activity;
    private SharedPrefsUtil sharedPrefsUtil;
    private ProfileDataUtil profileDataUtil;
    private MenuUtil menuUtil;
    private PlaceUtil placeUtil;
    private UserUtil userUtil;
    private Place place;
    private List<String> iconListUrls;
    private Profile profile;
    /**
     * Level 0 is the main menu. The first constructor leaves it at 0, the second takes it as a
     * parameter, and the value 1 switches icons to the URL list.
     */
    int level;
    int bg_color;
    int fg_color;
    /**
     * Number of category rows placed between the primary and the secondary icon rows on the main
     * menu.
     */
    int mainMenuCategoryElementsCount;
    /**
     * Shared field reassigned on each getView call, so it only holds the holder of the row bound
     * last.
     */
    ViewHolder holder;

    public BaseRowAdapter(Activity activity, int textViewResourceId, String[] objects, TypedArray icons, TypedArray iconsSecondary, int menuCategories) {
        super(activity, textViewResourceId, objects);
        this.activity = activity;
        this.row = textViewResourceId;
        this.items = objects;
        this.icons = icons;
        this.iconsSecondary = iconsSecondary;
        this.mainMenuCategoryElementsCount = menuCategories;

        sharedPrefsUtil = new SharedPrefsUtil(this.activity);
        profileDataUtil = new ProfileDataUtil(this.activity);
        menuUtil = new MenuUtil(this.activity);
        // The profile can be null; getView then skips the login-row and row-color step.
        profile = profileDataUtil.getUserResponse().getMessage().getProfile();
        placeUtil = new PlaceUtil(this.activity);
        userUtil = new UserUtil(this.activity);
        // Captured once. getView uses it only for the chain-name check, while updateStoreColors
        // re-reads the selected place on every call.
        place = placeUtil.getSelectedPlace();
    }

    public BaseRowAdapter(Activity activity, int textViewResourceId, String[] objects, Drawable[] objectsIcons, int level) {
        super(activity, textViewResourceId, objects);
        this.activity = activity;
        this.row = textViewResourceId;
        this.items = objects;
        this.iconListText = objectsIcons;
        this.level = level;

        sharedPrefsUtil = new SharedPrefsUtil(this.activity);
        profileDataUtil = new ProfileDataUtil(this.activity);
        menuUtil = new MenuUtil(this.activity);
        profile = profileDataUtil.getUserResponse().getMessage().getProfile();
        placeUtil = new PlaceUtil(this.activity);
        place = placeUtil.getSelectedPlace();

        // Only level 1 preloads the URLs here; at level 0 getView fetches them each time it binds
        // a category row.
        if (level == 1) {
            iconListUrls = menuUtil.getCategoryImageUrls();
        }
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // This local shadows the layout-id field; inflation below uses this.row.
        View row = convertView;
        updateStoreColors();
        int rowColor = bg_color;

        if (place != null) {
            String chainName = place.getChain().getName();
            // Chains whose names contain neither "Prisma" nor "Chic" tint with the secondary theme
            // color and the rest with the main color. Without a captured place, the main color is
            // used.
            if (!chainName.contains("Prisma") && !chainName.contains("Chic")) {
                rowColor = fg_color;
            } else {
                rowColor = bg_color;
            }
        }

        final String loginTitle = activity.getResources().getString(R.string.login);
        if (row == null) {
            LayoutInflater inflater = (LayoutInflater) activity
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            row = inflater.inflate(this.row, null);
            holder = new ViewHolder();
            row.setTag(holder);
        } else {
            // Recycled rows reuse their holder, but the views are looked up again below on every
            // call.
            holder = (ViewHolder) row.getTag();
        }

        // Without a title for this position, the row is returned unbound, so a recycled view keeps
        // its old content.
        if (items == null || position >= items.length) return row;

        holder.title = (TextView) row.findViewById(R.id.drawer_title);
        holder.notification = (TextView) row.findViewById(R.id.drawer_notification);
        holder.icon = (ImageView) row.findViewById(R.id.drawer_icon);
        holder.chevron = (ImageView) row.findViewById(R.id.chevron);
        holder.category_title = row.findViewById(R.id.category_title_indicator);
        holder.progressBar = (ProgressBar) row.findViewById(R.id.progressBar);
        holder.dividerView = row.findViewById(R.id.dividerView);

        // refresh store theme colors if a profile is present
        if (profile != null) {
            updateStoreColors();
        }

        // set title text if applicable
        if (holder.title != null) {
            holder.title.setText(items[position]); // this may throw exception if there are any index mismatches in resources
            if (holder.title.getText().equals(activity.getString(R.string.rating_customer_service)) ||
                    holder.title.getText().equals(activity.getString(R.string.stores)) ||
                    holder.title.getText().equals(activity.getString(R.string.recipes))) {
                // These three titles never show an icon. Any other title turns the icon back on,
                // since a recycled row may have hidden it.
                holder.icon.setVisibility(View.GONE);
            } else if (holder.icon != null) {
                holder.icon.setVisibility(View.VISIBLE);
            }
        }

        // show divider after the last item of a menu section
        if (level == 0) {
            // With 5 primary icons and 4 category rows, the divider shows at positions 4 and 9 and
            // is hidden elsewhere.
            if (position == (icons.length() - 1) || position == (icons.length() + mainMenuCategoryElementsCount))
                holder.dividerView.setVisibility(View.VISIBLE);
            else if (holder.dividerView != null)
                holder.dividerView.setVisibility(View.GONE);
        }

        // show set icon if applicable
        if (holder.icon != null && !holder.title.equals(activity.getString(R.string.rating_customer_service))) {
            if (icons != null && position < icons.length() && icons.getDrawable(position) != null) {
                Drawable drawable = icons.getDrawable(position);

                // don't apply color filter for 'log in' and 'reservation' icons
                if (!holder.title.getText().toString().contentEquals(loginTitle) &&
                        !holder.title.getText().toString().contentEquals(activity.getResources().getString(R.string.reservation))) {
                    // SRC_IN repaints the icon's visible pixels in rowColor; the login and
                    // reservation icons keep their own colors.
                    drawable.setColorFilter(new PorterDuffColorFilter(rowColor, PorterDuff.Mode.SRC_IN));
                }
                holder.icon.setImageDrawable(drawable);

            } else if (icons != null && level == 0 && position - icons.length() < mainMenuCategoryElementsCount) {
                // load category images from their urls
                iconListUrls = menuUtil.getCategoryImageUrls();
                // Category rows map into the URL list with an offset of 3: with 5 primary icons,
                // position 5 reads index 3 and position 8 reads index 6. The "https:" prefix means
                // the stored URLs have to start with "//".
                String imageUrl = iconListUrls.get((position - icons.length()) + 3);
                Picasso.with(activity).load("https:" + imageUrl).into(holder.icon);
                holder.icon.setColorFilter(new PorterDuffColorFilter(rowColor, PorterDuff.Mode.SRC_ATOP));

            } else if (icons != null && level == 0 && position - icons.length() >= mainMenuCategoryElementsCount && (position - icons.length()) - mainMenuCategoryElementsCount < iconsSecondary.length()) {
                // Secondary icons start after the category rows: with 5 primary icons and 4
                // categories, position 9 uses secondary index 0.
                int id = (position - icons.length()) - mainMenuCategoryElementsCount;
                Drawable drawable = iconsSecondary.getDrawable(id);

                // don't apply color filter for 'log in' and 'reservation' icons
                if (!holder.title.getText().toString().contentEquals(loginTitle) &&
                        !holder.title.getText().toString().contentEquals(activity.getResources().getString(R.string.reservation))) {
                    drawable.setColorFilter(new PorterDuffColorFilter(rowColor, PorterDuff.Mode.SRC_IN));
                }
                holder.icon.setImageDrawable(drawable);

            } else if (level == 1 && iconListUrls != null && iconListUrls.size() > 0) {
                String imageUrl = iconListUrls.get(position);
                // At level 1 these four names are local drawable resources looked up by name; any
                // other entry is loaded as a remote image URL.
                if (imageUrl.contentEquals("chevron_left") || imageUrl.contentEquals("favourite_on") || imageUrl.contentEquals("ic_suggestions") || imageUrl.contentEquals("ic_star")) {
                    Resources resources = this.getContext().getResources();
                    Drawable drawable = resources.getDrawable(resources.getIdentifier(imageUrl, "drawable", this.getContext().getPackageName()));
                    drawable.setColorFilter(new PorterDuffColorFilter(rowColor, PorterDuff.Mode.SRC_ATOP));
                    holder.icon.setImageDrawable(drawable);

                } else {
                    Picasso.with(activity).load("https:" + imageUrl).into(holder.icon);
                    holder.icon.setColorFilter(new PorterDuffColorFilter(rowColor, PorterDuff.Mode.SRC_ATOP));
                }

            } else if (iconListText != null && position < iconListText.length) {
                // pull icons from iconListText array
                if (iconListText[position] != null) {
                    // A null entry leaves whatever icon the recycled view already shows.
                    Drawable drawable = iconListText[position];
                    drawable.setColorFilter(new PorterDuffColorFilter(rowColor, PorterDuff.Mode.SRC_ATOP));
                    holder.icon.setImageDrawable(drawable);
                }
            }

        }

        // apply colors to the login row and the other rows
        if (profile != null) {
            // The login row gets a green background, white text and a white chevron. For a
            // non-anonymous user the title becomes the first name; that happens after the icon
            // step, which still saw the login text.
            if (holder.title.getText().toString().contentEquals(loginTitle)) {
                row.setBackgroundColor(activity.getResources().getColor(R.color.prisma_light_green));
                holder.title.setTextColor(activity.getResources().getColor(R.color.white));
                holder.chevron.setImageDrawable(activity.getResources().getDrawable(R.drawable.chevron_right_white));

                if (!userUtil.isAnonymous(profile)) {
                    holder.title.setText(profile.getFirstName());
                }
            } else {
                // Every other row is reset to black text and a transparent background, which
                // clears login styling left on a recycled view.
                holder.title.setTextColor(activity.getResources().getColor(R.color.black));
                row.setBackgroundColor(activity.getResources().getColor(R.color.transparent));
                Drawable drawable = activity.getResources().getDrawable(R.drawable.chevron_right_green);
                drawable.setColorFilter(new PorterDuffColorFilter(rowColor, PorterDuff.Mode.SRC_IN));
                holder.chevron.setImageDrawable(drawable);
            }

        }

        // set a pink chevron on the reservation menu item
        // hide chevron for master menu item 'back', 'back to main menu'
        if (holder.chevron != null) {
            // The back rows use INVISIBLE, which keeps the chevron's space. The final branch makes
            // the chevron visible again on recycled rows.
            if (holder.title.getText().toString().contentEquals(activity.getResources().getString(R.string.reservation))) {
                holder.chevron.setImageDrawable(activity.getResources().getDrawable(R.drawable.chevron_right_pink));
            } else if (holder.title.getText().toString().contentEquals(activity.getResources().getString(R.string.back)) ||
                    holder.title.getText().toString().contentEquals(activity.getResources().getString(R.string.back_to_main_menu))) {
                holder.chevron.setVisibility(View.INVISIBLE);
            } else {
                holder.chevron.setVisibility(View.VISIBLE);
            }
        }

        // hide notification indicator except for the shopping list
        if (holder.notification != null) {
            // Compares against the source title rather than the displayed text, which may have
            // been replaced by a name. The indicator is only hidden here, never shown.
            if (!items[position].contentEquals(activity.getResources().getString(R.string.shopping_list))) {
                holder.notification.setVisibility(View.GONE);
            }
        }

        // tint the progress bar
        holder.progressBar.getIndeterminateDrawable().setColorFilter(rowColor, android.graphics.PorterDuff.Mode.SRC_IN);

        // apply delivery banner color
        setDeliveryBannerColor(holder, row);


        return row;
    }

    /**
     * Reads the currently selected place on each call. Its theme gives bg_color from the main
     * color and fg_color from the secondary color; otherwise the green and white defaults apply.
     */
    private void updateStoreColors() {
        Resources resources = activity.getResources();
        Place place = placeUtil.getSelectedPlace();

        // customize for selected place color themes
        if (place != null) {
            PlaceTheme theme = placeUtil.getPlaceTheme(place);
            bg_color = theme.getMainColor();
            fg_color = theme.getSecondaryColor();
        } else {
            bg_color = resources.getColor(R.color.prisma_green);
            fg_color = resources.getColor(R.color.white);
        }
    }

    /**
     * Runs last in getView. Rows whose title starts with the order-delivery text get the
     * call-to-action text color, a pink chevron and a tinted icon, whatever earlier steps set.
     */
    private void setDeliveryBannerColor(ViewHolder holder, View row) {
        Resources resources = activity.getResources();

        // setup delivery banner icon/chevron/text color
        if (holder.title.getText().toString().startsWith(resources.getString(R.string.order_delivery))) {
            holder.title.setTextColor(resources.getColor(R.color.prisma_cta_color));
            holder.chevron.setImageDrawable(resources.getDrawable(R.drawable.chevron_right_pink));
            holder.icon.setColorFilter(new PorterDuffColorFilter(resources.getColor(R.color.prisma_cta_color), PorterDuff.Mode.SRC_ATOP));
        }
    }

    /**
     * Replaces only this adapter's arrays and does not notify. The superclass keeps the array
     * passed to its constructor for getCount, and callers must call notifyDataSetChanged to
     * redraw.
     */
    public void updateContents(String[] objects, TypedArray icons) {
        this.icons = icons;
        items = objects;
    }

    /**
     * Same as the other overload, for the Drawable icon array.
     */
    public void updateContents(String[] objects, Drawable[] iconListText) {
        this.iconListText = iconListText;
        items = objects;
    }

    public void showSubcat() {

    }

    /**
     * Stored as each row's tag so a recycled view keeps its holder.
     */
    public class ViewHolder {

        public TextView title;
        public ImageView icon;
        public ImageView chevron;
        public TextView notification;
        public View category_title;
        public ProgressBar progressBar;
        public View dividerView;
    }

}
