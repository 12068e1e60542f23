/*
 * Forwards call operations to an ApiRepository and returns each Result unchanged: starting a call,
 * getting host and guest tokens, ending a call, and per-participant mute, video-off, screen-off
 * and kick. Beyond that repository it keeps no state and sets no order of calls.
 */
package dev.draneren.data.repository.network

import dev.draneren.domain.models.request.CallActionRequest
import dev.draneren.domain.models.request.CallEndRequest
import dev.draneren.domain.models.request.CallIdForRequest
import dev.draneren.domain.models.request.CallJoinRequest
import dev.draneren.domain.models.request.StartCallRequest
import dev.draneren.domain.models.response.CallStartResponse
import dev.draneren.domain.models.response.ClientRoomTokenHostResponse
import dev.draneren.domain.models.response.TokenResponse

/**
 * Unless a repository is passed in, each instance builds its own ApiRepository; passing one lets
 * several services share it.
 */
class CallService(
    val repository: ApiRepository = ApiRepository(),
) {
    suspend fun callStart(request: StartCallRequest): Result<CallStartResponse> {
        return repository.callStart(request)
    }

    suspend fun hostToken(request: CallIdForRequest): Result<TokenResponse> {
        return repository.callHostToken(request)
    }

    suspend fun callGuestToken(request: CallJoinRequest): Result<ClientRoomTokenHostResponse> {
        return repository.callGuestToken(request)
    }

    suspend fun callEnd(request: CallEndRequest): Result<ClientRoomTokenHostResponse> {
        return repository.callEnd(request)
    }

    /**
     * mute, videoOff, screenOff and kick take callId apart from the request body and, like
     * callEnd, yield ClientRoomTokenHostResponse.
     */
    suspend fun mute(callId: String, request: CallActionRequest): Result<ClientRoomTokenHostResponse> {
        return repository.mute(callId, request)
    }

    suspend fun videoOff(callId: String, request: CallActionRequest): Result<ClientRoomTokenHostResponse> {
        return repository.videoOff(callId, request)
    }

    suspend fun screenOff(callId: String, request: CallActionRequest): Result<ClientRoomTokenHostResponse> {
        return repository.screenOff(callId, request)
    }

    suspend fun kick(callId: String, request: CallActionRequest): Result<ClientRoomTokenHostResponse> {
        return repository.kick(callId, request)
    }
}
