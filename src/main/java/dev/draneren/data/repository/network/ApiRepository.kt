/*
 * Turns each backend call made through RetrofitClient into a Kotlin Result, so callers branch on
 * success or failure instead of catching exceptions. Most methods wrap one call on
 * RetrofitClient.api and pass any thrown exception into the failure unchanged. The token methods
 * also inspect the response body and fail when it carries an error text or lacks a token. The
 * create method unpacks an HttpException into its raw error body, while the attachment methods
 * read a Retrofit Response and check its status and body before succeeding. The class holds no
 * state, so its calls need no particular order.
 */
package dev.draneren.data.repository.network

import android.util.Log

import dev.draneren.apiService.ApiException
import dev.draneren.apiService.RetrofitClient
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

import retrofit2.HttpException

class ApiRepository {

    /**
     * Any exception from the call, including an HTTP error status, becomes the failure as is; the
     * body is not checked for an error or a missing token, unlike callHostToken, which returns the
     * same type.
     */
    suspend fun login(request: AuthRequest): Result<TokenResponse> {
        return try {
            val response = RetrofitClient.api.login(request)
            Result.success(response)
        } catch (e: Exception) {
            Result.failure(e)
        }
    }

    suspend fun create(request: CreateRoomRequest): Result<CreateRoomResponse> {
        return try {
            val response = RetrofitClient.api.createRoom(request)
            Result.success(response)
        } catch (e: HttpException) {
            // With no response or no error body, errorBody stays null and the fixed message below
            // is used instead.
            val errorBody = e.response()?.errorBody()?.string()
            Log.e("API", "Error: $errorBody")
            // The failure carries only the server's error text, so the HTTP status code of the
            // HttpException is dropped, unlike upload and download, which keep it in ApiException.
            Result.failure(Exception(errorBody ?: "Unknown error"))
        } catch(e: Exception) {
            Result.failure(e)
        }
    }

    suspend fun createTokenHost(request: RoomCreateRequest): Result<ClientRoomTokenHostResponse> {
        return try {
            val response = RetrofitClient.api.createTokenHost(request)
            when {
                // The error check runs first, so a reply with both an error text and a token still
                // fails with that error text; blank counts as missing, so error " " with token
                // "abc" falls through to the token check and succeeds.
                !response.error.isNullOrBlank() ->
                    Result.failure(Exception(response.error))

                // Because of this check, a success from this method always holds a non-blank
                // token.
                response.token.isNullOrBlank() ->
                    Result.failure(Exception("Token not available"))

                else ->
                    Result.success(response)
            }
        } catch (e: Exception) {
            Result.failure(e)
        }
    }

    suspend fun clearRoom(request: RoomClearRequest): Result<ClientRoomTokenHostResponse> {
        return try {
            val response = RetrofitClient.api.clearRoom(request)
            Result.success(response)
        } catch (e: Exception) {
            Result.failure(e)
        }
    }

    suspend fun kickParticipant(request: RoomAndIdentityRequest): Result<ClientRoomTokenHostResponse> {
        return try {
            val response = RetrofitClient.api.kickParticipant(request)
            Result.success(response)
        } catch (e: Exception) {
            Result.failure(e)
        }
    }

    suspend fun muteParticipant(request: RoomAndIdentityRequest): Result<ClientRoomTokenHostResponse> {
        return try {
            val response = RetrofitClient.api.muteParticipant(request)
            Result.success(response)
        } catch (e: Exception) {
            Result.failure(e)
        }
    }

    /**
     * Applies the same error-then-token checks as createTokenHost, this time to the guest token
     * reply.
     */
    suspend fun guestToken(request: RoomRequest): Result<ClientRoomTokenHostResponse> {
        return try {
            val response = RetrofitClient.api.roomTokenGuest(request)
            when {
                !response.error.isNullOrBlank() ->
                    Result.failure(Exception(response.error))

                response.token.isNullOrBlank() ->
                    Result.failure(Exception("Token not available"))

                else ->
                    Result.success(response)
            }
        } catch (e: Exception) {
            Result.failure(e)
        }
    }

    // region Calls

    suspend fun callStart(request: StartCallRequest): Result<CallStartResponse> =
        try {
            // There is no body check here: anything the server returns counts as success as long
            // as the call does not throw.
            Result.success(RetrofitClient.api.callStart(request))
        } catch (e: Exception) {
            Result.failure(e)
        }

