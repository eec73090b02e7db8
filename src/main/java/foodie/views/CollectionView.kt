/*
 * Shows a CMS module as a titled, horizontally scrolling row of product entries, with a button
 * that opens the full list in ProductListActivity. Construction inflates the layout, then builds
 * the adapter, then fills the title, summary and button. While the view is attached to a window it
 * listens on RxBus: cart events redraw the row, and Entry events reload the favourites before
 * redrawing. The subscriptions are made on attach and disposed on detach, so they are renewed each
 * time the view is re-added.
 */
package foodie.views

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView

import androidx.appcompat.widget.AppCompatButton
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.lordalio.Foodie.R

import foodie.apiresponses.cart.CartResponse
import foodie.apiresponses.cms.MobileModule
import foodie.apiresponses.entry.Entry
import foodie.products.ProductListActivity
import foodie.products.ProductRecyclerAdapter
import foodie.profile.ProfileDataUtil
import foodie.util.RxBus
import foodie.util.SharedPrefsUtil

import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable

import java.io.Serializable

class CollectionView(context: Context, mobileModule: MobileModule, entries: List<Entry>) : LinearLayout(context) {
    val module: MobileModule = mobileModule
    val products: List<Entry> = entries
    lateinit var activity: Context
    /**
     * Lazy, so it reads activity only on first use, which comes after init has set it; HORIZONTAL
     * makes the cells scroll sideways.
     */
    val layoutManager: LinearLayoutManager by lazy { LinearLayoutManager(activity, LinearLayoutManager.HORIZONTAL, false) }
    val sharedPrefsUtil: SharedPrefsUtil by lazy { SharedPrefsUtil(activity) }
    val profileDataUtil: ProfileDataUtil by lazy { ProfileDataUtil(activity) }
    lateinit var adapter: ProductRecyclerAdapter
    internal var rxBusDisposable: Disposable? = null
    private var cartDisposable: Disposable? = null

    /**
     * activity must be set before inflate(), because the lazy layoutManager and the adapter read
     * it; reading it earlier would throw UninitializedPropertyAccessException.
     */
    init {
        activity = context
        inflate()
    }


    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        // Events are moved to the main thread because adapter notifications touch views; adapter
        // was already set during init, so it is ready here.
        cartDisposable = RxBus.listen(CartResponse::class.java).observeOn(AndroidSchedulers.mainThread()).subscribe {
            adapter.notifyDataSetChanged()
        }
        // Any Entry posted on the bus reloads the favourites before redrawing, so favourite
        // markers in the cells follow changes made elsewhere.
        rxBusDisposable = RxBus.listen(Entry::class.java).observeOn(AndroidSchedulers.mainThread()).subscribe {
            adapter.refreshFavoriteList()
            adapter.notifyDataSetChanged()
        }
    }

    override fun onDetachedFromWindow() {
        super.onDetachedFromWindow()
        // Disposing on detach stops bus events from redrawing a row that is no longer on screen.
        cartDisposable?.let {
            if (!it.isDisposed) it.dispose()
        }
        rxBusDisposable?.let {
            if (!rxBusDisposable!!.isDisposed) rxBusDisposable!!.dispose()
        }
    }

    private fun inflate() {
        LayoutInflater.from(activity).inflate(R.layout.collection_view, this, true)
        // The RecyclerView comes from the layout just inflated, so inflation has to happen before
        // this line.
        findViewById<RecyclerView>(R.id.collectionList).layoutManager = layoutManager
        initAdapter()
        initViews()
    }

    private fun initViews() {


        // A null title or summary hides its TextView instead of leaving an empty line.
        if (module.title != null)
            findViewById<TextView>(R.id.collectionTitle).text = module.title
        else
            findViewById<TextView>(R.id.collectionTitle).visibility = View.GONE

        if (module.summary != null)
            findViewById<TextView>(R.id.collectionDesc).text = module.summary
        else
            findViewById<TextView>(R.id.collectionDesc).visibility = View.GONE

        findViewById<AppCompatButton>(R.id.collectionButton).setOnClickListener {
            val bundle = Bundle()
            bundle.putBoolean("show_all", true)
            // The whole entry list goes to ProductListActivity together with the show_all flag.
            bundle.putSerializable("products", products as Serializable)
            val intent = Intent(activity, ProductListActivity::class.java)
            intent.putExtras(bundle)
            activity.startActivity(intent)
        }
    }

    private fun initAdapter() {
        products?.let {
            // The constructing context must be an Activity, because it is cast here.
            adapter = ProductRecyclerAdapter(activity as Activity, products!!, R.layout.product_grid_cell, false, true)
            findViewById<RecyclerView>(R.id.collectionList).adapter = adapter
            adapter.notifyDataSetChanged()
        }
    }
}
