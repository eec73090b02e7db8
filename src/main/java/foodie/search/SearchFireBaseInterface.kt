/*
 * The default method lets implementers log a Firebase Analytics search event carrying the term
 * without overriding it.
 */
package foodie.search

import com.google.firebase.analytics.FirebaseAnalytics
import com.google.firebase.analytics.ktx.analytics
import com.google.firebase.analytics.ktx.logEvent
import com.google.firebase.ktx.Firebase

interface SearchFireBaseInterface {
    fun pushSearchEvent(searchTerm: String) {
        Firebase.analytics.logEvent(FirebaseAnalytics.Event.SEARCH) {
            param(FirebaseAnalytics.Param.SEARCH_TERM, searchTerm)
        }
    }
}
