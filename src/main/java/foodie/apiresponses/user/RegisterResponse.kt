/*
 * Holds the top-level registration reply, with trId, status and message matched by property name.
 */
package foodie.apiresponses.user

data class RegisterResponse(
        val trId: Long,
        val status: Int,
        val message: RegisterMessage
)
