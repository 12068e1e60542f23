/*
 * Example: one short program that uses the SDK as an app would, against the backend stand-in.
 * It is not a test and asserts nothing; Robolectric's runner only gives it the Android classes.
 * Run it with: mvn -B test -Dtest=Example -Dsurefire.failIfNoSpecifiedTests=false
 */
package dev.draneren.example

import dev.draneren.DraneRenSDK
import dev.draneren.data.repository.network.AttachmentState
import dev.draneren.stubs.StubBackend
import dev.draneren.utils.DraneRenConfig
import java.io.File
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.last
import kotlinx.coroutines.flow.onEach
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class Example {
    @Test
    fun main() = runBlocking {
        // The stub is built with the same username and password as the config below, so the SDK's
        // login succeeds.
        val backend = StubBackend("demo", "demo-secret").start()
        val app = RuntimeEnvironment.getApplication()
        // create must run before DraneRenSDK.draneRen is read, because the accessor throws
        // IllegalStateException until then.
        DraneRenSDK.create(app, DraneRenConfig(api_key = "demo-key", app_id = "demo-app", username = "demo", password = "demo-secret"))
        val draneRen = DraneRenSDK.draneRen

        // !! stops the example if join gives back no session.
        val session = draneRen.join("lobby", audio = true)!!
        println("joined ${session.roomName} as ${session.local.participant.identity?.value}: ${session.sessionState}")
        session.local.setCameraEnabled(true)
        println("camera on: ${session.local.participant.isCameraEnabled}")

        // Both bindRtm's result and its rtm may be null, and the example insists on both.
        val rtm = session.bindRtm()?.rtm!!
        // Chat is sent only once the socket reports connected, polling every 10 ms; after 5 s
        // withTimeout throws.
        withTimeout(5_000) { while (!rtm.isConnected()) delay(10) }
        println("chat message sent: ${rtm.chat.send("lobby", "Hello from the example")}")

        val file = File(app.cacheDir, "hello.txt").apply { writeText("Hello, DraneRen!") }
        // last() waits for the flow to finish while onEach prints each state on the way; the final
        // state is expected to be Success.
        val uploaded = session.attachment.upload(file, "text/plain").onEach { println("upload: $it") }.last()
        val attachmentId = (uploaded as AttachmentState.Success).data.attachment_id!!
        val copy = File(app.cacheDir, "hello-copy.txt")
        session.attachment.download(attachmentId, copy).collect { println("download: $it") }
        println("downloaded text: ${copy.readText()}")

        // Leaves every room before the backend stops, so the line below prints 0 once all are
        // left.
        draneRen.leaveAllRooms()
        println("rooms left, sessions open: ${draneRen.sessions.size}")
        backend.shutdown()
    }
}
