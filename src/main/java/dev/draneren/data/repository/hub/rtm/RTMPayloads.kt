/*
 * Builds the key/value payloads for RTM events, with one factory per kind of event. Each factory
 * returns a read-only map from mapOf. Its keys are fixed snake_case strings, and its values are
 * the arguments unchanged, in argument order. ScreenShareAction and UserAction call these
 * factories and hand the result to RTM.send.
 */
package dev.draneren.data.repository.hub.rtm

/**
 * Centralized payload factories for RTM events.
 */
object RTMPayloads {

    /**
     * Carries only room_id, the same single-key shape that roomLeave and typing produce.
     */
    fun roomJoin(roomId: String): Map<String, String> =
        mapOf("room_id" to roomId)

    fun roomLeave(
        roomId: String
    ): Map<String, String> =
        mapOf("room_id" to roomId)

    /**
     * The participants list is stored as the value itself, not flattened. For example,
     * roomStateSync("r1", listOf("a", "b")) yields room_id to "r1" and participants to [a, b].
     */
    fun roomStateSync(
        roomId: String,
        participants: List<String>
    ): Map<String, Any> =
        mapOf(
            "room_id" to roomId,
            "participants" to participants
        )

    /**
     * Nullable fields stay in the map as keys with null values rather than being dropped. For
     * example, attachment("f1", "a.png", 2048, "image/png") yields six entries, with url and
     * thumbnail_url set to null, and size stays a Long.
     */
    fun attachment(
        file_id: String,
        name: String,
        size: Long,
        mime_type: String,
        url: String? = null,
        thumbnail_url: String? = null
    ): Map<String, Any?> = mapOf(
        "file_id" to file_id,
        "name" to name,
        "size" to size,
        "mime_type" to mime_type,
        "url" to url,
        "thumbnail_url" to thumbnail_url
    )

    fun chatMessage(
        roomId: String,
        messageId: String,
        message: String
    ): Map<String, String> =
        mapOf(
            "room_id" to roomId,
            "message_id" to messageId,
            "message" to message
        )

    fun chatDelete(
        roomId: String,
        messageId: String
    ): Map<String, String> =
        mapOf(
            "room_id" to roomId,
            "message_id" to messageId
        )

    fun reactionAdd(
        roomId: String,
        messageId: String,
        reaction: String
    ): Map<String, String> =
        mapOf(
            "room_id" to roomId,
            "message_id" to messageId,
            "reaction" to reaction
        )

    fun typing(roomId: String): Map<String, String> =
        mapOf("room_id" to roomId)

    /**
     * signalAnswer builds exactly the same three keys, so the map alone does not distinguish an
     * offer from an answer.
     */
    fun signalOffer(
        roomId: String,
        targetUserId: String,
        sdp: String
    ): Map<String, String> = mapOf(
        "room_id" to roomId,
        "target_user_id" to targetUserId,
        "sdp" to sdp
    )

    fun signalAnswer(
        roomId: String,
        targetUserId: String,
        sdp: String
    ): Map<String, String> = mapOf(
        "room_id" to roomId,
        "target_user_id" to targetUserId,
        "sdp" to sdp
    )

    /**
     * sdp_mid may be null and is still present as a key, while sdp_mline_index stays an Int, so
     * the value type widens to Any?.
     */
    fun signalIce(
        roomId: String,
        targetUserId: String,
        candidate: String,
        sdpMid: String?,
        sdpMLineIndex: Int
    ): Map<String, Any?> = mapOf(
        "room_id" to roomId,
        "target_user_id" to targetUserId,
        "candidate" to candidate,
        "sdp_mid" to sdpMid,
        "sdp_mline_index" to sdpMLineIndex
    )

    /**
     * candidate and screenType default to null. A two-argument call, as ScreenShareAction.start
     * makes, therefore yields four entries, two of them null.
     */
    fun screenShareStart(
        roomId: String,
        streamId: String,
        candidate: String? = null,
        screenType: String? = null
    ): Map<String, String?> = mapOf(
        "room_id" to roomId,
        "stream_id" to streamId,
        "candidate" to candidate,
        "screen_type" to screenType

    )

    fun screenShareStop(
        roomId: String,
        streamId: String
    ): Map<String, String> =
        mapOf(
            "room_id" to roomId,
            "stream_id" to streamId
        )

    fun raiseHand(
        roomId: String,
        raised: Boolean
    ): Map<String, Any> = mapOf(
        "room_id" to roomId,
        "raised" to raised
    )

    /**
     * The timestamp comes from the caller, because no clock is read here, and it is kept as a
     * Long. callReject follows the same rule.
     */
    fun callInvite(
        roomId: String,
        callId: String,
        targetUserId: String,
        callType: String,
        timestamp: Long
    ): Map<String, Any> =
        mapOf(
            "room_id" to roomId,
            "call_id" to callId,
            "target_user_id" to targetUserId,
            "call_type" to callType,
            "timestamp" to timestamp
        )

    fun callReject(
        roomId: String,
        callId: String,
        reason: String,
        timestamp: Long
    ): Map<String, Any> =
        mapOf(
            "room_id" to roomId,
            "call_id" to callId,
            "reason" to reason,
            "timestamp" to timestamp
        )

    /**
     * Records one chosen option per call, and nothing here checks that the option belongs to the
     * poll.
     */
    fun poll(
        roomId: String,
        pollId: String,
        optionId: String
    ): Map<String, String> =
        mapOf(
            "room_id" to roomId,
            "poll_id" to pollId,
            "option_id" to optionId
        )

    fun presence(
        roomId: String,
        status: String,
        state: String
    ): Map<String, String> =
        mapOf(
            "room_id" to roomId,
            "status" to status,
            "state" to state
        )

    /**
     * reason has a default, so the reason key is present even when the caller omits it. userLeft
     * has the same shape.
     */
    fun userJoined(
        roomId: String,
        reason: String = ""
    ): Map<String, String> =
        mapOf(
            "room_id" to roomId,
            "reason" to reason
        )

    fun userLeft(
        roomId: String,
        reason: String = ""
    ): Map<String, String> =
        mapOf(
            "room_id" to roomId,
            "reason" to reason
        )
}
