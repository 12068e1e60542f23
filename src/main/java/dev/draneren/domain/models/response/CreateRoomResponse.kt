/*
 * Reports the created room's mode, name and status, with no error field.
 */
package dev.draneren.domain.models.response

data class CreateRoomResponse(
    val mode: String,
    val room_name: String,
    val status: String
)
