/*
 * Carries only a room name; same shape as RoomCreateRequest but a separate type.
 */
package dev.draneren.domain.models.request

data class RoomClearRequest(
    val room_name: String
)
