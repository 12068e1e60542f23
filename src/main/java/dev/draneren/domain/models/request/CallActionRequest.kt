/*
 * Names a participant identity plus mute and disable flags, both false unless set.
 */
package dev.draneren.domain.models.request

data class CallActionRequest(
    val identity: String,
    val mute: Boolean = false,
    val disable: Boolean = false
)
