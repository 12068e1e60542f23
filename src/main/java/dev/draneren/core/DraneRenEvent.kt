/*
 * Defines the closed set of room events that RoomSession.observeEvents emits; because the class is
 * sealed, a when over it can cover every case without an else branch. Participant cases carry the
 * affected participant, while the object cases carry no data.
 */
package dev.draneren.core

import dev.draneren.android.events.DisconnectReason
import dev.draneren.android.room.participant.Participant

sealed class DraneRenEvent {
    object Connected : DraneRenEvent()

    /**
     * Unlike the other payload cases this is a plain class, so it has no generated equals or copy;
     * error may be null, reason may not.
     */
    class Disconnected(
        val error: Exception?,
        val reason: DisconnectReason
    ) : DraneRenEvent()
    object Reconnecting : DraneRenEvent()

    object Reconnected : DraneRenEvent()
    data class ParticipantConnected(
        val participant: Participant
    ) : DraneRenEvent()

    data class ParticipantDisconnected(
        val participant: Participant
    ) : DraneRenEvent()

    object TrackSubscribed : DraneRenEvent()

    object TrackUnsubscribed : DraneRenEvent()
    data class TrackPublished(
        val participant: Participant
    ) : DraneRenEvent()

    data class TrackUnpublished(
        val participant: Participant
    ) : DraneRenEvent()


    object DataReceived : DraneRenEvent()

    object ActiveSpeakersChanged : DraneRenEvent()
    object ConnectionQualityChanged : DraneRenEvent()

    data class Error(val message: String) : DraneRenEvent()
}
