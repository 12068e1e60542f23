package dev.draneren.apiService

/**
 * Exception representing API errors.
 */
class ApiException(
    override val message: String,
    val code: Int
) : Exception(message)
