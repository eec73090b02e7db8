/*
 * Carries the Auth value of a registration reply, which Gson reads from the JSON key auth.
 */
package foodie.apiresponses.user

data class RegisterMessage(
        val auth: Auth
)
