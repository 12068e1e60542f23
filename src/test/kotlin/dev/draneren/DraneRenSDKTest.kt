/*
 * Checks DraneRenSDK's singleton accessor and its login handling. The instance that sdk() creates
 * becomes DraneRenSDK.draneRen, and its requests carry the app headers and the stored bearer
 * token. A stored user_token is reused only while its exp lies in the future. The number of logins
 * is counted from the backend's request log.
 */
package dev.draneren

import java.util.Base64
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertSame
import org.junit.Assert.assertThrows
import org.junit.Test

class DraneRenSDKTest : SdkTest() {
    @Test
    fun createGivesTheInstanceWhoseHeadersAndBearerReachTheBackend() {
        // Clears the private _draneRen field by reflection so the accessor can be seen to throw
        // before any create.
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

    @Test
    fun aStoredTokenIsReusedOnlyWhileItHasNotExpired() {
        val prefs = context.getSharedPreferences("draneren_prefs", 0)
        // exp is one minute in the past, in seconds since the epoch.
        val payload = """{"sub":"$LOGIN","exp":${System.currentTimeMillis() / 1000 - 60}}""".toByteArray()
        // Builds a three-part dotted token whose middle segment is the payload as unpadded
        // base64url JSON.
        val expired = "e30." + Base64.getUrlEncoder().withoutPadding().encodeToString(payload) + ".c2ln"
        // An expired token and one that cannot be parsed both force a new login and are replaced
        // in the prefs.
        for (stored in listOf(expired, "unreadable")) {
            prefs.edit().putString("user_token", stored).commit()
            val before = logins()
            host()
            assertEquals(before + 1, logins())
            assertNotEquals(stored, prefs.getString("user_token", null))
        }

        // The token from the last login is still current, so the next host() must reuse it without
        // logging in.
        val valid = prefs.getString("user_token", null)
        val before = logins()
        host()
        assertEquals(before, logins())
        assertEquals(valid, prefs.getString("user_token", null))
    }

    private fun logins() = backend.requests.count { it.requestUrl!!.encodedPath == "/client/auth/session" }
}
