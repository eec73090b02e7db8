/*
 * Shows a list of add-on services in a RecyclerView, each row with the service name and an image
 * loaded by Picasso from its URL. The list is fixed at construction. onCreateViewHolder inflates a
 * row, and its ViewHolder looks up the title and icon views once. onBindViewHolder then only fills
 * those views for the given position.
 */
package foodie.store

import android.app.Activity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.lordalio.Foodie.R
import com.squareup.picasso.Picasso
import foodie.apiresponses.store.AddonService

class StoreAddOnServicesAdapter(protected var root: Activity, serviceList: List<AddonService>) : RecyclerView.Adapter<StoreAddOnServicesAdapter.ViewHolder>() {

    protected var serviceList: List<AddonService>

    init {
        this.serviceList = serviceList
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val inflater = LayoutInflater.from(parent.context)
        val view = inflater.inflate(R.layout.store_service_psfi, null)
        return ViewHolder(view)
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val service = serviceList[position]
        holder.title.text = service.name
        // Picasso loads the image asynchronously into the recycled ImageView, so a reused row gets
        // the image for its new position.
        Picasso.with(holder.itemView.context)
                .load(service.imageUrl)
                .into(holder.image)
    }

    override fun getItemCount(): Int {
        return serviceList.size
    }

    inner class ViewHolder(var layout: View) : RecyclerView.ViewHolder(layout) {
        var title: TextView
        var image: ImageView

        init {
            title = layout.findViewById(R.id.serviceTitle)
            image = layout.findViewById(R.id.serviceIcon)
        }
    }
}
