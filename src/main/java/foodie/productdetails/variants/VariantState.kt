/*
 * Holds the activity, entry, variants, view model and view that the variant view holders read when
 * they bind or handle a tap.
 */
package foodie.productdetails.variants

import android.app.Activity

import foodie.apiresponses.entry.Entry
import foodie.apiresponses.entry.Variants

data class VariantState(val activity: Activity,
                        var entry: Entry,
                        var variants: Variants,
                        var viewModel: VariantsViewModel,
                        var view: VariantsInterface.View
)
