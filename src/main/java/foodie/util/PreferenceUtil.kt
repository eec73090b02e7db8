/*
 * Converts each member property of a Preferences object into a UserPreference by reading the
 * nested name, kind, value, description and imageUrl properties through Kotlin reflection. It also
 * resolves a preference's icon and label by building resource names from its name.
 */
package foodie.util

import android.content.Context
import android.graphics.drawable.Drawable
import foodie.apiresponses.user.Preferences
import foodie.models.PreferenceType
import foodie.models.UserPreference
import kotlin.reflect.KProperty1
import kotlin.reflect.full.memberProperties

/**
 *
 * PreferenceUtil
 * Utility for translating preferences and convert prefs object to UserPreference objects
 *
 **/
class PreferenceUtil {

    companion object {
        /**
         * applyColorFilter compares preference names with these constant names through toString,
         * so the spelling and case must match exactly.
         */
        enum class Prefers {
            domestic,
            fairtrade,
            heart,
            organic
        }
    }

    fun getPreferenceObjects(prefs: Preferences): List<UserPreference> {
        val propertiesOfProfillePrefs =
            Preferences::class.memberProperties

        val retVals = arrayListOf<UserPreference>()
        // Each property value must itself expose every property named below, or readPropery
        // throws.
        for (mProperty in propertiesOfProfillePrefs) {
            val uPrefs = UserPreference()
            uPrefs.name = readPropery<String>(mProperty.get(prefs), "name")
            // Any kind other than "avoid", ignoring case, becomes PREFER.
            uPrefs.kind =
                if (readPropery<String>(
                        mProperty.get(prefs),
                        "kind"
                    ).equals("avoid", ignoreCase = true)
                ) PreferenceType.AVOID else PreferenceType.PREFER
            // A value of 2 gives selected with value 2; 0 or a negative value gives not selected.
            uPrefs.isSelected = readPropery<Number>(mProperty.get(prefs), "value").toInt() > 0
            uPrefs.value = readPropery<Number>(mProperty.get(prefs), "value").toInt()
            uPrefs.description = readPropery<String>(mProperty.get(prefs), "description")
            uPrefs.image_url = readPropery<String>(mProperty.get(prefs), "imageUrl")
            retVals.add((uPrefs))
        }
        return retVals
    }

    /**
     * Finds the property by name on the instance's runtime class and reads it. A null instance or
     * a missing name throws. The result cast is unchecked, so a wrong type only fails where the
     * value is used.
     */
    fun <R> readPropery(instance: Any?, propertyName: String): R {
        @Suppress("UNCHECKED_CAST")
        return (instance!!::class.memberProperties.first { it.name == propertyName } as KProperty1<Any, *>).get(instance) as R
    }

    fun applyColorFilter(preferObj: UserPreference): Boolean {
        val name: String = preferObj.name
        // Only the four Prefers names, in exact case, return true.
        val color = when (name) {
            Prefers.domestic.toString() -> true
            Prefers.fairtrade.toString() -> true
            Prefers.heart.toString() -> true
            Prefers.organic.toString() -> true
            else -> false
        }

        return color
    }

    fun getIconDrawable(context: Context, preferObj: UserPreference): Drawable {
        var drawableName = "ic_${preferObj.name}"

        var resourceId = context.resources.getIdentifier(
            drawableName,
            "drawable",
            context.packageName
        )

        // getIdentifier returns 0 when no drawable named ic_<name> exists, so ic_star is used
        // instead.
        if (resourceId == 0) {
            drawableName = "ic_star"
            resourceId = context.resources.getIdentifier(
                drawableName,
                "drawable",
                context.packageName
            )
        }
        return context.resources.getDrawable(resourceId)
    }

    fun getLocalizedNameResource(context: Context, preferObj: UserPreference): Int {
        // Returns 0 when no pref_<name> string exists, so the caller must check before using it.
        return context.resources.getIdentifier(
            "pref_${preferObj.name}",
            "string",
            context.packageName
        )
    }

}
