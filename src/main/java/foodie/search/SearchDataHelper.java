/*
 * Builds the list of search suggestions on a background filter pass and hands it to a listener.
 * findSuggestions starts an Android Filter whose performFiltering joins sections in a fixed order:
 * a store-transition item, category phrases, categories, brands, product placeholders, stores and
 * recipes. Categories, brands, stores, recipes and products start with a header object only when
 * that section has entries. Text sections stay empty until the query has at least 3 characters,
 * and phrase matching is a case-insensitive substring test.
 */
package foodie.search;

import android.content.Context;
import android.widget.Filter;

import foodie.apiresponses.recipe.Recipe;
import foodie.apiresponses.store.Place;

import java.util.ArrayList;
import java.util.List;

public class SearchDataHelper {


    /**
     * Returns matches in list order, stopping when the count reaches suggestionCount; because the
     * check runs after each add, 0 or any negative value leaves the list uncapped. E.g. "mai"
     * matches "Maito" and "MAITORAHKA".
     */
    private static List<SearchObject> performSuggestionFiltering(List<SearchObject> objects, int suggestionCount, CharSequence constraint) {
        List<SearchObject> suggestions = new ArrayList<>();

        if (constraint == null || constraint.length() < 3)
            return suggestions;

        for(SearchObject obj : objects) {
            if(obj.getPhrase().toUpperCase().contains(constraint.toString().toUpperCase())) {
                suggestions.add(obj);

                if(suggestionCount != -1 && suggestions.size() == suggestionCount)
                    break;
            }
        }

        return suggestions;
    }


    /**
     * The header is prepended after filtering, so the cap counts matches only and the result can
     * hold limit + 1 items.
     */
    private static List<SearchObject> getCategorySuggestions(SearchObjectList searchObjectList, int suggestionCount, CharSequence constraint) {
        List<SearchObject> suggestions = performSuggestionFiltering(searchObjectList.getCategoryList(), suggestionCount, constraint);
        if(suggestions.size() > 0)
        {
            SearchObject header = new SearchObject();
            header.setType(SearchObject.KEY_HEADER);
            header.setPhrase("OSASTOT");
            suggestions.add(0, header);
        }
        return suggestions;
    }

    //Subcategory suggestions
    private static List<SearchObject> getCategoryPhraseSuggestions(SearchObjectList searchObjectList, int suggestionCount, CharSequence constraint) {
        return performSuggestionFiltering(searchObjectList.getCategoryPhraseList(), suggestionCount, constraint);
    }

    //store suggestions
    private static List<SearchObject> getStoreSuggestions(List<Place> storeList, int suggestionCount, CharSequence constraint) {
        List<SearchObject> suggestions = new ArrayList<>();

        if (constraint == null || constraint.length() < 3)
            return suggestions;

        for(Place place: storeList) {
            if(suggestionCount > 0) {
                SearchObject obj = new SearchObject();
                obj.setType(SearchObject.KEY_STORE);
                obj.setStore(place);
                obj.setStore_guid(place.getId());
                suggestions.add(obj);

                if(suggestionCount != -1 && suggestions.size() == suggestionCount)
                    break;

            }
        }

        if(suggestions.size() > 0)
        {
            SearchObject header = new SearchObject();
            header.setType(SearchObject.KEY_HEADER);
            header.setPhrase("KAUPAT");
            suggestions.add(0, header);
        }
        return suggestions;
    }

    //brand suggestions
    private static List<SearchObject> getBrandSuggestions(SearchObjectList searchObjectList, int suggestionCount, CharSequence constraint) {
        List<SearchObject> suggestions = performSuggestionFiltering(searchObjectList.getBrandList(), suggestionCount, constraint);

        if(suggestions.size() > 0)
        {
            SearchObject header = new SearchObject();
            header.setType(SearchObject.KEY_HEADER);
            header.setPhrase("TUOTEMERKIT");
            suggestions.add(0, header);
        }
        return suggestions;
    }


