/*
 * Describes one pickup location as it arrives in checkout JSON, filled by Gson, which matches each
 * key named in @SerializedName to the property below it. Most keys are snake_case, but the last
 * one is camelCase and must match the JSON exactly. The nested payment_methods object is parsed
 * into PaymentMethods in the same pass.
 */
package foodie.apiresponses.foodieCheckout

import com.google.gson.annotations.SerializedName

/**
 * Fields typed Any take whatever Gson's default object adapter builds: a JSON string stays a
 * String, any number becomes a Double (ext_id 5 arrives as 5.0), an object becomes a map and an
 * array a list. JSON null can still land in these non-null fields, because Gson may create
 * instances without running this constructor. Data class equality and hashCode cover every
 * constructor property, distanceToUserLocation included. Two copies with the same id therefore
 * differ once one has a distance set. All properties are var, so changing one held in a hash set
 * alters its hash.
 */
data class PickupLocation(

    @field:SerializedName("id")
    var id: Int,

    @field:SerializedName("name")
    var name: String,

    @field:SerializedName("description")
    var description: String,

    @field:SerializedName("address")
    var address: String,

    @field:SerializedName("lat")
    var lat: Double,

    @field:SerializedName("lon")
    var lon: Double,

    @field:SerializedName("delivery_type")
    var deliveryType: Int,

    @field:SerializedName("street")
    var street: String,

    @field:SerializedName("zip")
    var zip: String,

    @field:SerializedName("city")
    var city: String,

    @field:SerializedName("country")
    var country: String,

    @field:SerializedName("support_tel")
    var supportTel: String,

    @field:SerializedName("image_path")
    var imagePath: Any,

    @field:SerializedName("description_fi")
    var descriptionFi: Any,

    @field:SerializedName("description_en")
    var descriptionEn: Any,

    @field:SerializedName("description_et")
    var descriptionEt: Any,

    @field:SerializedName("description_lv")
    var descriptionLv: Any,

    @field:SerializedName("description_lt")
    var descriptionLt: Any,

    @field:SerializedName("description_ru")
    var descriptionRu: Any,

    @field:SerializedName("map_file_fi")
    var mapFileFi: Any,

    @field:SerializedName("map_file_en")
    var mapFileEn: Any,

    @field:SerializedName("map_file_et")
    var mapFileEt: Any,

    @field:SerializedName("map_file_lv")
    var mapFileLv: Any,

    @field:SerializedName("map_file_lt")
    var mapFileLt: Any,

    @field:SerializedName("map_file_ru")
    var mapFileRu: Any,

    @field:SerializedName("message_file_fi")
    var messageFileFi: Any,

    @field:SerializedName("message_file_en")
    var messageFileEn: Any,

    @field:SerializedName("message_file_et")
    var messageFileEt: Any,

    @field:SerializedName("message_file_lv")
    var messageFileLv: Any,

    @field:SerializedName("message_file_lt")
    var messageFileLt: Any,

    @field:SerializedName("message_file_ru")
    var messageFileRu: Any,

    @field:SerializedName("image_path_fi")
    var imagePathFi: Any,

    @field:SerializedName("image_path_en")
    var imagePathEn: Any,

    @field:SerializedName("image_path_et")
    var imagePathEt: Any,

    @field:SerializedName("image_path_lv")
    var imagePathLv: Any,

    @field:SerializedName("image_path_lt")
    var imagePathLt: Any,

    @field:SerializedName("image_path_ru")
    var imagePathRu: Any,

    @field:SerializedName("application_id_id")
    var applicationIdId: Any,

    @field:SerializedName("known_price")
    var knownPrice: Boolean,

    @field:SerializedName("active")
    var active: Boolean,

    @field:SerializedName("active_for_ordering")
    var activeForOrdering: Boolean,

    @field:SerializedName("guid")
    var guid: String,

    @field:SerializedName("may_skip_sorting")
    var maySkipSorting: Boolean,

    @field:SerializedName("ext_id")
    var extId: Any,

    @field:SerializedName("image_guid")
    var imageGuid: Any,

    @field:SerializedName("sequence_num")
    var sequenceNum: Int,

    @field:SerializedName("support_email")
    var supportEmail: String,

    @field:SerializedName("store_guid")
    var storeGuid: String,

    @field:SerializedName("payment_methods")
    var paymentMethods: PaymentMethods,

    @field:SerializedName("distanceToUserLocation")
    var distanceToUserLocation: Float? = null

)
