/*
 * Holds one food preference as a mutable bean, with a no-argument constructor and a getter and
 * setter for every field. The two-argument constructor sets only the name and kind, so value stays
 * 0 (not chosen) and the description and image_url stay null until set.
 */
package foodie.models;

/**
 * A food preference of the user profile (e.g. organic, lactose free): its name, whether it is
 * preferred or avoided, its value (greater than 0 = chosen), description and image.
 */
public class Preference {
    private String name;
    private PreferenceType kind;
    private int value;
    private String description;
    private String image_url;

    public Preference() {}

    public Preference(String name, PreferenceType type) {
        this.name = name;
        this.kind = type;
    }

    public String getName() { return name; }
    public void setName(String name) { this.name = name; }

    public PreferenceType getKind() { return kind; }
    public void setKind(PreferenceType kind) { this.kind = kind; }

    public int getValue() { return value; }
    public void setValue(int value) { this.value = value; }

    public String getDescription() { return description; }
    public void setDescription(String description) { this.description = description; }

    public String getImage_url() { return image_url; }
    public void setImage_url(String image_url) { this.image_url = image_url; }
}
