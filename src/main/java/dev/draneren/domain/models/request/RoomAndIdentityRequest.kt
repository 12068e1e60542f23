/*
 * Pairs a room name with a participant identity, both required non-null strings.
 */
package dev.draneren.domain.models.request

data class RoomAndIdentityRequest(
    val room_name: String,
    val identity: String
)
