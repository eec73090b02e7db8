/*
 * Builds CategoryViewModel for ViewModelProvider, creating its API client and PlaceUtil from the
 * application context. Any class that CategoryViewModel can't be assigned to raises
 * IllegalArgumentException.
 */
package foodie.category

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider

import foodie.master.AnalyticsApplication
import foodie.util.FoodieApiUtil
import foodie.util.PlaceUtil

class CategoryViewModelFactory : ViewModelProvider.Factory {

    override fun <T : ViewModel> create(modelClass: Class<T>): T {

        return if (modelClass.isAssignableFrom(CategoryViewModel::class.java)) {

            val foodieApiUtil =
                FoodieApiUtil(AnalyticsApplication.context)

            val placeUtil =
                PlaceUtil(AnalyticsApplication.context)

            // The unchecked cast holds because the isAssignableFrom check above has passed.
            CategoryViewModel(foodieApiUtil, placeUtil) as T

        } else throw IllegalArgumentException("Unknown ViewModel class")

    }

}
