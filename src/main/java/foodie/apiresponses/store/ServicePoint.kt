/*
 * A chain's location with coordinates, whose pickupId, address and distance can change after
 * construction.
 */
package foodie.apiresponses.store

data class ServicePoint(
    val id: String,
    var pickupId: String?,
    val name: String,
    var address: String,
    var distance: String?,
    val chain: String,
    val longitude: Double,
    val latitude: Double
)
