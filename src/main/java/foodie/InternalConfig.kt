/*
 * Holds the app's fixed settings in one companion object: backend base URLs all derived from a
 * single host constant, client ids and secrets, locale, formats and list limits. Kotlin code reads
 * the properties directly. Java calls the plain getX() functions, which exist only for properties
 * whose generated getter is renamed. The sign-in URL is assembled once, when the class is
 * initialised, from the other auth constants.
 */
package foodie

import java.util.Locale

/**
 * Build-time settings of the app: backend base URLs, client credentials, locale and formats.
 * Every backend is the replacement server on this machine (127.0.0.1:8931). Java reads the values
 * through InternalConfig.Companion.getX().
 */
class InternalConfig {
    companion object {
        /**
         * Every backend URL below is built from this, so changing it moves every backend at once;
         * it has no trailing slash, so each derived value adds its own.
         */
        private const val HOST = "http://127.0.0.1:8931"

        // Backends
        val API_URL = "$HOST/api/"
        val RETAIL_API_URL = "$HOST/retail/"
        val COCO_API_URL = "$HOST/web/coco/"
        /** Payment logo paths from the API are appended to this. */
        val PAYMENT_LOGO_URL = "$HOST/web"
        /** Paths such as "/login", "/blog" and "/orders/edit_entries/<id>" are appended. */
        val ORDER_EDIT_BASE = "$HOST/web"
        /** Relative endpoints (e.g. "s_id/submit_reclaim_token") are appended. */
        val BASE_WEB_URL = "$HOST/web/"
        /**
         * Unlike the bases above, these are whole pages and have no trailing slash, so nothing is
         * expected to be appended to them.
         */
        val CUSTOMER_SERVICE_URI = "$HOST/web/customer-service"
        val S_NAVI_BASE = "$HOST/web/snavi/"
        val S_CHANNEL_URL = "$HOST/web/s-channel/profile"
        val S_CHANNEL_NEWSLETTER_URL = "$HOST/web/s-channel/newsletter"
        val ToSUrl = "$HOST/web/terms"
        /** "/images/..." paths are appended (FoodieImageUtil). */
        val IMAGE_DOMAIN = "$HOST/img"
        val CMS_URL = "$HOST/cms/"
        val WORDPRESS_URL = "$HOST/wp/"

        // Retailer API credentials (sent as DG-* headers)
        val RETAILER_API_CLIENT_ID = "retailer-client-id"
        val RETAILER_API_CLIENT_SECRET = "retailer-client-secret"
        val RETAILER_API_ORGANIZATION_ID = "retailer-organization-id"

        // Shop API application (register signature and appSecret parameter)
        val APP_ID = "foodie-app-id"
        val APP_SECRET = "foodie-app-secret"

        // Contentful
        val CMS_SPACE_ID = "foodie-space"
        val CMS_API_ACESS_TOKEN = "foodie-cms-token"

        // S-ID sign-in (OAuth authorization code flow)
        val EXTERNAL_AUTH_BASE_URL = "$HOST/sid/"
        val EXTERNAL_AUTH_CLIENT_ID = "foodie-sid-client"
        val EXTERNAL_AUTH_CLIENT_SECRET = "foodie-sid-secret"
        /** LoginActivity takes over the redirect to this page and reads its "code". */
        val EXTERNAL_AUTH_REDIRECT_URI = "https://app.grocer.example/auth"
        val EXTERNAL_AUTH_SCOPE = "openid"
        /**
         * Without this rename, the property's generated getter and getExternalAuthUrl() below
         * would have the same JVM signature and the class would not compile.
         */
        @get:JvmName("externalAuthUrlValue")
        val externalAuthUrl = EXTERNAL_AUTH_BASE_URL + "authorize?response_type=code" +
                "&client_id=" + EXTERNAL_AUTH_CLIENT_ID +
                "&redirect_uri=" + java.net.URLEncoder.encode(EXTERNAL_AUTH_REDIRECT_URI, "UTF-8") +
                "&scope=" + EXTERNAL_AUTH_SCOPE
        /**
         * Only the redirect URI is URL-encoded, so its ':' and '/' become %3A and %2F; the id,
         * scope and fixed query parts are appended exactly as written.
         */
        fun getExternalAuthUrl(): String = externalAuthUrl

        // Locale and formats
        @get:JvmName("localeValue")
        val locale: Locale = Locale("fi", "FI")
        /**
         * This works like getExternalAuthUrl(): the annotation renames the property getter so this
         * function can keep the plain name Java calls.
         */
        fun getLocale(): Locale = locale
        val supportedLanguages: List<String> = listOf("fi", "sv", "en")
        val DATE_FORMAT = "dd.MM.yyyy"
        val CURRENCY = "€"
        @get:JvmName("phoneCodeValue")
        val phoneCode = "+358"
        fun getPhoneCode(): String = phoneCode

        /** Domain of the generated e-mail addresses of anonymous users (uuid@domain). */
        val anonymousDomain = "anonymous.shop.example"
        /** Indexed by PaymentMethod.type. */
        val ondelivery_payment_methods = arrayOf("cash", "debitcard", "creditcard")

        /** Radius sent with located place searches. */
        val storeSearchDistance = 50
        /** Slots further than this many days ahead are shown unavailable. */
        val onlineSlotDays = 7
        val countOfExpandedHeadersInSlotsView = 1
    }
}
