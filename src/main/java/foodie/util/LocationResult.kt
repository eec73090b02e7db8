/*
 * Sealed root for location results; all subtypes must be declared in this package and module.
 */
package foodie.util

sealed class LocationResult
