/*
 * Builds referral links by tagging a URL with fixed UTM source and medium values plus a campaign
 * and content given by the caller.
 */
package foodie.util

import android.net.Uri

class UtmUtil {

    companion object {
        private const val SOURCE_VALUE    = "grocer.example"
        private const val MEDIUM_VALUE    = "referral"

        private const val SOURCE_KEY = "utm_source"
        private const val MEDIUM_KEY = "utm_medium"
        private const val CAMPAIGN_KEY = "utm_campaign"
        private const val CONTENT_KEY = "utm_content"

        /**
         * Query parameters already in the URL are kept, and a key already present gets a second
         * copy rather than being replaced.
         */
        fun buildReferralLink(url: String, campaign: String, content: String): Uri =
            Uri.parse(url)
                .buildUpon()
                .appendQueryParameter(SOURCE_KEY, SOURCE_VALUE)
                .appendQueryParameter(MEDIUM_KEY, MEDIUM_VALUE)
                .appendQueryParameter(CAMPAIGN_KEY, campaign)
                .appendQueryParameter(CONTENT_KEY, content)
                .build()
    }
}
