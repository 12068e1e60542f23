/*
 * Request body naming a room and the app it belongs to.
 */
package dev.draneren.domain.models.request

data class RoomRequest(
    val room_name: String,
    val app_id: String
)
