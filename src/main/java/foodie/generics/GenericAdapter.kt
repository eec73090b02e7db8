/*
 * Backs a RecyclerView with a flat list of nullable items. The view type of each item is the
 * layout resource id that a subclass picks for it, and the subclass then builds the holder for the
 * inflated view. Every holder must implement Binder: a full bind passes the item and a selected
 * flag, and a partial bind passes the payload list. Mutating calls copy the list, change the copy,
 * then fire the matching fine-grained notification. Clicks go into a replaying subject exposed as
 * positionClicks, so late subscribers also receive earlier clicks.
 */
package foodie.generics

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.recyclerview.widget.RecyclerView

import io.reactivex.Observable
import io.reactivex.subjects.ReplaySubject

abstract class GenericAdapter<T>(listItems: List<T?> = ArrayList()) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
    private val notifier: ReplaySubject<ClickViewAndData> = ReplaySubject.create()
    /**
     * -1 matches no position. A click updates this value but requests no rebind, so the selected
     * flag reaches holders only on their next bind.
     */
    private var selectedPosition: Int = -1
    var listItems: List<T?>

    init {
        this.listItems = listItems
    }

    fun setItems(listItems: List<T?>) {
        this.listItems = listItems
        notifyDataSetChanged()
    }

    fun setItemsWithoutNotify(listItems: List<T?>) {
        this.listItems = listItems
    }

    fun appendItem(newObject: T?) {
        // Copying into a new ArrayList leaves the caller's list untouched and makes the cast on
        // the next line hold even when a read-only list was set.
        listItems = ArrayList(listItems)
        (listItems as ArrayList<T?>).add(newObject)
        // itemCount already includes the new item, so itemCount - 1 is its index; for example, 3
        // items become 4 and position 3 is announced.
        notifyItemInserted(itemCount - 1)
    }

    fun appendItem(newObject: T?, position: Int) {
        listItems = ArrayList(listItems)
        (listItems as ArrayList<T?>).add(position, newObject)
        notifyItemInserted(position)
    }

    fun removeItem(position: Int) {
        listItems = ArrayList(listItems)
        (listItems as ArrayList<T?>).removeAt(position)
        notifyItemRemoved(position)
    }

    fun removeItem(removeObject: T?) {
        val position = listItems.indexOf(removeObject)
        listItems = ArrayList(listItems)
        (listItems as ArrayList<T?>).removeAt(position)
        notifyItemRemoved(position)
    }

    fun updateItem(updatedItem: T?) {
        val position = listItems.indexOf(updatedItem)
        notifyItemChanged(position)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        // viewType is the layout id returned by getLayoutId, so it is inflated directly.
        return getViewHolder(
            LayoutInflater.from(parent.context).inflate(viewType, parent, false),
            viewType
        )
    }

    abstract fun getViewHolder(view: View, viewType: Int): RecyclerView.ViewHolder

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        (holder as Binder<T?>).bind(listItems[position], position == selectedPosition)
        // The item and position are captured at bind time; a null item still binds, but clicking
        // it emits nothing.
        val o: Any? = listItems[position]
        holder.itemView.setOnClickListener {
            selectedPosition = position
            o?.let { notifier.onNext(ClickViewAndData(holder.itemView, it, position)) }
        }
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int, payloads: MutableList<Any?>) {
        // An empty payload list means a full rebind, which the superclass routes to the
        // two-argument onBindViewHolder above.
        if (payloads.isEmpty()) {
            super.onBindViewHolder(holder, position, payloads)
            return
        }
        (holder as @Suppress("UNCHECKED_CAST") Binder<T?>).bind(listItems[position], payloads)
    }

    val positionClicks: Observable<ClickViewAndData>
        get() {
            return notifier
        }

    override fun getItemCount(): Int {
        return listItems.size
    }

    /**
     * @return view type of the object at given position
     */
    override fun getItemViewType(position: Int): Int {
        return getLayoutId(position, listItems[position] as T)
    }

    /**
     * @param position item position
     * @param obj      item
     * @return layout id of the object at given position
     */
    protected abstract fun getLayoutId(position: Int, obj: T): Int

    interface Binder<T> {
        fun bind(data: T)

        /**
         * These overloads fall back to the plain bind, so implementers override them only to use
         * payloads or selection.
         */
        fun bind(data: T, payload: Any?) {
            bind(data)
        }

        fun bind(data: T, selected: Boolean) {
            bind(data)
        }
    }

    data class ClickViewAndData(val view: View, val obj: Any, val position: Int)
}
