/*
 * Gson-mapped payload that groups products, a customer and a place; its var fields can be
 * reassigned after construction.
 */
package foodie.apiresponses.checkout

import com.google.gson.annotations.SerializedName

data class OrchestrationPayload(
    @SerializedName("products") var products:List<OrchestrationProduct>,
    @SerializedName("customer") var customer:Customer,
    @SerializedName("place") var place: OrderPlace
)
