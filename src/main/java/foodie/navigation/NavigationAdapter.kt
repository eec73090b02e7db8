/*
 * Renders each row of a navigation drawer list from an array of Children entries, styling every
 * row by its id, its title text and the colours of the selected place. The constructor reads the
 * user profile, the selected place, a reservation helper and a map from category id to CMS image
 * path once, and records whether any non-separator row has a CMS image. getView inflates or reuses
 * a row and keeps its views in a ViewHolder. It then refreshes the theme colours and runs a fixed
 * chain of setters that adjust visibility, tint, icons and text. Order matters: setColorFlag must
 * follow updateStoreColors and come before the setters that tint with clrFg. Later setters match
 * on title text that setProfileRow may already have replaced.
 */
package foodie.navigation

import android.app.Activity
import android.content.Context
import android.graphics.Color
import android.graphics.PorterDuff
import android.graphics.PorterDuffColorFilter
import android.graphics.Typeface
import android.graphics.drawable.Drawable
import android.text.Html
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView
import com.lordalio.Foodie.R
import com.squareup.picasso.Picasso
import foodie.apiresponses.category.Children
import foodie.apiresponses.store.Place
import foodie.apiresponses.user.Profile
import foodie.extensions.dpToPx
import foodie.profile.ProfileDataUtil
import foodie.slots.reservation.slots.SlotReservation
import foodie.util.DateTimeUtil
import foodie.util.DateUtils
import foodie.util.MenuUtil
import foodie.util.PlaceUtil
import foodie.util.UserUtil
import foodie.util.reservation.ReservationUtil
import java.text.SimpleDateFormat
import java.util.Locale

/**
 * resource is the row layout inflated for every new row, and the last entry of curentId decides
 * whether separator dividers are shown.
 */
class NavigationAdapter(activity: Activity, resource: Int, arrayList: Array<Children?>, curentId: ArrayList<String>) : ArrayAdapter<Children?>(activity, resource, arrayList) {
    private val activity: Activity?
    private val items: Array<Children?>?
    private val profileDataUtil: ProfileDataUtil?
    private val profile: Profile?
    private var row = 0
    /**
     * Reassigned to the holder of the row being bound on each getView call; every setter takes it
     * as a parameter.
     */
    lateinit var holder: ViewHolder
    private val menuUtil: MenuUtil?
    private val placeUtil: PlaceUtil?
    private val userUtil: UserUtil?
    private val place: Place?
    private val reservationUtil: ReservationUtil?
    private val currentId: ArrayList<String>?
    private val homePage = "base"
    /**
     * Filled by updateStoreColors, which only runs when a profile exists; otherwise this and
     * fgColor stay 0, a fully transparent colour int.
     */
    private var bgColor = 0
    private var fgColor = 0
    /**
     * Tint picked by setColorFlag and used for separator icons, CMS icons, the default chevron and
     * the progress bar.
     */
    private var clrFg = 0
    /**
     * Maps category id to an image path that setRowIcon prefixes with "https:" before loading.
     */
    private val iconMap: HashMap<String, String>?
    private var contentFulImageExists = false

    init {
        this.activity = activity
        currentId = curentId
        items = arrayList
        row = resource
        profileDataUtil = ProfileDataUtil(activity)
        // Both the user response and its message are dereferenced here, so construction throws if
        // no user response is stored.
        profile = profileDataUtil.userResponse!!.message.profile
        menuUtil = MenuUtil(activity)
        placeUtil = PlaceUtil(activity)
        userUtil = UserUtil(activity)
        place = placeUtil.selectedPlace
        reservationUtil = ReservationUtil(activity)
        iconMap = menuUtil.categoryImagesFromCms

        // Check whether the CMS provides an image for any non-separator row.
        for (children in items!!) {
            // Separator rows carry the literal id "null" and never count as CMS rows.
            if (children?.id?.contentEquals("null") == true) continue
            if (iconMap!!.containsKey(children?.id)) {
                // A single match is enough: the flag makes category rows without an image
                // INVISIBLE instead of GONE, so their titles line up with rows that have icons.
                contentFulImageExists = true
            }
        }
    }

