/*
 * Gives implementers a default pushLoginEvent that logs a Firebase Analytics LOGIN event with the
 * method parameter set to "OAuth".
 */
package foodie.login

import android.os.Bundle

import com.google.firebase.analytics.FirebaseAnalytics
import com.google.firebase.analytics.ktx.analytics
import com.google.firebase.ktx.Firebase

interface LoginFireBaseInterface
{
    fun pushLoginEvent() {
        val analytics = Firebase.analytics
        val bundle = Bundle()
        bundle.putString(FirebaseAnalytics.Param.METHOD, "OAuth")
        analytics.logEvent(FirebaseAnalytics.Event.LOGIN, bundle)
    }


}
