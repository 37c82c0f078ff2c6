package dev.dralazo.cyto.net

/**
 * Outcome of a network call: either [Success] with a value, or one of the
 * failure kinds [Unauthorized], [UpdateRequired], [Transient] and [Rejected].
 */
sealed interface ApiOutcome<out T> {
    data class Success<T>(val value: T) : ApiOutcome<T>
    /**
     * Failure kinds use Nothing, so with covariant out T they fit any ApiOutcome<T>.
     */
    data object Unauthorized : ApiOutcome<Nothing>
    data object UpdateRequired : ApiOutcome<Nothing>
    data class Transient(val status: Int?) : ApiOutcome<Nothing>
    data class Rejected(val status: Int, val message: String? = null) : ApiOutcome<Nothing>
}
