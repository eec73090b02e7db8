/*
 * Holds a session key; with no SerializedName, Gson matches the JSON key to the property name
 * session_key as written.
 */
package foodie.apiresponses.user

data class Auth(val session_key: String)
