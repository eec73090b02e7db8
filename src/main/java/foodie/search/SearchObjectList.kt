/*
 * Holds a main list of search objects plus category, category-phrase, store, brand and recipe
 * lists that callers may reassign.
 */
package foodie.search

data class SearchObjectList(
        val list: List<SearchObject>,
        var categoryList: List<SearchObject>,
        var categoryPhraseList: MutableList<SearchObject>,
        var storeList: MutableList<SearchObject>,
        var brandList: List<SearchObject>,
        var recipeList: MutableList<SearchObject>
) {
    /**
     * Starts each grouped list as a fresh empty ArrayList, and the main list too when omitted.
     */
    constructor(list: List<SearchObject> = ArrayList()) : this(
            list,
            ArrayList(),
            ArrayList(),
            ArrayList(),
            ArrayList(),
            ArrayList()
    )
}
