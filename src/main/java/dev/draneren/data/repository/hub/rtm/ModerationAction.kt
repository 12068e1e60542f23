/*
 * Sends mute and kick commands for a user over RTM, each as a room_id and target_user_id map that
 * is also returned to the caller.
 */
package dev.draneren.data.repository.hub.rtm

import dev.draneren.core.rtm.EVENT
import dev.draneren.core.rtm.Moderation
import dev.draneren.core.rtm.RTM

internal class ModerationAction(
    private val rtm: RTM, val roomId: String
) : Moderation {
    init {
        requireNotNull(rtm) {
            "RTM instance required"
        }
    }

    /**
     * Both ids must be non-blank; a blank one throws IllegalArgumentException before any event is
     * sent.
     */
    override fun muteUser(roomId: String, targetUserId: String): Map<String, String> {
        require(roomId.isNotBlank()) {
            "roomId required"
        }
        require(targetUserId.isNotBlank()) {
            "targetUserId required"
        }
        val payload = mapOf("room_id" to roomId, "target_user_id" to targetUserId)
        rtm.send(EVENT.USER_MUTE, payload)
        return payload
    }

    override fun kickUser(roomId: String, targetUserId: String): Map<String, String> {
        require(roomId.isNotBlank()) { "roomId required" }
        require(targetUserId.isNotBlank()) { "targetUserId required" }
        // This payload has the same shape as the one in muteUser, so only the event type tells the
        // two commands apart.
        val payload = mapOf("room_id" to roomId, "target_user_id" to targetUserId)
        rtm.send(EVENT.USER_KICK, payload)
        return payload
    }
}