    /**
     * The length > 2 test matches the 3-character threshold of the other sections; it adds a
     * header and four placeholders whose phrases are "0" to "3".
     */
    private static List<SearchObject> getProductViewObjects(int length) {
        List<SearchObject> suggestions = new ArrayList<>();
        if(length > 2) {
            SearchObject header = new SearchObject();
            header.setType(SearchObject.KEY_HEADER);
            header.setPhrase("TUOTTEET");
            suggestions.add(header);

            for(int i=0; i< 4; i++) {
                SearchObject obj = new SearchObject();
                obj.setType(SearchObject.KEY_PRODUCTVIEW);
                obj.setPhrase("" + i);
                suggestions.add(obj);
            }
        }

        return suggestions;
    }

    /**
     * Works like the store section: recipes are not matched against the text, and a non-positive
     * limit gives no recipes.
     */
    private static List<SearchObject> getRecipeSuggestions(List<Recipe> recipeList, int suggestionCount, CharSequence constraint) {
        List<SearchObject> suggestions = new ArrayList<>();

        if (constraint == null || constraint.length() < 3)
            return suggestions;

        for(Recipe recipe : recipeList) {
            if(suggestionCount > 0) {
                SearchObject obj = new SearchObject();
                obj.setType(SearchObject.KEY_RECIPE);
                obj.setRecipe(recipe);
                suggestions.add(obj);

                if(suggestionCount != -1 && suggestions.size() == suggestionCount)
                    break;

            }
        }

        if(suggestions.size() > 0)
        {
            SearchObject header = new SearchObject();
            header.setType(SearchObject.KEY_HEADER);
            header.setPhrase("RESEPTIT");
            suggestions.add(0, header);
        }
        return suggestions;

    }

    public interface OnFindSuggestionsListener {
        public void onResults(List<SearchObject> results);
    }

    /**
     * Filter.filter runs performFiltering on a worker thread and publishResults on the UI thread,
     * so the listener is called there.
     */
    public static void findSuggestions(final Place selectedPlace, final List<Place> storeList, final List<Recipe> recipeList, final SearchObjectList searchObjectList, final Context context,
                                       final String query, final int limit, final OnFindSuggestionsListener listener) {
        new Filter() {

            @Override
            protected FilterResults performFiltering(CharSequence constraint) {

                List<SearchObject> results = new ArrayList<SearchObject>();

                results.addAll(getStoreTransitionItem(selectedPlace));
                results.addAll(getCategoryPhraseSuggestions(searchObjectList, limit, constraint));
                results.addAll(getCategorySuggestions(searchObjectList, limit, constraint));
                results.addAll(getBrandSuggestions(searchObjectList, limit, constraint));
                // Uses query, the same text passed to filter as the constraint.
                results.addAll(getProductViewObjects(query.length()));
                results.addAll(getStoreSuggestions(storeList, limit, constraint));
                results.addAll(getRecipeSuggestions(recipeList, limit, constraint));

                FilterResults fResults = new FilterResults();
                fResults.values = results;
                fResults.count = results.size();
                return fResults;
            }

            @Override
            protected void publishResults(CharSequence constraint, FilterResults results) {
                // With a null listener the results are dropped.
                if (listener != null) {
                    if (results != null) {
                        listener.onResults((List<SearchObject>) results.values);
                    } else {
                        listener.onResults(null);
                    }
                }
            }
        }.filter(query);
    }

    /**
     * Returns a new one-item list when the place is marked transitioned, otherwise a new empty
     * list, so callers can add to it.
     */
    public static List<SearchObject> getStoreTransitionItem(Place selectedPlace){
        if(selectedPlace != null && selectedPlace.getTransitioned()){
            SearchObject so = new SearchObject();
            so.setType(SearchObject.KEY_STORE_TRANSITION);
            List<SearchObject> list = new ArrayList<>();
            list.add(so);
            return list;
        }
        return new ArrayList<>();
    }
}
