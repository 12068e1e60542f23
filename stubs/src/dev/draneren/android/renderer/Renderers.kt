/*
 * Stand-in for the media client library's renderer views, written from the SDK's callers: views
 * that are video sinks. They draw nothing, since no frames arrive.
 */
package dev.draneren.android.renderer

import android.content.Context
import android.view.SurfaceView
import android.view.TextureView
import livekit.org.webrtc.EglBase
import livekit.org.webrtc.VideoFrame
import livekit.org.webrtc.VideoSink

interface VideoRenderer : VideoSink {
    val isMirrored: Boolean

    /** A renderer is initialised once; a second init throws. */
    fun init(sharedContext: EglBase.Context?, rendererEvents: Any?)

    fun setMirror(mirror: Boolean)
}

private class RendererState : VideoRenderer {
    private var eglContext: EglBase.Context? = null
    override var isMirrored: Boolean = false

    override fun init(sharedContext: EglBase.Context?, rendererEvents: Any?) {
        check(eglContext == null) { "Renderer already initialized" }
        eglContext = sharedContext ?: EglBase.Context { EglBase.Context.NO_CONTEXT }
    }

    /** No frames arrive from the media stand-in, so there is nothing to draw. */
    override fun onFrame(frame: VideoFrame) = Unit

    override fun setMirror(mirror: Boolean) {
        isMirrored = mirror
    }
}

class SurfaceViewRenderer(context: Context) : SurfaceView(context), VideoRenderer by RendererState()

class TextureViewRenderer(context: Context) : TextureView(context), VideoRenderer by RendererState()
