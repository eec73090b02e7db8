/*
 * Preference that also tracks whether it is selected, starting unselected; toggleSelected flips
 * the current value.
 */
package foodie.models;

public class UserPreference extends Preference {
    protected boolean mSelected = false;

    public UserPreference() {}

    public UserPreference(String name, PreferenceType type) {
        super(name, type);
    }

    public boolean isSelected() { return(mSelected); }
    public void setSelected(boolean selected) { mSelected = selected; }
    public void toggleSelected() { mSelected = !mSelected; }
}
