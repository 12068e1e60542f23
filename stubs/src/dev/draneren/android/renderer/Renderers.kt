/*
 * Stand-in for the media client library's renderer views, written from the SDK's callers: views
 * that are video sinks. They draw nothing, since no frames arrive.
 */
package dev.draneren.android.renderer

import android.content.Context
import android.view.SurfaceView
import android.view.TextureView
import livekit.org.webrtc.EglBase
import livekit.org.webrtc.VideoSink

class SurfaceViewRenderer(context: Context) : SurfaceView(context), VideoSink {
    private var eglContext: EglBase.Context? = null
    var isMirrored: Boolean = false
        private set

    /** A renderer is initialised once; a second init throws. */
    fun init(sharedContext: EglBase.Context?, rendererEvents: Any?) {
        eglContext = initOnce(eglContext, sharedContext)
    }

    fun setMirror(mirror: Boolean) {
        isMirrored = mirror
    }
}

class TextureViewRenderer(context: Context) : TextureView(context), VideoSink {
    private var eglContext: EglBase.Context? = null
    var isMirrored: Boolean = false
        private set

    fun init(sharedContext: EglBase.Context?, rendererEvents: Any?) {
        eglContext = initOnce(eglContext, sharedContext)
    }

    fun setMirror(mirror: Boolean) {
        isMirrored = mirror
    }
}

private fun initOnce(current: EglBase.Context?, shared: EglBase.Context?): EglBase.Context {
    check(current == null) { "Renderer already initialized" }
    return shared ?: object : EglBase.Context {}
}
