/*
 * Reorders a cart's shopping items by the sort mode saved in shared preferences, or keeps their
 * order for an unknown mode. Every branch splits the list the same way: items with an entry are
 * sorted by that mode's key, and items whose entry is null are appended after them in their input
 * order. sortCartByOrder does only that split, with no preference lookup.
 */
package foodie.cart

import android.content.Context
import foodie.apiresponses.cart.ShoppingItem
import foodie.util.SharedPrefsUtil

class CartSorter {

    /**
     * String keys compared with the value from getCartSorting; each one selects one branch of
     * sortCart.
     */
    companion object {
        const val SORT_BY_DATE = "sort_by_date"
        const val SORT_BY_ALPHABET = "sort_by_alphabet"
        const val SORT_BY_PRICE_CHEAPEST = "sort_by_price_cheapest"
        const val SORT_BY_PRICE_EXPENSIVE = "sort_by_price_expensive"
        const val SORT_BY_AISLE = "sort_by_aisle"
        const val SORT_BY_RECIPE = "sort_by_recipe"

        /**
         * Reads the preference on every call, so a changed mode takes effect the next time the
         * cart is sorted. Builds and returns a new list rather than reordering the input.
         */
        fun sortCart(context: Context, productList: List<ShoppingItem>) : List<ShoppingItem> {
            val sharedPrefsUtil = SharedPrefsUtil(context)
            val sorting = sharedPrefsUtil.getCartSorting()
            val returnList: List<ShoppingItem>
            return when(sorting) {
                SORT_BY_ALPHABET -> {
                    // Filtering out null entries before sortedBy keeps the non-null assertion in
                    // the selector from throwing.
                    returnList = productList.filterNot {
                        it.entry == null
                    }.sortedBy {
                        it.entry!!.displayName
                    }
                    returnList + (productList.filter {
                        it.entry == null
                    })
                }
                SORT_BY_AISLE -> {
                    returnList = productList.filterNot {
                        it.entry == null
                    }.sortedBy {
                        it.entry!!.aisleSortKey
                    }
                    returnList + (productList.filter {
                        it.entry == null
                    })
                }
                SORT_BY_RECIPE -> {
                    returnList = productList.filterNot {
                        it.entry == null
                    }.sortedBy {
                        // The key here is recipeGuid, not a field of entry, but the null filter
                        // still keeps entryless items at the end.
                        it.recipeGuid
                    }
                    returnList + (productList.filter {
                        it.entry == null
                    })
                }
                SORT_BY_PRICE_EXPENSIVE -> {
                    returnList = productList.filterNot {
                        it.entry == null
                    }.sortedBy {
                        // Sorting ascending and then reversing puts the highest total first. Items
                        // with equal totals also end up in reverse input order: A(5), B(5), C(9)
                        // becomes C, B, A.
                        it.totalPrice
                    }.reversed()
                    returnList + (productList.filter {
                        it.entry == null
                    })
                }
                SORT_BY_PRICE_CHEAPEST -> {
                    returnList = productList.filterNot {
                        it.entry == null
                    }.sortedBy {
                        it.totalPrice
                    }
                    returnList + (productList.filter {
                        it.entry == null
                    })
                }
                SORT_BY_DATE -> {
                    returnList = productList.filterNot {
                        it.entry == null
                    }.sortedBy {
                        // Reversed so the item with the largest updatedAt comes first.
                        it.updatedAt
                    }.reversed()
                    returnList + (productList.filter {
                        it.entry == null
                    })
                }
                else -> {
                    // Unknown or missing sorting: keep the original order, items without entry last
                    returnList = productList.filterNot {
                        it.entry == null
                    }
                    returnList + (productList.filter {
                        it.entry == null
                    })
                }
            }
        }

        /**
         * Does the same split as sortCart's fallback branch without reading preferences, so it
         * needs no Context.
         */
        fun sortCartByOrder(productList: List<ShoppingItem>) : List<ShoppingItem> {
            return productList.filterNot {
                it.entry == null
            } + (productList.filter {
                it.entry == null
            })
        }
    }

}
