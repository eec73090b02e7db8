/*
 * One row in the search suggestion list, where type, set to one of the KEY_ constants, tells which
 * fields hold data: a header uses only phrase, a store uses store and store_guid, a recipe uses
 * recipe. As a SearchSuggestion it can be parcelled and shows phrase as its body. Only scalar and
 * string fields are written to a parcel; store, recipe, entry and animatedAlready are not, so a
 * copy read back has null objects and animatedAlready false. compareTo sorts by popularity,
 * highest first; POPULARITY_COMPARATOR sorts lowest first.
 */
package foodie.search;

import android.os.Parcel;
import android.os.Parcelable;

import com.arlib.floatingsearchview.suggestions.model.SearchSuggestion;

import foodie.apiresponses.entry.Entry;
import foodie.apiresponses.recipe.Recipe;
import foodie.apiresponses.store.Place;

import java.util.Comparator;

public class SearchObject implements SearchSuggestion, Comparable<SearchObject> {

    public static final String KEY_PRODUCTITEM = "productitem";
    public static final String KEY_PRODUCTVIEW = "productview";
    public static final String KEY_CATEGORY = "category";
    public static final String KEY_STORE = "store";
    public static final String KEY_BRAND = "brand";
    public static final String KEY_HEADER = "header";
    public static final String KEY_RECIPE = "recipe";
    public static final String KEY_STORE_TRANSITION = "store-transition";
    public static final String KEY_PHRASE = "phrase";
    public static final String KEY_QUICKLINK = "quicklink";
    public static final String KEY_CATEGORY_PHRASE = "category-phrase";

    /**
     * Holds one of the KEY_ constants and decides which of the fields below are meaningful.
     */
    private String type;
    private int popularity;
    private String phrase;
    private String language;

    //category
    private int category_id;
    private String category_name;

    //store
    private String store_guid;
    private Place store;

    //brand
    private int brand_id;

    //recipe
    private String recipe_guid;
    private Recipe recipe;
    /**
     * Marks an entry that comes from search history.
     */
    private boolean isHistory;
    private Entry entry;
    private boolean popularSearchTerm;

    /**
     * phrase starts as "" so string calls on getPhrase, as in suggestion filtering, work even for
     * rows that never set it.
     */
    public SearchObject() {
        this.animatedAlready = false;
        this.phrase = "";
        this.popularSearchTerm = false;
        this.isHistory=false;
    }


    /**
     * Used by Parcel to rebuild objects through the protected Parcel constructor.
     */
    public static final Creator<SearchObject> CREATOR = new Creator<SearchObject>() {
        @Override
        public SearchObject createFromParcel(Parcel in) {
            return new SearchObject(in);
        }

        @Override
        public SearchObject[] newArray(int size) {
            return new SearchObject[size];
        }
    };

    public Entry getEntry() {
        return entry;
    }

    public void setEntry(Entry entry) {
        this.entry = entry;
    }

    public Recipe getRecipe() {
        return recipe;
    }

    public void setRecipe(Recipe recipe) {
        this.recipe = recipe;
    }

    public Place getStore() {
        return store;
    }

    public void setStore(Place store) {
        this.store = store;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public int getPopularity() {
        return popularity;
    }

    public void setPopularity(int popularity) {
        this.popularity = popularity;
    }

    public String getPhrase() {
        return phrase;
    }

    public void setPhrase(String phrase) {
        this.phrase = phrase;
    }

    public String getLanguage() {
        return language;
    }

    public void setLanguage(String language) {
        this.language = language;
    }

    public int getCategory_id() {
        return category_id;
    }

    public void setCategory_id(int category_id) {
        this.category_id = category_id;
    }

    public String getCategory_name() {
        return category_name;
    }

    public void setCategory_name(String category_name) {
        this.category_name = category_name;
    }

    public String getStore_guid() {
        return store_guid;
    }

    public void setStore_guid(String store_guid) {
        this.store_guid = store_guid;
    }

    public int getBrand_id() {
        return brand_id;
    }

    public void setBrand_id(int brand_id) {
        this.brand_id = brand_id;
    }

    public String getRecipe_guid() {
        return recipe_guid;
    }

    public void setRecipe_guid(String recipe_guid) {
        this.recipe_guid = recipe_guid;
    }


    public static final Comparator<SearchObject> POPULARITY_COMPARATOR = new Comparator<SearchObject>() {
        @Override
        public int compare(SearchObject item1, SearchObject item2) {
            // Ascending order: popularities 5 and 2 give 3, so the item with 2 comes first.
            return item1.getPopularity() - item2.getPopularity();
        }
    };

    @Override
    public int compareTo(SearchObject o) {
        // Reversed operands give descending order: this at 5 and o at 2 give -3, so this comes
        // first.
        return o.getPopularity() - this.popularity;
    }


    /**
     * Sets the defaults, then reads fields in exactly the order writeToParcel writes them;
     * changing one method without the other shifts every later value.
     */
    protected SearchObject(Parcel in) {
        this.animatedAlready = false;
        this.phrase = "";
        this.popularSearchTerm = false;
        this.isHistory =false;

        this.type = in.readString();
        this.popularity = in.readInt();
        this.phrase = in.readString();
        this.language = in.readString();
        this.category_id = in.readInt();
        this.category_name = in.readString();
        this.store_guid = in.readString();
        this.brand_id = in.readInt();
        this.recipe_guid = in.readString();
        // Each boolean travels as one byte, where any non-zero value means true.
        this.isHistory = in.readByte()!=0;
        this.popularSearchTerm = in.readByte()!=0;
    }

    public boolean isHistory() {
        return isHistory;
    }

    public void setHistory(boolean history) {
        isHistory = history;
    }

    /**
     * Not parcelled, so it is false again on any object read back from a parcel.
     */
    public boolean animatedAlready;

    @Override
    public int describeContents() {
        // 0 means the parcel holds no file descriptors.
        return 0;
    }

    /**
     * The write order here must match the read order in the Parcel constructor.
     */
    @Override
    public void writeToParcel(Parcel parcel, int i) {
        parcel.writeString(type);
        parcel.writeInt(popularity);
        parcel.writeString(phrase);
        parcel.writeString(language);
        parcel.writeInt(category_id);
        parcel.writeString(category_name);
        parcel.writeString(store_guid);
        parcel.writeInt(brand_id);
        parcel.writeString(recipe_guid);
        parcel.writeByte((byte) (isHistory ? 1 : 0));
        parcel.writeByte((byte) (popularSearchTerm ? 1 : 0));
    }

    /**
     * The suggestion view displays this text, which is the phrase.
     */
    @Override
    public String getBody() {
        return getPhrase();
    }

    public boolean isPopularSearchTerm() {
        return popularSearchTerm;
    }

    public void setPopularSearchTerm(boolean popularSearchTerm) {
        this.popularSearchTerm = popularSearchTerm;
    }
}
