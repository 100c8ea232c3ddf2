package com.solvolio.headunit.wireless

import com.solvolio.headunit.protocol.AccessPoint

/** Outcome of a hotspot attempt: the access point, if any, and a detail message. */
data class HotspotResult(
    val accessPoint: AccessPoint?,
    val detail: String,
)
