/*
 * Room name is required; participant limit defaults to 5 and mode to "video chat".
 */
package dev.draneren.domain.models.request

data class CreateRoomRequest(
    val room_name: String,
    val max_participants: Int = 5,
    val mode: String = "video chat"
)
