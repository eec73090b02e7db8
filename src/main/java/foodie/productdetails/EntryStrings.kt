/*
 * Holds three mutable strings, a name, an amount and ri, together as one value.
 */
package foodie.productdetails

class EntryStrings(var name: String, var amount: String, var ri: String)
