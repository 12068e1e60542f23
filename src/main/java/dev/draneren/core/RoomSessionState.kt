/*
 * Connection phases a RoomSession reports through sessionState and observeState.
 */
package dev.draneren.core

enum class RoomSessionState {
    CONNECTING,
    CONNECTED,
    RECONNECTING,
    RECONNECTED,
    DISCONNECTING,
    DISCONNECTED,
    ERROR
}
