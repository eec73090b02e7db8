// Replaces com.arlib.floatingsearchview.suggestions.model.SearchSuggestion (the app's changed copy
// of the library can't be had): an item of the search bar's suggestion list.
package com.arlib.floatingsearchview.suggestions.model;

import android.os.Parcelable;

public interface SearchSuggestion extends Parcelable {

    /** The text the suggestion row shows. */
    String getBody();
}
