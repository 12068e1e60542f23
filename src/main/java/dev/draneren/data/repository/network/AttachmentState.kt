/*
 * Represents an attachment operation's state: loading, integer progress, a typed success value, or
 * an error with an optional code and cause.
 */
package dev.draneren.data.repository.network

/**
 * Because T is covariant, the Nothing-typed states can stand in for any AttachmentState<T>.
 */
sealed class AttachmentState<out T> {
    data object Loading : AttachmentState<Nothing>()

    data class Progress(
        val progress: Int
    ) : AttachmentState<Nothing>()

    data class Success<T>(
        val data: T
    ) : AttachmentState<T>()

    data class Error(
        val message: String,
        val code: Int? = null,
        val throwable: Throwable? = null
    ) : AttachmentState<Nothing>()
}
