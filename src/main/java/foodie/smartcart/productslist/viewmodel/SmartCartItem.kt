/*
 * Pairs a product entry with the quantity shown for it in a smart cart list.
 */
package foodie.smartcart.productslist.viewmodel

import foodie.apiresponses.entry.Entry

class SmartCartItem(
    val entry: Entry,
    var amount: Double
)
