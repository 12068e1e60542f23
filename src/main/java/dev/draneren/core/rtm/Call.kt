/*
 * Declares call signalling for inviting, accepting and rejecting a room call, each returning a
 * string map.
 */
package dev.draneren.core.rtm

interface Call {
    fun invite(targetUserId: String, roomId: String, callerName: String = "HOST"): Map<String, String>

    fun accept(roomId: String, callerId: String, userId: String): Map<String, String>

    fun reject(roomId: String, callerId: String, userId: String): Map<String, String>
}
