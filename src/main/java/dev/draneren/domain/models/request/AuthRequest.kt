/*
 * Holds a login and password pair as one immutable value with value-based equality.
 */
package dev.draneren.domain.models.request

data class AuthRequest(
    val login: String,
    val password: String
)
