package foodie.util

import java.util.NoSuchElementException

/**
 * A nullable wrapper. get throws NoSuchElementException when empty, while orNull returns null
 * instead.
 */
data class Optional<T>(private val value: T?) {
    companion object {
        fun <T> of(value: T?): Optional<T> = Optional(value)
    }

    val isPresent: Boolean get() = value != null

    fun get(): T = value ?: throw NoSuchElementException("No value present")

    fun orNull(): T? = value
}
