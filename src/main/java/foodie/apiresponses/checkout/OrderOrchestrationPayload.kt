/*
 * Wraps an orchestration payload under the JSON key payload, in a mutable field.
 */
package foodie.apiresponses.checkout

import com.google.gson.annotations.SerializedName

data class OrderOrchestrationPayload(
    @SerializedName("payload") var payload: OrchestrationPayload,
)
