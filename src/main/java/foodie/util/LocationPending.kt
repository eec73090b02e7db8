/*
 * Singleton LocationResult case with no data, one instance shared everywhere.
 */
package foodie.util

object LocationPending : LocationResult()
