/*
 * Groups compile-time integer constants used as sensor-related identifiers.
 */
package com.solvolio.headunit.protocol

object SensorId {
    const val NIGHT = 10
    const val DRIVING = 13
    const val START_REQUEST = 0x8001
    const val START_RESPONSE = 0x8002
    const val EVENT = 0x8003
}
