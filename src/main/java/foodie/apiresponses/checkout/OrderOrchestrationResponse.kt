/*
 * Takes the orchestrated order out of the data key of a response.
 */
package foodie.apiresponses.checkout

import com.google.gson.annotations.SerializedName

data class OrderOrchestrationResponse(
    @SerializedName("data") val data: OrchestratedOrder
)
