/*
 * Exposes backend endpoints and retail client credentials from InternalConfig. The two properties
 * are getters, so each read returns InternalConfig's current value.
 */
package foodie.util

import foodie.InternalConfig

class ConfigUtil {
    fun getHttpBase(): String = InternalConfig.API_URL
    val httpBaseRetail: String get() = InternalConfig.RETAIL_API_URL
    fun getRetailClientSecret(): String = InternalConfig.RETAILER_API_CLIENT_SECRET
    fun getRetailClientId(): String = InternalConfig.RETAILER_API_CLIENT_ID
    fun getRetailOrganizationId(): String = InternalConfig.RETAILER_API_ORGANIZATION_ID
    fun getHttpBaseCoco(): String = InternalConfig.COCO_API_URL
    val httpBasePaymentLogo: String get() = InternalConfig.PAYMENT_LOGO_URL
    fun getHttpBaseOrderEdit(): String = InternalConfig.ORDER_EDIT_BASE
}
