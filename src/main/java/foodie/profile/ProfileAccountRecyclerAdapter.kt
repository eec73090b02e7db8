/*
 * Shows profile account details as title and value rows in a RecyclerView, with one row for each
 * pair in the list it is given. The adapter keeps a reference to that list, and the row count and
 * bound text are read from it.
 */
package foodie.profile

import android.app.Activity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.lordalio.Foodie.R
import java.util.ArrayList

class ProfileAccountRecyclerAdapter(activity: Activity, dataList: ArrayList<Pair<String, String?>>) :
    RecyclerView.Adapter<ProfileAccountRecyclerAdapter.ViewHolder>() {

    protected var root: Activity = activity
    protected var dataList: ArrayList<Pair<String, String?>> = dataList


    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val view =
            LayoutInflater.from(parent.context)
                .inflate(
                    R.layout.item_profile_account_details,
                    null
                )

        return ViewHolder(view)
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        // Position indexes straight into dataList. The first string of the pair becomes the title
        // and the nullable second string becomes the value, so a null second shows an empty value.
        val pair = dataList[position]
        with(holder) {
            title.text = pair.first
            value.text = pair.second
        }
    }

    override fun getItemCount(): Int {
        // Matches the list size, so every pair from index 0 up to size minus one is bound to
        // exactly one row.
        return dataList.size
    }

    /**
     * Looks up both text views once, when the row is created, so binding only sets their text.
     */
    inner class ViewHolder(layout1: View) : RecyclerView.ViewHolder(layout1) {
        var title: TextView = layout1.findViewById(R.id.text_view_title)
        var value: TextView = layout1.findViewById(R.id.text_view_value)
        var date: TextView? = null
        var layout: View = layout1
    }

}
