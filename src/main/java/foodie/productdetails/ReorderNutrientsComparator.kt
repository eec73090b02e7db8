/*
 * Sorts nutrient pairs by their Int key in ascending order, ignoring the EntryStrings part.
 */
package foodie.productdetails

class ReorderNutrientsComparator: Comparator<Pair<Int, EntryStrings>> {
    override fun compare(left: Pair<Int, EntryStrings>, right: Pair<Int, EntryStrings>): Int {
      return compareValues(left.first, right.first)
    }
}
