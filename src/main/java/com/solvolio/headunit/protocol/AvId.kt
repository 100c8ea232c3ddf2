/*
 * Message ids for the video and audio channels: the two media data ids are 0 and 1, and the setup
 * and control ids run upward from 0x8000.
 */
package com.solvolio.headunit.protocol

/** Media-channel (video/audio) message ids. */
object AvId {
    const val MEDIA_WITH_TIMESTAMP = 0
    const val MEDIA = 1
    const val SETUP_REQUEST = 0x8000
    const val START = 0x8001
    const val STOP = 0x8002
    const val SETUP_RESPONSE = 0x8003
    const val ACK = 0x8004
    const val INPUT_OPEN_REQUEST = 0x8005
    const val INPUT_OPEN_RESPONSE = 0x8006
    const val VIDEO_FOCUS_REQUEST = 0x8007
    const val VIDEO_FOCUS_INDICATION = 0x8008
}
