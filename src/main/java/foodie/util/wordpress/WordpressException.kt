package foodie.util.wordpress

/**
 * Raised for non-ok responses, with the server's error text or "Unknown error" as its message.
 */
class WordpressException(message: String) : Exception(message)
