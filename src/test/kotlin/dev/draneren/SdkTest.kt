/*
 * Base for Robolectric tests that drive the SDK through DraneRenSDK against one shared in-process
 * backend. sdk() touches the lazy backend first, so the server is started and Constants point at
 * it before any instance is created, then records each instance so the @After hook can leave its
 * rooms. host and guest join a room and block until the session reports CONNECTED, polling through
 * eventually, which idles the main looper between checks. Flow.record collects on a scope that is
 * cancelled after each test.
 */
package dev.draneren

import android.content.Context
import android.os.Looper
import dev.draneren.android.ConnectOptions
import dev.draneren.android.DraneRenOverrides
import dev.draneren.android.RoomOptions
import dev.draneren.core.DraneRen
import dev.draneren.core.RoomSession
import dev.draneren.core.RoomSessionState
import dev.draneren.domain.models.VideoCodecOptions
import dev.draneren.stubs.StubBackend
import dev.draneren.utils.DraneRenConfig
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.atomic.AtomicInteger
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.fail
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** Runs each test against the one backend stand-in of this run, through DraneRenSDK as an app does. */
@RunWith(RobolectricTestRunner::class)
abstract class SdkTest {
    companion object {
        const val LOGIN = "alice"
        /**
         * Started on first access and not shut down by this class, so every test in the run shares
         * its rooms, calls and recorded requests.
         */
        val backend: StubBackend by lazy { StubBackend(LOGIN, "secret").start() }
        /**
         * Shared across all tests so each roomName is unique, since the one backend keeps every
         * room it has created.
         */
        private val rooms = AtomicInteger()
    }

    protected val context: Context get() = RuntimeEnvironment.getApplication()
    protected val config = DraneRenConfig(api_key = "key-1", app_id = "app1", username = LOGIN, password = "secret")
    private val created = mutableListOf<DraneRen>()
    /**
     * Unconfined runs a launched collector up to its first suspension before launch returns, so
     * record is subscribed before the caller's next step emits anything.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Unconfined)

    @After
    fun leaveRooms() {
        // Leaves rooms before the scope is cancelled, so recorders can still collect the events
        // that leaving produces.
        runBlocking { created.forEach { it.leaveAllRooms() } }
        scope.cancel()
    }

    /** A fresh SDK instance, made by DraneRenSDK.create. */
    protected fun sdk(config: DraneRenConfig = this.config): DraneRen {
        // Evaluated only for the side effect of the lazy start.
        backend
        DraneRenSDK.create(context, config)
        // Takes the instance from DraneRenSDK.draneRen after create and registers it so leaveRooms
        // cleans it up.
        return DraneRenSDK.draneRen.also { created += it }
    }

    /** A host session on a new SDK instance, once connected. */
    protected fun host(room: String = roomName(), audio: Boolean = false, video: Boolean = false): RoomSession =
        run { sdk().join(room, audio = audio, video = video)!! }.also { connected(it) }

    /** A guest session on a new SDK instance, through the connect overload that takes options. */
    protected fun guest(room: String, audio: Boolean = false, video: Boolean = false): RoomSession =
        run { sdk().connect(room, ConnectOptions(audio, video), RoomOptions(), DraneRenOverrides(), VideoCodecOptions())!! }
            .also { connected(it) }

    /**
     * Fails the test when the session is not CONNECTED within the five seconds that eventually
     * allows.
     */
    protected fun connected(session: RoomSession) = eventually { session.sessionState == RoomSessionState.CONNECTED }

    /**
     * Gives "room-1", then "room-2", and so on.
     */
    protected fun roomName() = "room-${rooms.incrementAndGet()}"

    /**
     * Returns a list that fills while the flow emits. Items may be added from the emitter's
     * thread, so read the list after an eventually check.
     */
    protected fun <T> Flow<T>.record(): List<T> =
        CopyOnWriteArrayList<T>().also { list -> scope.launch { collect { list += it } } }

    /** Waits for check, running the main looper meanwhile. */
    protected fun eventually(check: () -> Boolean) {
        val deadline = System.currentTimeMillis() + 5_000
        while (!check()) {
            shadowOf(Looper.getMainLooper()).idle()
            // The deadline is checked after idling, so queued looper work runs once more before
            // the test fails.
            if (System.currentTimeMillis() > deadline) fail("condition not met in time")
            Thread.sleep(10)
        }
    }

    /**
     * Shadows the standard run so that host and guest can block on the suspending join and connect
     * calls.
     */
    protected fun <T> run(block: suspend CoroutineScope.() -> T): T = runBlocking(block = block)
}
