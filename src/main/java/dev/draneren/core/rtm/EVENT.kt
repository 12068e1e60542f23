/*
 * Pairs each event kind with its wire name for sending and subscribing, and turns wire names back
 * into constants.
 */
package dev.draneren.core.rtm

enum class EVENT(val value: String) {
    ALL("*"),
    USER_JOINED("user.joined"),
    USER_LEFT("user.left"),
    ROOM_JOIN("room.join"),
    ROOM_LEAVE("room.leave"),
    ROOM_STATE_SYNC("room.state.sync"),
    CHAT_MESSAGE("chat.message"),
    CHAT_ATTACHMENT("chat.attachment"),
    CHAT_MESSAGE_DELETE("chat.message.delete"),
    REACTION_ADD("reaction.add"),
    TYPING_START("typing.start"),
    TYPING_STOP("typing.stop"),
    USER_MUTE("user.mute"),
    USER_KICK("user.kick"),
    SIGNAL_OFFER("signal.offer"),
    SIGNAL_ANSWER("signal.answer"),
    SIGNAL_ICE("signal.ice"),
    SCREENSHARE_START("screenshare.start"),
    SCREENSHARE_STOP("screenshare.stop"),
    RAISE_HAND("raise.hand"),
    CALL_INVITE("call.invite"),
    CALL_ACCEPT("call.accept"),
    CALL_REJECT("call.reject"),
    PRESENCE_UPDATE("presence.update"),
    POLL_VOTE("poll.vote");

    /**
     * toString returns the wire name rather than the constant name, so string interpolation of
     * CHAT_MESSAGE gives "chat.message".
     */
    override fun toString(): String = value

    companion object {
        /**
         * Lookup table keyed by wire name, built once from all entries; every shown name is
         * distinct, so no entry is lost.
         */
        private val map = entries.associateBy { it.value }
        /**
         * Returns null for a null or unknown name; for example, from("x") gives null and
         * from("user.kick") gives USER_KICK.
         */
        fun from(value: String?): EVENT? = value?.let { map[it] }
        
        /**
         * Unlike from, throws IllegalArgumentException for an unknown name instead of returning
         * null.
         */
        fun require(value: String): EVENT = 
            map[value] ?: throw IllegalArgumentException("Unknown event: $value")
    }
}
