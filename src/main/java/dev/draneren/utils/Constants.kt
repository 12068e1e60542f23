package dev.draneren.utils

import android.util.Log

/**
 * SDK-wide settings. The three URLs are vars, so an app or a test points them at another server
 * before the first request, as DraneRenSDK.create sets debugBody.
 */
object Constants {
    const val SDK_NAME = "DraneRenSDK"
    const val SDK_VERSION = "1.0.0"

    /** REST backend; Retrofit resolves the ApiService paths against it, so it ends with a slash. */
    var API_BASE: String = "https://api.draneren.dev/"

    /** RTM WebSocket; RTMImpl appends ?token=. */
    var RTM_URL: String = "wss://rtm.draneren.dev/rtm"

    /** Media server, used when DraneRenConfig.ws_url is null. */
    var WS_URL: String = "wss://media.draneren.dev"

    /** Read by RetrofitClient once, when it is first used. */
    var debugBody: Boolean = false

    fun consoleLog(debug: Boolean, vararg message: String) {
        if (!debug) return
        Log.d(SDK_NAME, message.joinToString(" | "))
    }
}
