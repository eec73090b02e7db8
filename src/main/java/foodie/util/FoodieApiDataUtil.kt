/*
 * Builds the request parameters and bodies for the Foodie API, adding the app version, session
 * key, transaction id and signature. The session key comes from SharedPrefsUtil. skey is cached at
 * construction and refreshed whenever createQueryMap finds a non-empty stored key, and createBody
 * signs only when that cached value is non-empty. Query maps get a "sig" from Util.getSign,
 * computed while the app secret is in the map. POST bodies are signed by Util.signPostRequestMap
 * and wrapped under "payload".
 */
package foodie.util

import android.content.Context
import android.content.pm.PackageInfo
import foodie.InternalConfig
import foodie.apiresponses.foodieCheckout.DeliveryAddressPayload
import foodie.apiresponses.user.Payload
import foodie.apiresponses.user.Profile
import foodie.apiresponses.user.Register
import foodie.apiresponses.user.RegisterPayload
import foodie.apiresponses.user.RegisterPayloadMessage
import org.json.JSONObject
import java.util.HashMap
import java.util.Locale

class FoodieApiDataUtil(private val context: Context)
{
    var prefs : SharedPrefsUtil = SharedPrefsUtil(context)
    /**
     * Cached session key read by createBody; it can differ from the stored key until
     * createQueryMap next runs.
     */
    var skey: String?

    init {
        skey = prefs.sessionKey
    }

    fun getUserParams(username: String, password: String): RegisterPayload
    {
        val locale = InternalConfig.locale
        // A password of "*" is passed through unhashed; any other password is sent as its MD5.
        val md5Password = if (password == "*") password else Util.md5(password)

        // The signature input concatenates the lowercased username, the hashed password, the app
        // id and the secret, in that order.
        val signature = Util.md5(username.lowercase(Locale.getDefault()) + md5Password + InternalConfig.APP_ID + InternalConfig.APP_SECRET)
        val register = Register(username, locale.language, md5Password, InternalConfig.APP_ID, signature)
        val message = RegisterPayloadMessage(register)
        val payload = Payload(message)

        return RegisterPayload(getAndroidAppVersionParam(), payload)
    }

    fun createQueryMap(action: String, params: Map<String, String>): Map<String, String>
    {
        val map = HashMap<String, String>()
        map.putAll(params)

        // Without a non-empty stored key, the original params are returned as they are, with no
        // language, version or signature added.
        val sessionKey = prefs.sessionKey
            .let { if (it.isNullOrEmpty()) null else it }
            ?.let { skey = it; it }
            ?: return params

        if (params["language"].isNullOrEmpty())
        {
            map["language"] = Util.getDeviceLanguageWithFallback(context)
        }

        map["app_version"] = getAndroidAppVersionParam()
        map["skey"] = sessionKey
        map["trId"] = Util.trId().toString()
        map["appSecret"] = InternalConfig.APP_SECRET
        // The signature covers every entry put before this line, including appSecret, which is
        // then removed so the returned map omits it; keys added after this point would not be
        // signed.
        map["sig"] = Util.getSign(action, map)
        map.remove("appSecret")
        return map
    }

    fun createBody(params: JSONObject): JSONObject
    {
        params.put("app_version", getAndroidAppVersionParam())

        // Authentication data is only added when a session key is available
        if(!skey.isNullOrEmpty())
        {
            params.put("skey", skey)

            params.put("trId", Util.trId().toString())
            // Every key put before signing, including trId and appSecret, is part of the signed
            // data; the auth object then carries the signature and key next to them.
            params.put("appSecret", InternalConfig.APP_SECRET)

            val signature =  Util.signPostRequestMap(params)
            val auth = JSONObject()
            auth.put("sig", signature)
            auth.put("skey", skey)
            params.put("auth", auth)
        }

        // The caller's params object is changed in place, and the result has the shape {"payload":
        // params}, with "auth" inside params only when signed.
        return JSONObject().put("payload", params)
    }

    fun isUserMultiTenant(): Boolean
    {
        return false;
    }

    fun getAndroidAppVersionParam(): String
    {
        val packageInfo: PackageInfo? = try
        {
            context.packageManager.getPackageInfo(context.packageName, 0)
        }
        catch (e: Exception)
        {
            null
        }
        // Missing package info yields "Android_" with an empty version; versionName "1.2.0" gives
        // "Android_1.2.0".
        val version = if (packageInfo?.versionName != null) packageInfo.versionName else ""
        return "Android_$version"
    }

    fun getAddHomeDeliveryAddressParams(deliveryAddress: DeliveryAddressPayload, profile: Profile): JSONObject
    {
        val root = JSONObject()
        val message = JSONObject()
        val address = JSONObject()

        address.put("name", deliveryAddress.name)
        address.put("phone", deliveryAddress.phone)
        address.put("email", deliveryAddress.email)

        address.put("zip", deliveryAddress.zip)
        address.put("city", deliveryAddress.city)
        address.put("part_street", deliveryAddress.partStreet)
        address.put("part_building", deliveryAddress.partBuilding)
        address.put("company_customer", profile.isBusinessUser)

        // Business users default to payment_method 0, switched to 1 only when a billing contract
        // number exists; the other business fields are added only when non-null, and non-business
        // addresses carry no payment_method.
        if(profile.isBusinessUser)
        {
            address.put("payment_method", 0)

            val business = profile.business

            if(business?.billingContractNumber != null)
            {
                address.put("invoice_number", business?.billingContractNumber)
                address.put("payment_method", 1)
            }

            if(business?.businessId != null)
            {
                address.put("business_id", business?.businessId)
            }

            if(business?.companyName != null)
            {
                address.put("company_name", business?.companyName)
            }
        }

        message.put("address", address)
        message.put("check_availability", true)

        root.put("message", message)
        return root
    }
}
