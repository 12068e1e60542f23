/*
 * Declares room user actions: poll votes, presence updates, and join or leave notices whose reason
 * defaults to empty.
 */
package dev.draneren.core.rtm

interface User {
    fun poll(roomId: String, pollId: String, optionId: String)

    fun presence(roomId: String, status: String, state: String)

    fun userJoined(roomId: String, reason: String = "")

    fun userLeft(roomId: String, reason: String = "")
}
