package com.solvolio.headunit.protocol

/** A WiFi access point and the TCP endpoint (ip, port) to dial. */
data class AccessPoint(
    val ssid: String,
    val password: String,
    val bssid: String,
    val ip: String,
    val port: Int,
)
