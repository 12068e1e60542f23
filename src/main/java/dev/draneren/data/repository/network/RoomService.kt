/*
 * Wraps ApiRepository room calls and turns token responses into plain token strings. The host flow
 * in createRoomAndToken records the name, creates the room, then requests a host token. The guest
 * flow in joinRoomToken requests a guest token instead. Token failures come back as Result
 * failures, but room creation errors are thrown unless the caller ignores them.
 */
package dev.draneren.data.repository.network

import dev.draneren.domain.models.request.CreateRoomRequest
import dev.draneren.domain.models.request.RoomAndIdentityRequest
import dev.draneren.domain.models.request.RoomClearRequest
import dev.draneren.domain.models.request.RoomCreateRequest
import dev.draneren.domain.models.request.RoomRequest
import dev.draneren.domain.models.response.ClientRoomTokenHostResponse
import dev.draneren.domain.models.response.CreateRoomResponse


class RoomService(val repository: ApiRepository){

    /**
     * Holds the name from the latest createRoomAndToken call and stays empty until then.
     */
    var roomName:String = ""
    private suspend fun create(request: CreateRoomRequest): Result<CreateRoomResponse> {
        // An empty name fails here without a network call; a name of only spaces passes, since
        // isEmpty checks length alone.
        if (request.room_name.isEmpty()) {
            return Result.failure(IllegalArgumentException("Room name cannot be empty"))
        }
        return repository.create(request)
    }

    /*
    Requests a host token for the given room
    */
    suspend fun hostToken(request: RoomCreateRequest): Result<ClientRoomTokenHostResponse> {
        return repository.createTokenHost(request)
    }

    suspend fun clearRoom(request: RoomClearRequest): Result<ClientRoomTokenHostResponse> {
        return repository.clearRoom(request)
    }

    suspend fun kickParticipant(request: RoomAndIdentityRequest): Result<ClientRoomTokenHostResponse> {
        return repository.kickParticipant(request)
    }

    suspend fun muteParticipant(request: RoomAndIdentityRequest): Result<ClientRoomTokenHostResponse> {
        return repository.muteParticipant(request)
    }

    private suspend fun guestToken(request: RoomRequest): Result<ClientRoomTokenHostResponse> {
        return repository.guestToken(request)
    }


    suspend fun createRoomAndToken(roomName:String, maxParticipant:Int, mode:String, ignoreRoomCreationError:Boolean = false): Result<String> {
        // Set before creation is tried, so the name is kept even when creation fails or throws.
        this.roomName = roomName
        val roomCreateRequest = CreateRoomRequest(roomName, maxParticipant, mode)
        val  createRoomResponse = create(roomCreateRequest)

        // With the flag set, a failed create is passed over and the host token is still requested.
        if (!ignoreRoomCreationError){
            createRoomResponse.exceptionOrNull()?.let {
                // Creation failure is thrown, not returned as a Result; a failure with a null
                // message becomes "Room creation failed".
                throw Exception(it.message ?: "Room creation failed")
            }
        }
        val tokenResponse = hostToken(RoomCreateRequest(roomName))
        return if (tokenResponse.isSuccess){
            val tokenSuccessResponse = tokenResponse.getOrThrow()
            val tokenAvailable = tokenSuccessResponse.token
            // A null, empty or whitespace-only token counts as a failure.
            if (!tokenAvailable.isNullOrBlank()){
                Result.success(tokenAvailable)
            } else {
                Result.failure(Exception("Token not available"))
            }
        }
        else {
            // The !! holds because a failed Result always carries its exception.
            Result.failure(tokenResponse.exceptionOrNull()!!)
        }

    }

    /**
     * Unwraps the token the same way as createRoomAndToken, but through the guest token call with
     * the app id.
     */
    suspend fun joinRoomToken(roomName:String, appId:String): Result<String> {
        val roomRequest = RoomRequest(roomName, appId)
        val tokenResponse = guestToken(roomRequest)
        return if (tokenResponse.isSuccess){
            val tokenSuccessResponse = tokenResponse.getOrThrow()
            val tokenAvailable = tokenSuccessResponse.token
            if(!tokenAvailable.isNullOrBlank()){
                Result.success(tokenAvailable)
            } else{
                Result.failure(Exception("Token not available"))
            }
        }
        else{
            Result.failure(tokenResponse.exceptionOrNull()!!)
        }

    }


}
