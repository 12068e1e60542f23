/*
 * Sends screen-share start and stop events through RTM. Each method checks that its ids are not
 * blank, builds the payload with RTMPayloads, sends it, and then returns that same map.
 */
package dev.draneren.data.repository.hub.rtm

import dev.draneren.core.rtm.EVENT
import dev.draneren.core.rtm.RTM
import dev.draneren.core.rtm.ScreenShare

/**
 * Sends screen share start/stop events through the RTM contract.
 */
class ScreenShareAction(private val rtm: RTM, val roomId: String) : ScreenShare {

    init {
        require(rtm != null) { "RTM instance required" }
    }

    override fun start(
        roomId: String,
        streamId: String
    ) : Map<String, String?> {
        // A blank or whitespace-only id throws IllegalArgumentException before any payload is
        // built or sent.
        require(roomId.isNotBlank()) { "roomId required" }
        require(streamId.isNotBlank()) { "streamId required" }
        // Only two arguments are passed, so candidate and screen_type go out as null entries.
        val payload = RTMPayloads.screenShareStart(roomId, streamId)
        rtm.send(EVENT.SCREENSHARE_START, payload)
        // The returned map is the same instance that was handed to send.
        return payload
    }

    override fun stop(
        roomId: String,
        streamId: String
    ) : Map<String, String>
    {
        require(roomId.isNotBlank()) { "roomId required" }
        require(streamId.isNotBlank()) { "streamId required" }
        val payload = RTMPayloads.screenShareStop(roomId, streamId)
        rtm.send(EVENT.SCREENSHARE_STOP, payload)
        return payload
    }
}
