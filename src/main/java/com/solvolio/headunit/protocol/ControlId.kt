/*
 * Control-plane message ids. Most come in request and response pairs where the response id is one
 * above the request, as with 0x000B and 0x000C for ping, while VOICE_SESSION_REQUEST has no
 * matching response id.
 */
package com.solvolio.headunit.protocol

/** Control-plane message ids. */
object ControlId {
    const val VERSION_REQUEST = 0x0001
    const val VERSION_RESPONSE = 0x0002
    const val SSL_HANDSHAKE = 0x0003
    const val AUTH_COMPLETE = 0x0004
    const val SERVICE_DISCOVERY_REQUEST = 0x0005
    const val SERVICE_DISCOVERY_RESPONSE = 0x0006
    const val CHANNEL_OPEN_REQUEST = 0x0007
    const val CHANNEL_OPEN_RESPONSE = 0x0008
    const val PING_REQUEST = 0x000B
    const val PING_RESPONSE = 0x000C
    const val NAV_FOCUS_REQUEST = 0x000D
    const val NAV_FOCUS_RESPONSE = 0x000E
    const val SHUTDOWN_REQUEST = 0x000F
    const val SHUTDOWN_RESPONSE = 0x0010
    const val VOICE_SESSION_REQUEST = 0x0011
    const val AUDIO_FOCUS_REQUEST = 0x0012
    const val AUDIO_FOCUS_RESPONSE = 0x0013
}
