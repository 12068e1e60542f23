/*
 * Sends poll votes, presence updates and user join or leave events through RTM. Each method pairs
 * one EVENT constant with the matching RTMPayloads factory and returns nothing to the caller.
 */
package dev.draneren.data.repository.hub.rtm

import dev.draneren.core.rtm.EVENT
import dev.draneren.core.rtm.RTM
import dev.draneren.core.rtm.User

/**
 * Sends user-related events (poll votes, presence, join/leave) through the RTM contract.
 */
class UserAction(private val rtm: RTM, val roomId: String) : User {

    init {
        require(rtm != null) { "RTM instance required" }
    }

    /**
     * Unlike ScreenShareAction, this class applies no blank checks, so ids reach the payload
     * exactly as given.
     */
    override fun poll(
        roomId: String,
        pollId: String,
        optionId: String
    ) {
        rtm.send(
            EVENT.POLL_VOTE,
            RTMPayloads.poll(
                roomId,
                pollId,
                optionId
            )
        )
    }

    /**
     * status and state are separate free-form strings and are forwarded without any mapping.
     */
    override fun presence(
        roomId: String,
        status: String,
        state: String
    ) {
        rtm.send(
            EVENT.PRESENCE_UPDATE,
            RTMPayloads.presence(
                roomId,
                status,
                state
            )
        )
    }

    /**
     * reason is forwarded as given, so the payload always carries a reason key.
     */
    override fun userJoined(roomId: String, reason: String) {
        rtm.send(
            EVENT.USER_JOINED,
            RTMPayloads.userJoined(roomId, reason)
        )
    }

    override fun userLeft(roomId: String, reason: String) {
        rtm.send(
            EVENT.USER_LEFT,
            RTMPayloads.userLeft(roomId, reason)
        )
    }
}
