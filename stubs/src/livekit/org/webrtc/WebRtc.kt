/*
 * Stand-in for the two WebRTC types the SDK imports, written from its callers only. The media
 * stand-in moves no frames, so a sink receives none and an EGL context holds nothing.
 */
package livekit.org.webrtc

/** Something video frames can be rendered into. */
interface VideoSink

interface EglBase {
    /** The shared rendering context a renderer is initialised with. */
    interface Context
}
