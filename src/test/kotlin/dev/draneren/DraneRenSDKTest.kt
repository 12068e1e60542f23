package dev.draneren

import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Assert.assertThrows
import org.junit.Test

class DraneRenSDKTest : SdkTest() {
    @Test
    fun createGivesTheInstanceWhoseHeadersAndBearerReachTheBackend() {
        DraneRenSDK::class.java.getDeclaredField("_draneRen").apply { isAccessible = true }.set(DraneRenSDK, null)
        assertThrows(IllegalStateException::class.java) { DraneRenSDK.draneRen }

        val sdk = sdk()
        assertSame(sdk, DraneRenSDK.draneRen)
        run { sdk.join(roomName()) }

        val create = backend.requests.last { it.requestUrl!!.encodedPath == "/client/create/rooms" }
        assertEquals("app1", create.getHeader("X-App-ID"))
        assertEquals("key-1", create.getHeader("X-API-Key"))
        assertEquals("DraneRenSDK/1.0.0", create.getHeader("User-Agent"))
        val token = context.getSharedPreferences("draneren_prefs", 0).getString("user_token", null)
        assertEquals("Bearer $token", create.getHeader("Authorization"))
    }
}
