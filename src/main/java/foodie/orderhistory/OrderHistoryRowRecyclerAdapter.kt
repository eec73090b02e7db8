/*
 * Lists orders in a RecyclerView and picks one of two row layouts per order from its editable
 * flag. Non-editable rows show the id, total price and part views, plus a button that opens order
 * details. Editable rows show a date label, part views, an edit button and product rows that are
 * fetched from the API by SKU. The first five product rows are always visible, and the rest go
 * into an expandable section that a see-more button toggles. Only the most recent entry request is
 * kept in one disposable, which is disposed when the adapter detaches.
 */
package foodie.orderhistory

import android.app.Activity
import android.content.Intent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.LinearLayout
import android.widget.TextView

import androidx.appcompat.widget.AppCompatButton
import androidx.recyclerview.widget.RecyclerView

import com.lordalio.Foodie.R

import foodie.apiresponses.checkout.Order
import foodie.apiresponses.entry.Entry
import foodie.apiresponses.store.Place
import foodie.orderdetails.OrderDetailsActivity
import foodie.util.FoodieApiUtil
import foodie.util.OrderUtil
import foodie.views.OrderPartHistoryListItem

import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import io.reactivex.schedulers.Schedulers

import net.cachapa.expandablelayout.ExpandableLayout

/**
 * The rowlayoutId layout is inflated only for non-editable rows; editable rows always use
 * R.layout.editable_order_layout.
 */
