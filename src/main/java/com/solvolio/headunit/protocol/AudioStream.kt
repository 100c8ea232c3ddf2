package com.solvolio.headunit.protocol

/** Audio output streams, each with its channel id, sample rate, and channel count. */
enum class AudioStream(val channel: Int, val sampleRate: Int, val channelCount: Int) {
    /**
     * Media is 48 kHz stereo; guidance and system are 16 kHz mono.
     */
    MEDIA(ChannelId.MEDIA_AUDIO, 48_000, 2),
    GUIDANCE(ChannelId.GUIDANCE_AUDIO, 16_000, 1),
    SYSTEM(ChannelId.SYSTEM_AUDIO, 16_000, 1);

    companion object {
        /**
         * Returns null for any channel that is not one of these three audio streams.
         */
        fun fromChannel(channel: Int): AudioStream? = values().firstOrNull { it.channel == channel }
    }
}
