/*
 * Sends chat and room events over RTM: plain and rich messages, typing start and stop, deletes,
 * raised hands and reactions. Every method checks roomId with require first, so a blank id throws
 * before anything is sent, and the payloads are built by RTMPayloads helpers. The caller supplies
 * messageId and gets it back unchanged, so it can be matched to later deletes or reactions.
 */
package dev.draneren.data.repository.hub.rtm

import dev.draneren.core.rtm.Chat
import dev.draneren.core.rtm.EVENT
import dev.draneren.core.rtm.RTM
import org.json.JSONObject

internal class ChatAction(
    private val rtm: RTM,
    val roomId: String
) : Chat {
    override fun send(
        roomId: String,
        message: String,
        messageId: String,
    ): String {
        require(roomId.isNotBlank()) { "roomId required" }
        require(message.isNotBlank()) { "Message required" }
        rtm.send(
            EVENT.CHAT_MESSAGE,
            RTMPayloads.chatMessage(
                roomId = roomId, messageId = messageId, message = message
            )
        )
        // The result of rtm.send is not checked, and the id comes back either way.
        return messageId
    }

    override fun sendRichMessage(
        roomId: String,
        payload: Map<String, Any>,
        messageId: String
    ): String {
        require(roomId.isNotBlank()) { "roomId required" }
        require(payload.isNotEmpty()) { "payload required" }

        // The map is turned into a JSON string and sent as the text of an ordinary chat message,
        // so receivers have to parse it; for example, mapOf("type" to "poll") is sent as
        // {"type":"poll"}.
        val json = JSONObject(payload)
        val message = json.toString()
        rtm.send(
            EVENT.CHAT_MESSAGE,
            RTMPayloads.chatMessage(
                roomId = roomId, messageId = messageId, message = message
            )
        )
        return messageId
    }

    override fun sendRichMessage(
        roomId: String,
        payload: JSONObject,
        messageId: String
    ): String {
        require(roomId.isNotBlank()) { "roomId required" }
        // Unlike the map overload, an empty JSONObject is not rejected and is sent as {}.
        val message = payload.toString()
        rtm.send(
            EVENT.CHAT_MESSAGE, RTMPayloads.chatMessage(
                roomId = roomId, messageId = messageId, message = message
            )
        )
        return messageId
    }

    override fun typingStart(roomId: String) {
        require(roomId.isNotBlank()) { "roomId required" }
        // Typing start and stop use the same payload builder and differ only in the event.
        rtm.send(EVENT.TYPING_START, RTMPayloads.typing(roomId))
    }

    override fun typingStop(roomId: String) {
        require(roomId.isNotBlank()) { "roomId required" }
        rtm.send(EVENT.TYPING_STOP, RTMPayloads.typing(roomId))
    }

    override fun deleteMessage(
        roomId: String, messageId: String
    ) {
        require(roomId.isNotBlank()) { "roomId required" }
        require(messageId.isNotBlank()) { "messageId required" }
        rtm.send(EVENT.CHAT_MESSAGE_DELETE, RTMPayloads.chatDelete(roomId, messageId))
    }

    override fun raiseHand(roomId: String, raised: Boolean) {
        require(roomId.isNotBlank()) { "roomId required" }
        rtm.send(EVENT.RAISE_HAND, RTMPayloads.raiseHand(roomId, raised))
    }

    override fun reactionAdd(roomId: String, messageId: String, reaction: String) {
        require(roomId.isNotBlank()) { "roomId required" }
        rtm.send(EVENT.REACTION_ADD, RTMPayloads.reactionAdd(roomId, messageId, reaction))
    }
}