class OrderHistoryRowRecyclerAdapter(
        val activity: Activity,
        private var rowlayoutId: Int,
        private var orderList: MutableList<Order>,
        private var orderType: String,
        val places: List<Place>) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    /**
     * Each populateOrderEntries call overwrites this, so it refers only to the request started
     * most recently.
     */
    private var entryRequestDisposable: Disposable? = null
    private var root: Activity = activity
    /**
     * Built on first use, which is when the first editable row is bound.
     */
    private val foodieApiUtil: FoodieApiUtil by lazy { FoodieApiUtil(root) }
    /**
     * Replaced by each entry response, so it holds only the products of the last row that loaded.
     */
    private var productList = listOf<Entry>()

    /**
     * Notifying a single insertion lets RecyclerView shift only the later rows instead of
     * rebinding the whole list.
     */
    fun add(position: Int, item: Order) {
        orderList.add(position, item)
        notifyItemInserted(position)
    }


    companion object {
        private const val TYPE_EDITABLE = 0
        private const val TYPE_NOT_EDITABLE = 1
    }


    /**
     * The view type comes from getItemViewType, and any value other than TYPE_NOT_EDITABLE gets
     * the editable layout.
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val holder: RecyclerView.ViewHolder
        if (viewType == TYPE_NOT_EDITABLE) {
            val view = LayoutInflater.from(parent.context).inflate(rowlayoutId, parent, false)
            holder = ViewHolderNotEditableProduct(view)
        } else {
            val view = LayoutInflater.from(parent.context).inflate(R.layout.editable_order_layout, parent, false)
            holder = ViewHolderEditableProduct(view)
        }
        return holder
    }


    override fun onBindViewHolder(viewHolder: RecyclerView.ViewHolder, position: Int) {
        val viewType = viewHolder.itemViewType
        if (viewType == TYPE_NOT_EDITABLE) {
            with(viewHolder as ViewHolderNotEditableProduct) {
                // Holders are recycled, so part views left from the previously bound order must be
                // cleared before new ones are added.
                orderPartsLlt.removeAllViews()

                // order id and total price
                orderIdTv.text = String.format(root.resources.getString(R.string.order_id_history_item), orderList[position].visibleId)
                orderTotalPriceTv.text = OrderUtil.getTotalPrice(orderList[position])

                // populate order parts
                val orderParts = orderList[position].parts

                if (orderParts != null) {
                    // Only the index is used, because each part item gets the whole order and
                    // looks up its part by index; false here and true in the editable branch is
                    // the only difference.
                    for ((partIndex, _) in orderParts.withIndex()) {
                        val orderPartLlt = OrderPartHistoryListItem(activity, partIndex, orderList[position], false)
                        with(orderPartsLlt) {
                            addView(orderPartLlt)
                        }
                    }
                }

                // The lambda reads the holder's current adapter position when the button is tapped.
                checkOrderButton.setOnClickListener {
                    // launch order details activity
                    val currentPosition = adapterPosition
                    // A removed holder, or one still waiting for layout, reports NO_POSITION (-1),
                    // and indexing the list with it would throw.
                    if (currentPosition != RecyclerView.NO_POSITION)
                        moveToOrderDetails(orderList[currentPosition])
                }
            }

        } else {
            with(viewHolder as ViewHolderEditableProduct) {
                orderPartsLlt.removeAllViews()

                editOrderBtn.setOnClickListener {
                    val currentPosition = adapterPosition
                    if (currentPosition != RecyclerView.NO_POSITION)
                        OrderUtil.editOrderButtonPressed(root, orderList[currentPosition])
                }
                // Binding reads the order at the bind-time position, while click listeners re-read
                // adapterPosition when tapped.
                dateLabel.text = OrderUtil.getDateLabel(root, orderList[position])

                // populate order parts
                val orderParts = orderList[position].parts
                if (orderParts != null) {
                    for ((partIndex, _) in orderParts.withIndex()) {
                        val orderPartLlt = OrderPartHistoryListItem(activity, partIndex, orderList[position], true)

                        with(orderPartsLlt) {
                            addView(orderPartLlt)
                        }
                    }
                }

                // populate products in order with product rows

                populateOrderEntries(orderItemsLlt, orderItemsExpandableLlt, seeMoreButton, position)

                seeMoreButton.setOnClickListener {
                    toggleExpandable(expandableLayout, seeMoreButton)

                }
            }
        }
    }

    private fun moveToOrderDetails(order: Order) {
        val intentOrderDetails = Intent(activity, OrderDetailsActivity::class.java)
        intentOrderDetails.putExtra("order", order)
        intentOrderDetails.putExtra("orderType", "processing")
        activity.startActivity(intentOrderDetails)
    }

    override fun getItemCount(): Int {
        return orderList.size
    }

    /**
     * An order with editable == true maps to TYPE_EDITABLE (0), and every other order maps to
     * TYPE_NOT_EDITABLE (1).
     */
    override fun getItemViewType(position: Int): Int {
        return if (orderList[position].editable) TYPE_EDITABLE else TYPE_NOT_EDITABLE
    }

    /**
     * Child views are looked up once, when the holder is created, and are reused on every bind.
     */
    inner class ViewHolderNotEditableProduct(var layout: View) : RecyclerView.ViewHolder(layout) {
        var orderPartsLlt: LinearLayout = layout.findViewById(R.id.orderPartsLlt)
        var checkOrderButton: AppCompatButton = layout.findViewById(R.id.checkOrderButton)
        var orderIdTv: TextView = layout.findViewById(R.id.orderIdTv)
        var orderTotalPriceTv: TextView = layout.findViewById(R.id.orderTotalPriceTv)
    }

    inner class ViewHolderEditableProduct(var layout: View) : RecyclerView.ViewHolder(layout) {
        var orderPartsLlt: LinearLayout = layout.findViewById(R.id.orderPartsLlt)
        var orderItemsLlt: LinearLayout = layout.findViewById(R.id.orderItemsLlt)
        var orderItemsExpandableLlt: LinearLayout = layout.findViewById(R.id.orderItemsExpandableLlt)
        var editOrderBtn: Button = layout.findViewById(R.id.editOrderBtn)
        var dateLabel: TextView = layout.findViewById(R.id.dateLabel)
        var expandableLayout: ExpandableLayout = layout.findViewById(R.id.expandableLayout)
        var seeMoreButton: AppCompatButton = layout.findViewById(R.id.seeMoreButton)
    }


    /**
     * Clears both containers, then builds a comma-joined SKU list from the first part's products
     * only; for example, SKUs "a", "b" and "c" become "a,b,c" for a single request.
     */
    private fun populateOrderEntries(orderItemsLlt: ViewGroup, orderItemsExpandableLlt: ViewGroup, seeMoreButton: AppCompatButton, position: Int) {
        orderItemsLlt.removeAllViews()
        orderItemsExpandableLlt.removeAllViews()

        var eanList: MutableList<String> = mutableListOf()
        for (product in orderList[position].parts[0].products)
            eanList.add(product.sku)

        val productSkuList = eanList.joinToString(",")
        val order = orderList[position]
        // Tagging the container with the order lets the response check, by identity, that the
        // holder was not rebound to another order while the request was running.
        orderItemsLlt.tag = order
        entryRequestDisposable = foodieApiUtil.getMultipleEntry(productSkuList)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({ response ->
                    if (orderItemsLlt.tag !== order) return@subscribe
                    // Quantities are looked up by EAN in the order, while the request was made by
                    // SKU.
                    productList = response.message.products

                    productList.forEachIndexed { index, product ->

                        val row = OrderHistoryProductRow(
                                root,
                                product,
                                OrderUtil.getProductQuantity(order, product.ean))

                        // first five rows are always shown, the rest go into the expandable part
                        if (index < 5) {
                            // Rows 0 to 4 go into the always-visible container at their own index.
                            orderItemsLlt.addView(row, index)
                        } else {
                            // With seven products, rows 5 and 6 land here, and the button is
                            // shown.
                            orderItemsExpandableLlt.addView(row)
                        }
                    }

                    // Five products or fewer fit in the visible container, so the see-more button
                    // is hidden.
                    if (productList.size <= 5) seeMoreButton.visibility = View.GONE
                    else seeMoreButton.visibility = View.VISIBLE

                }, { _ -> })
    }

    override fun onDetachedFromRecyclerView(recyclerView: RecyclerView) {
        super.onDetachedFromRecyclerView(recyclerView)
        // Only the last stored request is disposed.
        if (entryRequestDisposable != null && !entryRequestDisposable!!.isDisposed)
            entryRequestDisposable!!.dispose()
    }


    /**
     * A null layout leaves both the layout and the button unchanged; otherwise the button's label
     * and chevron switch to match the new state.
     */
    private fun toggleExpandable(expandableLayout: ExpandableLayout?, seeMoreButton: AppCompatButton) {
        if (expandableLayout != null) {
            if (expandableLayout.isExpanded) {
                expandableLayout.collapse()
                seeMoreButton.text = root.getString(R.string.see_more_products)
                seeMoreButton.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.chevron_down, 0)

            } else {
                expandableLayout.expand()
                seeMoreButton.text = root.getString(R.string.see_less_products)
                seeMoreButton.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.chevron_up, 0)
            }
        }
    }

    /**
     * The id equals the position, so an order's id changes whenever an order is inserted before
     * it.
     */
    override fun getItemId(position: Int): Long {
        return position.toLong()
    }

}
