/*
 * Extends a base participant with suspending mute and kick actions, each keyed by an identity
 * string.
 */
package dev.draneren.core.remote

import dev.draneren.core.baseParticipant.BaseParticipant

interface RemoteItem : BaseParticipant {
    suspend fun mute(identity: String)
    suspend fun kick(identity: String)
}
