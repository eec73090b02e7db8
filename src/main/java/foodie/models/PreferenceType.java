/*
 * Two choices for a preference: prefer it or avoid it.
 */
package foodie.models;

public enum PreferenceType {
    PREFER,
    AVOID
}
