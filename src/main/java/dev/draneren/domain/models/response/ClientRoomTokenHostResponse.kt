/*
 * Carries nullable identity, role and token, plus the inherited error field.
 */
package dev.draneren.domain.models.response

data class ClientRoomTokenHostResponse(
    val identity: String?,
    val role: String?,
    val token: String?
) : ErrorModel()
