/*
 * Declares muting and kicking a target user in a room, each returning a string map.
 */
package dev.draneren.core.rtm

interface Moderation {
    fun muteUser(roomId: String, targetUserId: String): Map<String, String>

    fun kickUser(roomId: String, targetUserId: String): Map<String, String>
}