    suspend fun callHostToken(request: CallIdForRequest): Result<TokenResponse> =
        try {
            val response = RetrofitClient.api.callHostToken(request)
            // Applies the same checks as the room token methods to a TokenResponse, so a success
            // here always has a non-blank token.
            when {
                !response.error.isNullOrBlank() -> Result.failure(Exception(response.error))
                response.token.isNullOrBlank()  -> Result.failure(Exception("Token not available"))
                else                            -> Result.success(response)
            }
        } catch (e: Exception) {
            Result.failure(e)
        }

    suspend fun callGuestToken(request: CallJoinRequest): Result<ClientRoomTokenHostResponse> =
        try {
            val response = RetrofitClient.api.callGuestToken(request)
            when {
                !response.error.isNullOrBlank() -> Result.failure(Exception(response.error))
                response.token.isNullOrBlank()  -> Result.failure(Exception("Token not available"))
                else                            -> Result.success(response)
            }
        } catch (e: Exception) {
            Result.failure(e)
        }

    suspend fun callEnd(request: CallEndRequest): Result<ClientRoomTokenHostResponse> =
        try {
            Result.success(RetrofitClient.api.callEnd(request))
        } catch (e: Exception) {
            Result.failure(e)
        }

    /**
     * The call id travels as its own argument beside the request body; videoOff, screenOff and
     * kick follow the same shape.
     */
    suspend fun mute(
        callId: String,
        request: CallActionRequest
    ): Result<ClientRoomTokenHostResponse> =
        try {
            Result.success(RetrofitClient.api.mute(callId, request))
        } catch (e: Exception) {
            Result.failure(e)
        }

    suspend fun videoOff(
        callId: String,
        request: CallActionRequest
    ): Result<ClientRoomTokenHostResponse> =
        try {
            Result.success(RetrofitClient.api.videoOff(callId, request))
        } catch (e: Exception) {
            Result.failure(e)
        }

    suspend fun screenOff(
        callId: String,
        request: CallActionRequest
    ): Result<ClientRoomTokenHostResponse> =
        try {
            Result.success(RetrofitClient.api.screenOff(callId, request))
        } catch (e: Exception) {
            Result.failure(e)
        }

    suspend fun kick(
        callId: String,
        request: CallActionRequest
    ): Result<ClientRoomTokenHostResponse> =
        try {
            Result.success(RetrofitClient.api.kick(callId, request))
        } catch (e: Exception) {
            Result.failure(e)
        }

    // endregion


    // region Attachments

    suspend fun upload(file: MultipartBody.Part, roomId: RequestBody): Result<UploadResponse> = try {
        // attachmentApi returns a Response here, so a non-2xx status arrives as a value to check
        // rather than as a thrown exception.
        val response = RetrofitClient.attachmentApi.upload(file, roomId)
        if (response.isSuccessful) {
            val body: UploadResponse? = response.body()
            // A successful status with no body still fails, with a fixed message.
            if (body != null) Result.success(body) else Result.failure(Exception("Empty response from server"))
        } else {
            // The server's error text is used first; with no error body, the message falls back to
            // the status code, so a 413 reply gives "Upload failed (413)".
            val errorMessage = response.errorBody()?.string() ?: "Upload failed (${response.code()})"
            // ApiException keeps the status code with the message, which separates HTTP error
            // replies from the exceptions caught below.
            Result.failure(ApiException(errorMessage, response.code()))
        }
    } catch (e: Exception) {
        // Exceptions thrown before any response exists, such as an IOException from the network,
        // end up here unwrapped.
        Result.failure(e)
    }

    suspend fun download(attachmentId: String): Result<ResponseBody> = try {
        val response = RetrofitClient.attachmentApi.download(attachmentId)
        if (response.isSuccessful) {
            // The ResponseBody is handed to the caller unread, so reading and closing it is left
            // to the caller.
            val body = response.body()
            if (body != null) Result.success(body) else Result.failure(Exception("Empty response from server"))
        } else {
            // The same fallback rule as upload applies, so with no error body a 404 becomes
            // "Download failed (404)".
            val errorMessage = response.errorBody()?.string() ?: "Download failed (${response.code()})"
            Result.failure(ApiException(errorMessage, response.code()))
        }
    } catch (e: Exception) {
        Result.failure(e)
    }

    // endregion
}
