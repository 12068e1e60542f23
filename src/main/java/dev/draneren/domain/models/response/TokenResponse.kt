/*
 * Wraps a single nullable token with the inherited error field.
 */
package dev.draneren.domain.models.response

data class TokenResponse(
    val token: String?
) : ErrorModel()
