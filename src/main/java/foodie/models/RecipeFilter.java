/*
 * A recipe filter that adds a numeric id to a group's name, order and filters.
 */
package foodie.models;

/**
 * Filter item/subitem for recipes.
 */
public class RecipeFilter extends RecipeGroup {
    protected int id;

    public RecipeFilter(int id) {
        this.id = id;
    }

    public int getId() { return(id); }
}
