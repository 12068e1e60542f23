/*
 * Builds the string maps for call invite, accept and reject, sends each over RTM under its own
 * event and returns that same map so the caller knows what was sent. Each method checks its ids
 * with require before sending, so a blank id throws IllegalArgumentException and no event goes
 * out.
 */
package dev.draneren.data.repository.hub.rtm

import dev.draneren.core.rtm.Call
import dev.draneren.core.rtm.EVENT
import dev.draneren.core.rtm.RTM

internal class CallAction(
    private val rtm: RTM, val roomId: String
) : Call {
    init {
        requireNotNull(rtm) {
            "RTM instance required"
        }
    }

    /**
     * The roomId argument fills both room_id and rtc_room, so those two keys always hold the same
     * value.
     */
    override fun invite(targetUserId: String, roomId: String, callerName: String): Map<String, String> {
        require(roomId.isNotBlank()) {
            "roomId required"
        }
        require(targetUserId.isNotBlank()) {
            "targetUserId required"
        }

        val payload = mapOf(
            "target_user_id" to targetUserId, "room_id" to roomId, "caller_name" to callerName, "rtc_room" to roomId
        )
        rtm.send(EVENT.CALL_INVITE, payload)
        return payload
    }

    override fun accept(
        roomId: String,
        callerId: String,
        userId: String
    ): Map<String, String> {
        require(roomId.isNotBlank()) { "roomId required" }
        require(callerId.isNotBlank()) { "callerId required" }
        // For accept and reject the caller's id becomes target_user_id, so the answer goes back to
        // whoever sent the invite; userId is not checked and may be blank.
        val payload = mapOf(
            "target_user_id" to callerId,
            "room_id" to roomId,
            "user_id" to userId,
        )
        rtm.send(EVENT.CALL_ACCEPT, payload)
        return payload
    }

    override fun reject(
        roomId: String,
        callerId: String,
        userId: String
    ): Map<String, String> {
        require(roomId.isNotBlank()) { "roomId required" }
        require(callerId.isNotBlank()) { "callerId required" }
        val payload = mapOf(
            "target_user_id" to callerId,
            "room_id" to roomId,
            "user_id" to userId,
        )
        rtm.send(EVENT.CALL_REJECT, payload)
        return payload
    }
}
