/*
 * Receives decoded video and audio format and frame data, microphone open or close requests, and
 * session end from the protocol side. Only onAudioFormat may throw IOException.
 */
package com.solvolio.headunit.protocol

import java.io.IOException

interface ProjectionSink {
    fun onVideoFormat(width: Int, height: Int)
    fun onVideoFrame(data: ByteArray, timestampUs: Long)
    @Throws(IOException::class)
    fun onAudioFormat(channel: Int, codec: Int, sampleRate: Int, channelCount: Int)
    fun onAudioFrame(channel: Int, data: ByteArray)
    fun onMicrophone(open: Boolean)
    fun onSessionEnded(reason: String)
}
