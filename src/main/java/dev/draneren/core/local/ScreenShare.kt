package dev.draneren.core.local

import android.content.Intent
import android.view.SurfaceView

import kotlinx.coroutines.flow.Flow

/**
 * Interface for managing screen sharing functionality.
 */
public interface ScreenShare {
    /**
     * Starts screen sharing with media projection permission.
     */
    public suspend fun start(mediaProjectionPermissionResultData: Intent)

    /**
     * Stops screen sharing.
     */
    public fun stop()

    /**
     * Flow indicating whether screen sharing is currently enabled.
     */
    public val isScreenShareEnabled: Flow<Boolean>

    /**
     * Attaches a shared screen surface view.
     * @param view - The SurfaceView for displaying the shared screen.
     */
    public suspend fun attachSharedScreen(view: SurfaceView)
}
