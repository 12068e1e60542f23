package dev.draneren.data.repository.network

import android.util.Base64
import dev.draneren.domain.models.request.AuthRequest
import dev.draneren.domain.models.response.TokenResponse
import dev.draneren.utils.PreferenceManager
import dev.draneren.utils.SessionManager
import org.json.JSONObject

class Auth(
    private val repository: ApiRepository = ApiRepository(),
    private val prefs: PreferenceManager
) {

    private companion object {
        const val EXPIRY_BUFFER_MS = 30_000L
    }

    private suspend fun login(request: AuthRequest): Result<TokenResponse> {
        return repository.login(request)
    }

    suspend fun ensureAuth(
        user: String,
        password: String
    ) {
        val token = prefs.getString("user_token")
        // A stored token is reused without a network call while its expiry, less the buffer, is
        // still ahead; otherwise (none stored, expired or unreadable) login runs and stores a new one.
        if (!token.isNullOrEmpty() && jwtExpiryMillis(token) - EXPIRY_BUFFER_MS > System.currentTimeMillis()) {
            SessionManager.authToken = token
            return
        }

        val result = login(
            AuthRequest(
                login = user,
                password = password
            )
        )

        result
            .onSuccess {
                SessionManager.authToken = it.token
                prefs.putString("user_token", it.token)
            }
            .onFailure {
                // Every login failure is thrown from ensureAuth as an Exception with this fixed
                // message.
                throw Exception("Authentication failed")
            }
    }

    // The JWT "exp" claim is in seconds; returns 0 when the token cannot be parsed.
    private fun jwtExpiryMillis(token: String): Long {
        return try {
            val parts = token.split(".")
            // A JWT needs header, payload and signature; any other count yields 0.
            if (parts.size != 3) return 0L
            val payloadStr = String(
                Base64.decode(parts[1], Base64.URL_SAFE or Base64.NO_PADDING or Base64.NO_WRAP),
                Charsets.UTF_8
            )
            // A payload without exp also yields 0; exp 1700 becomes 1700000 ms.
            JSONObject(payloadStr).optLong("exp", 0L) * 1000
        } catch (e: Exception) {
            0L
        }
    }
}
