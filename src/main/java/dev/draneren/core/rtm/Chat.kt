/*
 * Declares room chat actions: plain and rich messages, typing start and stop, message deletion,
 * hand raising and reactions.
 */
package dev.draneren.core.rtm

import java.util.UUID
import org.json.JSONObject

interface Chat {
    /**
     * When messageId is omitted, each call gets a fresh random UUID, so omitted ids differ from
     * send to send.
     */
    fun send(roomId: String, message: String, messageId: String = UUID.randomUUID().toString()): String
    
    fun sendRichMessage(roomId: String, payload: Map<String, Any>, messageId: String = UUID.randomUUID().toString()): String
    
    fun sendRichMessage(roomId: String, payload: JSONObject, messageId: String = UUID.randomUUID().toString()): String
    
    fun typingStart(roomId: String)

    fun typingStop(roomId: String)

    fun deleteMessage(roomId: String, messageId: String)

    fun raiseHand(roomId: String, raised: Boolean)

    fun reactionAdd(roomId: String, messageId: String, reaction: String)
}
