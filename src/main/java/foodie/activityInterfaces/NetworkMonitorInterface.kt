/*
 * Watches connectivity broadcasts for an activity. While the network is down, an indefinite
 * snackbar is shown; when it returns, the snackbar is dismissed and the activity is restarted. The
 * snackbar reference also records that a disconnect happened, so connected only acts after
 * disconnected has run.
 */
package foodie.activityInterfaces

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.net.ConnectivityManager
import android.view.View
import android.view.ViewGroup
import android.view.Window

import androidx.appcompat.app.AppCompatActivity

import com.lordalio.Foodie.R
import com.google.android.material.snackbar.Snackbar

interface NetworkMonitorInterface {
    var broadcastReceiver: BroadcastReceiver?
    var connectionSnackbar: Snackbar?

    fun initNetworkMonitor() {
        // If the implementer is not an AppCompatActivity, the receiver is built but never
        // registered.
        val activity = this as? AppCompatActivity
        broadcastReceiver = object : BroadcastReceiver() {
            override fun onReceive(context: Context, intent: Intent) {
                if (intent.getBooleanExtra(ConnectivityManager.EXTRA_NO_CONNECTIVITY, false))
                    disconnected()
                else
                    connected()
            }
        }
        activity?.registerReceiver(broadcastReceiver, IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION))
    }

    fun connected() {
        val activity = this as? AppCompatActivity
        // A connected broadcast with no snackbar showing does nothing, so a restart happens only
        // on recovery.
        if (connectionSnackbar != null) {
            connectionSnackbar?.dismiss()
            connectionSnackbar = null
            // Restart the activity so its content is reloaded now that the network is back
            activity?.finish()
            activity?.startActivity(activity.intent)
        }
    }

    fun disconnected() {
        val activity = this as? AppCompatActivity
        val container = activity?.findViewById<View>(Window.ID_ANDROID_CONTENT)
        // The snackbar is anchored on the first child of the window content, which is the
        // activity's own root view.
        val child = (container as ViewGroup).getChildAt(0) as ViewGroup
        connectionSnackbar = Snackbar.make(child, activity!!.getString(R.string.no_network_message), Snackbar.LENGTH_INDEFINITE)
        connectionSnackbar!!.show()
    }
}