    override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
        val view: View
        if (convertView == null) {
            val inflater = activity!!.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
            view = inflater.inflate(row, null)
            holder = ViewHolder()
            view.tag = holder

            // Initialize view components
            holder.title = view.findViewById(R.id.drawer_title) as TextView?
            holder.notification = view.findViewById(R.id.drawer_notification) as TextView?
            holder.icon = view.findViewById(R.id.drawer_icon) as ImageView?
            holder.chevron = view.findViewById(R.id.chevron) as ImageView?
            holder.categoryTitle = view.findViewById(R.id.category_title_indicator)
            holder.progressBar = view.findViewById(R.id.progressBar) as ProgressBar?
            holder.dividerView = view.findViewById(R.id.dividerView)
        } else {
            view = convertView
            // A recycled row already holds its ViewHolder in its tag, so no view lookups are
            // repeated.
            holder = convertView.tag as NavigationAdapter.ViewHolder
        }
        if (items != null && position <= items.size) {
            if (profile != null) {
                // Colours are recomputed for every bound row, so a change of selected place shows
                // up on the next bind.
                updateStoreColors()
            }
            // A null entry returns the view as inflated or recycled, with none of the styling
            // below applied.
            if (items[position] == null) {
                return view
            }
            holder.title?.text = items.get(position)!!.name
            setColorFlag()
            setDividerVisibility(holder, position)
            setRowIcon(holder, position)
            setProfileRow(holder, view)
            setChevron(holder)
            setNotification(holder)
            setProgressBar(holder)
            setDeliveryBannerColor(holder)
            setReservationRow(holder, view)
        }
        return view
    }

    /**
     * Starts from bgColor; with a place whose chain name is non-null, it keeps bgColor if the name
     * contains any of three substrings (the last matched case-insensitively), otherwise it takes
     * fgColor. This uses the place captured in the constructor, not the one updateStoreColors
     * reads.
     */
    private fun setColorFlag() {
        clrFg = bgColor
        if (place != null) {
            val chain = place.chain.name
            if (chain != null) {
                clrFg = if (chain.contains("Prisma") || chain.contains("Chic") || chain.contains("ABC", true)) {
                    bgColor
                } else {
                    fgColor
                }
            }
        }
    }

    private fun setDividerVisibility(holder: ViewHolder, position: Int) {
        // Dividers are handled only when the last id in currentId equals homePage. For ids [a,
        // "null", b], position 1 is a separator next to a non-separator on both sides, so its
        // divider becomes visible. A null neighbour entry or id throws here.
        if (currentId!!.size > 0 && currentId[currentId.size - 1].contentEquals(homePage)) {
            // Seperator above
            if (position < items!!.size - 1 &&
                    items[position]!!.id!!.contentEquals("null") && // Seperator row ("null")
                    !items[position + 1]!!.id!!.contentEquals("null")) {
                // Non-Seperator row below
                holder.dividerView!!.visibility = View.VISIBLE
            }

            // Seperator below
            if (position > 0 &&
                    items!![position]!!.id!!.contentEquals("null") && // Seperator row ("null")
                    !items[position - 1]!!.id!!.contentEquals("null")) {
                // Non-Seperator row above
                holder.dividerView!!.visibility = View.VISIBLE
            }
        }
    }

    private fun setRowIcon(holder: ViewHolder, position: Int) {
        if (holder.icon != null) {
            // Separator rows, icon from a local drawable
            if (items!![position]!!.id != null && items[position]!!.id.contentEquals("null")) {
                if (items[position]!!.rootId != null) {
                    val icon: Drawable = activity!!.resources.getDrawable(items[position]!!.rootId!!)
                    holder.icon?.setColorFilter(PorterDuffColorFilter(clrFg, PorterDuff.Mode.SRC_ATOP))
                    holder.icon?.setImageDrawable(icon)
                    holder.icon!!.visibility = View.VISIBLE
                } else {
                    holder.icon!!.visibility = View.GONE
                }

                // Category rows, icon from the CMS
            } else {
                val visibility: Int
                // Example: if any row has a CMS image, a category row whose id is in iconMap gets
                // VISIBLE, one without gets INVISIBLE; if no row has one, every category icon is
                // GONE.
                if (contentFulImageExists) {
                    val id = items[position]!!.id
                    if (iconMap!!.containsKey(id)) {
                        visibility = View.VISIBLE
                        // Picasso loads asynchronously into the ImageView. The colour filter set
                        // just after stays on the view, so it also tints the image once it
                        // arrives.
                        Picasso.with(activity)
                                .load("https:" + iconMap[id])
                                .into(holder.icon)
                        holder.icon?.setColorFilter(PorterDuffColorFilter(clrFg, PorterDuff.Mode.SRC_ATOP))
                    } else {
                        visibility = View.INVISIBLE
                    }
                } else {
                    visibility = View.GONE
                }
                holder.icon!!.visibility = visibility
            }
        }
    }

    private fun setProfileRow(holder: ViewHolder, view: View) {
        // The login row is found by comparing its title with the login string; none of this runs
        // without a profile.
        val string = activity!!.resources.getString(R.string.login)
        if (profile != null) {
            if (holder.title!!.text.toString().contentEquals(string)) {
                view.setBackgroundColor(activity.resources.getColor(R.color.prisma_light_green))
                holder.title!!.setTextColor(activity.resources.getColor(R.color.white))
                holder.icon!!.setImageResource(R.drawable.s_logo)
                holder.icon!!.setColorFilter(PorterDuffColorFilter(Color.WHITE, PorterDuff.Mode.SRC_ATOP))
                val chevronRight = activity.resources.getDrawable(R.drawable.chevron_right_white)
                holder.chevron!!.setImageDrawable(chevronRight)
                // For a non-anonymous user the title becomes the first name, so later title
                // comparisons no longer see the login text.
                if (!userUtil!!.isAnonymous(profile)) {
                    holder.title!!.text = profile.firstName
                }
            } else {
                // Other rows get black text, a transparent background and a tinted green chevron,
                // which replaces any login styling left on a recycled view.
                holder.title!!.setTextColor(activity.resources.getColor(R.color.black))
                view.setBackgroundColor(activity.resources.getColor(R.color.transparent))
                val chevronRight = activity.resources.getDrawable(R.drawable.chevron_right_green)
                chevronRight.setColorFilter(PorterDuffColorFilter(clrFg, PorterDuff.Mode.SRC_IN))
                holder.chevron!!.setImageDrawable(chevronRight)
            }
        }
    }

    private fun setReservationRow(holder: ViewHolder, view: View) {
        // Rows without a title view or text are left alone.
        val titleView: TextView = holder.title ?: return
        val titleText: String = titleView.text?.toString() ?: return
        if (titleText != activity?.getString(R.string.reservation)) {
            return
        }

        val reservation = reservationUtil!!.reservation
        if (reservation != null) {
            val title = buildActiveReservationTitle(reservation)
            // The active-reservation description comes from a string resource parsed as HTML.
            titleView.text = Html.fromHtml(title)
        } else {
            titleView.text = Html.fromHtml(titleText)
        }

        titleView.typeface = Typeface.DEFAULT

        if (reservation != null) {
            // Extra 8dp vertical padding is applied only for an active reservation, with 0 if the
            // activity is null.
            val padding8dp = activity?.dpToPx(8) ?: 0
            view.setPadding(0, padding8dp, 0, padding8dp)
        }
    }

    private fun buildActiveReservationTitle(reservation: SlotReservation): String {
        val locale = Locale("fi", "Fi")
        // The expiration time must match this pattern, including a numeric zone offset such as
        // +0200; otherwise parse throws ParseException.
        val expirationTimeString = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ", locale)
        val expirationTimeHourString = DateTimeUtil.getFormattedTime(expirationTimeString.parse(reservation.expirationTime))

        val dayMonthStringFormatter = SimpleDateFormat("dd-MM-yyyy", locale)
        val dateToDisplay = DateUtils.getDisplayableDate(reservation.deliveryDate, activity!!, dayMonthStringFormatter)

        // Two decimals in the default locale, e.g. 4.5 becomes "4.50", or "4,50" where a comma is
        // the decimal mark.
        val formattedPrice = String.format("%.2f", reservation.price)
        val dateTimeToDisplay = DateTimeUtil.getFormattedSlotTime(reservation.startTime, reservation.endTime)

        // The argument order must match the placeholders in the reservation_active_description
        // resource.
        return activity.getString(R.string.reservation_active_description,
                dateToDisplay, // date
                dateTimeToDisplay, // time
                formattedPrice, // price
                expirationTimeHourString) // expired at
    }

    private fun setChevron(holder: ViewHolder) {
        if (holder.chevron != null) {
            // The back rows use INVISIBLE rather than GONE, so their chevron keeps its space and
            // the titles stay aligned.
            if (holder.title!!.text.toString().contentEquals(activity!!.resources.getString(R.string.back)) ||
                    holder.title!!.text.toString().contentEquals(activity.resources.getString(R.string.back_to_main_menu))) {
                holder.chevron!!.visibility = View.INVISIBLE
            } else {
                holder.chevron!!.visibility = View.VISIBLE
            }
        }
    }

    private fun setNotification(holder: ViewHolder) {
        if (holder.notification != null) {
            // The notification badge is hidden on every bound row.
            holder.notification!!.visibility = View.GONE
        }
    }

    private fun setProgressBar(holder: ViewHolder) {
        if (holder.progressBar != null) {
            (holder.progressBar!!.indeterminateDrawable)
                    .setColorFilter(clrFg, PorterDuff.Mode.SRC_IN)
            holder.progressBar!!.visibility = View.GONE
        }
    }

    private fun setDeliveryBannerColor(holder: ViewHolder) {
        val resources = activity!!.resources
        if (holder.title == null) return
        // A prefix match, so any title starting with the delivery text gets the call-to-action
        // colour. It runs after setProfileRow, so its colours win over the default styling.
        if (holder.title!!.text.startsWith(resources.getString(R.string.order_delivery))) {
            holder.title?.setTextColor(resources.getColor(R.color.prisma_cta_color))
            val chevronRight = activity.resources.getDrawable(R.drawable.chevron_right_pink)
            holder.chevron?.setImageDrawable(chevronRight)
            holder.icon?.setColorFilter(PorterDuffColorFilter(resources.getColor(R.color.prisma_cta_color), PorterDuff.Mode.SRC_ATOP))
        }
    }

    /**
     * Caches the row's child views. A field stays null when the layout lacks that id, which is why
     * most setters check for null first.
     */
    inner class ViewHolder {
        var title: TextView? = null
        var notification: TextView? = null
        var chevron: ImageView? = null
        var icon: ImageView? = null
        var categoryTitle: View? = null
        var progressBar: ProgressBar? = null
        var dividerView: View? = null
    }

    private fun updateStoreColors() {
        val resources = activity!!.resources
        val selectedPlace = placeUtil!!.selectedPlace
        if (selectedPlace != null) {
            // getPlaceTheme returns a pair destructured into background and foreground; without a
            // selected place, fixed resource colours are used instead.
            val (themeBgColor, themeFgColor) = placeUtil.getPlaceTheme(selectedPlace)
            bgColor = themeBgColor
            fgColor = themeFgColor
        } else {
            bgColor = resources.getColor(R.color.prisma_green)
            fgColor = resources.getColor(R.color.white)
        }
    }
}
