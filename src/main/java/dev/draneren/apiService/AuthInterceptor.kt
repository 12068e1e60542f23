package dev.draneren.apiService

import dev.draneren.utils.SessionManager
import okhttp3.Interceptor
import okhttp3.Response

/**
 * Adds SessionManager's headers to every request, and the bearer token once one is held.
 */
class AuthInterceptor : Interceptor {
    override fun intercept(chain: Interceptor.Chain): Response {
        val request = chain.request().newBuilder()
        SessionManager.getHeaders().forEach { (key, value) -> request.header(key, value) }
        SessionManager.authToken?.let { request.header(SessionManager.Authorization, "Bearer $it") }
        return chain.proceed(request.build())
    }
}
