/*
 * Gson model of one delivery option, combining provider, service choices, size limits, price range
 * and optional notes.
 */
package foodie.apiresponses.checkout

import com.google.gson.annotations.SerializedName
import java.io.Serializable

/**
 * Only service, driverNotes and pickerNotes are var; the notes may be null when absent.
 */
data class DeliveryMethod(
    @SerializedName("provider_id")
    val providerId: String,
    @SerializedName("type")
    val type: String,
    @SerializedName("service")
    var service: Service,
    @SerializedName("limits")
    val limits: Limits,
    @SerializedName("price")
    val price: DeliveryMethodPrice,
    @SerializedName("driver_notes")
    var driverNotes: List<String>?,
    @SerializedName("picker_notes")
    var pickerNotes: List<String>?,
    @SerializedName("services")
    val services: List<Service>) : Serializable {
}
