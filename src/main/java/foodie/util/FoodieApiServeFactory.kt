/*
 * Object callable as a function, building a new FoodieApi through FoodieApi.create() on every
 * invoke.
 */
package foodie.util

import foodie.api.FoodieApi

internal object FoodieApiServeFactory : () -> FoodieApi {
    override fun invoke(): FoodieApi {
        return FoodieApi.create()
    }
}
