/*
 * Declares the backend endpoints as Retrofit suspend functions, which RetrofitClient turns into
 * HTTP calls with Gson-converted JSON bodies. Methods returning a model type directly throw on a
 * non-2xx status. Upload and download return a Response wrapper, so their callers must check the
 * status themselves.
 */
package dev.draneren.apiService

import dev.draneren.domain.models.request.AuthRequest
import dev.draneren.domain.models.request.CallActionRequest
import dev.draneren.domain.models.request.CallEndRequest
import dev.draneren.domain.models.request.CallIdForRequest
import dev.draneren.domain.models.request.CallJoinRequest
import dev.draneren.domain.models.request.CreateRoomRequest
import dev.draneren.domain.models.request.RoomAndIdentityRequest
import dev.draneren.domain.models.request.RoomClearRequest
import dev.draneren.domain.models.request.RoomCreateRequest
import dev.draneren.domain.models.request.RoomRequest
import dev.draneren.domain.models.request.StartCallRequest
import dev.draneren.domain.models.response.CallStartResponse
import dev.draneren.domain.models.response.ClientRoomTokenHostResponse
import dev.draneren.domain.models.response.CreateRoomResponse
import dev.draneren.domain.models.response.TokenResponse
import dev.draneren.domain.models.response.UploadResponse
import okhttp3.MultipartBody
import okhttp3.RequestBody
import okhttp3.ResponseBody
import retrofit2.Response
import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.Multipart
import retrofit2.http.POST
import retrofit2.http.Part
import retrofit2.http.Path
import retrofit2.http.Streaming

/** DraneRen backend API service. */
interface ApiService {

    /**
     * Paths have no leading slash, so Retrofit appends them to the base URL's own path instead of
     * replacing it.
     */
    @POST("client/auth/session")
    suspend fun login(@Body request: AuthRequest): TokenResponse

    @POST("rooms/token/guest")
    suspend fun roomTokenGuest(@Body response: RoomRequest): ClientRoomTokenHostResponse

    @POST("client/calls/start")
    suspend fun callStart(@Body response: StartCallRequest): CallStartResponse

    @POST("client/calls/token")
    suspend fun callHostToken(@Body response: CallIdForRequest): TokenResponse

    @POST("call/guest/token")
    suspend fun callGuestToken(@Body response: CallJoinRequest): ClientRoomTokenHostResponse

    @POST("client/calls/end")
    suspend fun callEnd(@Body response: CallEndRequest): ClientRoomTokenHostResponse

    @POST("client/video-hub/end")
    suspend fun clearRoom(@Body request: RoomClearRequest): ClientRoomTokenHostResponse

    /**
     * callId is URL-encoded into the {call_id} segment. This method and the video-off, screen-off
     * and kick methods share one body type and differ only by path.
     */
    @POST("client/calls/{call_id}/mute")
    suspend fun mute(
        @Path("call_id") callId: String,
        @Body response: CallActionRequest
    ): ClientRoomTokenHostResponse

    @POST("client/calls/{call_id}/video-off")
    suspend fun videoOff(
        @Path("call_id") callId: String,
        @Body response: CallActionRequest
    ): ClientRoomTokenHostResponse

    @POST("client/calls/{call_id}/screen-off")
    suspend fun screenOff(
        @Path("call_id") callId: String,
        @Body response: CallActionRequest
    ): ClientRoomTokenHostResponse

    @POST("client/calls/{call_id}/kick")
    suspend fun kick(
        @Path("call_id") callId: String,
        @Body response: CallActionRequest
    ): ClientRoomTokenHostResponse

    /**
     * Unlike kick, which puts the call in the path, this method and muteParticipant send room and
     * identity together in the body.
     */
    @POST("client/rooms/va/kick")
    suspend fun kickParticipant(
        @Body request: RoomAndIdentityRequest
    ): ClientRoomTokenHostResponse


    @POST("client/video-hub/mute")
    suspend fun muteParticipant(
        @Body request: RoomAndIdentityRequest
    ): ClientRoomTokenHostResponse

    @POST("client/create/rooms")
    suspend fun createRoom(
        @Body request: CreateRoomRequest
    ): CreateRoomResponse

    @POST("client/rooms/token/host")
    suspend fun createTokenHost(
        @Body request: RoomCreateRequest
    ): ClientRoomTokenHostResponse

    @Multipart
    @POST("attachments/upload")
    suspend fun upload(
        @Part file: MultipartBody.Part,
        @Part("room_id") room: RequestBody
    ): Response<UploadResponse>

    @Streaming
    @GET("attachments/{id}/download")
    suspend fun download(
        @Path("id") attachmentId: String
    ): Response<ResponseBody>
}
