/*
 * Declares a realtime messaging client with connection control, event sending, listener
 * registration and grouped feature interfaces.
 */
package dev.draneren.core.rtm

import org.json.JSONObject

interface RTM {
    /**
     * connect returns an RTM, so a call can be chained straight after connecting.
     */
    suspend fun connect(): RTM

    fun isConnected(): Boolean

    fun disconnect()

    /**
     * When payload is omitted, an empty map is sent.
     */
    fun send(event: EVENT, payload: Map<String, *> = emptyMap<String, Any>()): Pair<Boolean?, JSONObject?>
    
    fun on(event: EVENT, callback: (JSONObject?) -> Unit)
    
    fun off(event: EVENT, callback: (JSONObject?) -> Unit)
    
    fun emit(event: EVENT, payload: JSONObject?)
    
    val roomName: String
    val identity: String?
    val call: Call
    val chat: Chat
    val attachment: Attachment
    val moderation: Moderation
    val screenShare: ScreenShare
    val userAction: User
}
