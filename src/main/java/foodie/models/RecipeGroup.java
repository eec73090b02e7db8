/*
 * A named, ordered group of recipe filters with an icon picked from its name. The filter list is
 * not created here, so setFilters must supply a list before addFilter is called.
 */
package foodie.models;

import com.lordalio.Foodie.R;

import java.util.List;

/**
 * Group for recipe filters
 */
public class RecipeGroup {
    protected String            name;
    protected Integer           order;
    protected List<RecipeFilter> filters;

    public String getName() { return name; }
    public void setName(String name) { this.name = name; }

    public Integer getOrder() { return order; }
    public void setOrder(Integer order) { this.order = order; }

    /**
     * Compares the name to three labels ignoring case; any other name keeps the fork icon, and a
     * null name throws.
     */
    public int getIconResource() {
        int ret = R.drawable.icon_fork;

        if(name.equalsIgnoreCase("kokoelmat"))
            ret = R.drawable.icon_cup;
        else if(name.equalsIgnoreCase("ruokalaji"))
            ret = R.drawable.icon_fork;
        else if(name.equalsIgnoreCase("pääruoka-aine"))
            ret = R.drawable.icon_chicken;

        // return
        return(ret);
    }

    public List<RecipeFilter> getFilters() {
        return filters;
    }
    /**
     * Stores the given list itself, so later changes by either side are seen by both.
     */
    public void setFilters(List<RecipeFilter> list) {
        filters = list;
    }
    /**
     * Adds to the list from setFilters; with no list set this throws.
     */
    public void addFilter(RecipeFilter filter) { filters.add(filter); }
}
