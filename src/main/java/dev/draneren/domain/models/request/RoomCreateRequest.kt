/*
 * Carries only a room name, unlike CreateRoomRequest, which adds limit and mode defaults.
 */
package dev.draneren.domain.models.request

data class RoomCreateRequest(
    val room_name: String
)
