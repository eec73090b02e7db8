/*
 * Shows an inflated customer-service teaser in which both read-more buttons open the customer
 * support view through ActionUtil.
 */
package foodie.views

import android.content.Context
import android.view.LayoutInflater
import android.widget.RelativeLayout

import androidx.appcompat.widget.AppCompatButton

import com.lordalio.Foodie.R

import foodie.util.ActionUtil

class CustomerServiceTeaser(context: Context) : RelativeLayout(context) {
    val activity = context
    /**
     * Created lazily on the first button click, not when the teaser is built.
     */
    val actionUtil: ActionUtil by lazy { ActionUtil(context) }

    init {
        inflate()
    }

    private fun inflate() {
        LayoutInflater.from(activity).inflate(R.layout.customer_service_teaser, this, true)
        findViewById<AppCompatButton>(R.id.readMore1).setOnClickListener { actionUtil.loadCustomerSupportView() }
        findViewById<AppCompatButton>(R.id.readMore2).setOnClickListener { actionUtil.loadCustomerSupportView() }
    }
}
