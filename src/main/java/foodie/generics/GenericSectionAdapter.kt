/*
 * Flattens a list of sections into one RecyclerView list in which each section is preceded by a
 * header row. sectionStarts holds the flat position of each header and must be recomputed whenever
 * section sizes change. Every position lookup is derived from it: the header test, the section
 * index and the offset within the section. Non-header rows use their section index as view type,
 * so the subclass supplies a layout and holder per section. Holders implementing EventSupplier
 * have their events forwarded, tagged with that section, through the events observable.
 */
package foodie.generics

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.recyclerview.widget.RecyclerView

import com.lordalio.Foodie.R

import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.schedulers.Schedulers
import io.reactivex.subjects.PublishSubject

abstract class GenericSectionAdapter<T>(private var items: List<List<T>> = ArrayList()) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
	private val notifier: PublishSubject<SectionItemEvent<T>>
	private val subscription = CompositeDisposable()

	private var sectionStarts: List<Int>

	init {
		notifier = PublishSubject.create()
		sectionStarts = calculateSectionStarts(items)
	}

	fun setItems(items: List<List<T>>) {
		// Copies each section into a mutable list so removeItem can cast and remove in place.
		this.items = items.map { section -> section.toMutableList() }.toMutableList()
		sectionStarts = calculateSectionStarts(items)
		notifyDataSetChanged()
	}

	fun removeItem(item: T, section: Int) {
		val sectionItems = items[section] as MutableList<T>

		val positionInSection = sectionItems.indexOf(item)
		sectionItems.removeAt(positionInSection)
		// Computed from the old starts before recalculation, with +1 skipping the section's
		// header; for example, starts [0, 3] and removing index 1 of section 1 gives 3 + 1 + 1 =
		// 5.
		val positionInList = sectionStarts[section] + positionInSection + 1
		sectionStarts = calculateSectionStarts(items)

		notifyItemRemoved(positionInList)
		// An emptied section has its header rebound, so the header receives null text and shows no
		// title.
		if (sectionItems.isEmpty()) {
			notifyItemChanged(sectionStarts[section])
		}
	}

	final override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
		if (viewType == HEADER_SECTION_TYPE) {
			val v = LayoutInflater.from(parent.context)
					.inflate(R.layout.section_list_header_item, parent, false)
			return HeaderViewHolder(v)
		}

		val v = LayoutInflater.from(parent.context).inflate(getLayoutId(viewType), parent, false)
		val viewHolder = getViewHolder(v, viewType)
		// viewType here is the section index, which becomes the section of each forwarded event.
		if (viewHolder is EventSupplier<*>) {
			subscription.add((viewHolder as EventSupplier<T>)
					.events
					.subscribeOn(Schedulers.io())
					.observeOn(AndroidSchedulers.mainThread())
					.subscribe { event -> notifier.onNext(SectionItemEvent(event, viewType)) })
		}
		return viewHolder
	}

	final override fun getItemCount(): Int {
		// One header per section plus all items; section sizes [2, 0, 3] give 5 + 3 = 8 rows.
		return items.sumOf { it.size } + items.size
	}

	final override fun getItemViewType(position: Int): Int {
		if (isHeaderPosition(position)) {
			return HEADER_SECTION_TYPE
		} else {
			return getSectionViewType(position)
		}
	}

	final override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
		if (holder.itemViewType == HEADER_SECTION_TYPE) {
			val section: Int? = getSectionForHeader(position)
			if (section != null) {
				val headerText = if (items[section].isNotEmpty()) getHeader(section) else null
				(holder as @Suppress("UNCHECKED_CAST") Binder<String?>).bind(headerText)
			}
		} else {
			val section = holder.itemViewType
			val positionInSection = getPositionInSection(section, position)
			(holder as @Suppress("UNCHECKED_CAST") Binder<T>).bind(items[section][positionInSection])
		}
	}

	private fun isHeaderPosition(position: Int): Boolean {
		return sectionStarts.contains(position)
	}

	/**
	 * Returns the section of the last header before position; with starts [0, 3, 4], position 5
	 * passes every start and yields 2, while position 1 stops at start 3 and yields 0.
	 */
	private fun getSectionViewType(position: Int): Int {
		for (i in sectionStarts.indices) {
			if (position < sectionStarts[i]) {
				return i - 1
			}
		}
		return sectionStarts.size - 1
	}

	private fun getSectionForHeader(position: Int): Int? {
		val i = sectionStarts.indexOf(position)
		return if (i == -1) null else i
	}

	private fun getPositionInSection(section: Int, position: Int): Int {
		// Subtracting one skips the header; position 5 in section 2, which starts at 4, is item 0.
		return position - sectionStarts[section] - 1
	}

	private fun calculateSectionStarts(items: List<List<T>>): List<Int> {
		val sectionStarts = ArrayList<Int>()
		var currentStart = 0
		for (sectionItems in items) {
			sectionStarts.add(currentStart)
			// Each section occupies its items plus one header row, so sizes [2, 0, 3] give starts
			// [0, 3, 4].
			currentStart += sectionItems.size + 1
		}
		return sectionStarts
	}

	protected abstract fun getHeader(section: Int): String

	protected abstract fun getLayoutId(section: Int): Int

	protected abstract fun getViewHolder(view: View, section: Int): RecyclerView.ViewHolder

	val events: Observable<SectionItemEvent<T>>
		get() = notifier

	interface Binder<T> {
		fun bind(data: T)
	}

	interface EventSupplier<T> {
		val events: Observable<ItemEvent<T>>
	}

	class ItemEvent<T> (
			val type: Int,
			val item: T)

	class SectionItemEvent<T> (
			val type: Int,
			val item: T,
			val section: Int) {
		constructor(itemEvent: ItemEvent<T>, section: Int) : this(itemEvent.type, itemEvent.item, section)
	}

	companion object {
		/**
		 * Int.MAX_VALUE keeps the header type apart from section indexes, which count up from
		 * zero.
		 */
		private const val HEADER_SECTION_TYPE = Int.MAX_VALUE
	}
}
