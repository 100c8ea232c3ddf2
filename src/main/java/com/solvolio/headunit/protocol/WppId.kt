/*
 * Compile-time integer message type constants. The values run from 1 to 11 with 10 unused, so each
 * name has a distinct number.
 */
package com.solvolio.headunit.protocol

object WppId {
    const val START_REQUEST = 1
    const val INFO_REQUEST = 2
    const val INFO_RESPONSE = 3
    const val VERSION_REQUEST = 4
    const val VERSION_RESPONSE = 5
    const val CONNECT_STATUS = 6
    const val START_RESPONSE = 7
    const val PING_REQUEST = 8
    const val PING_RESPONSE = 9
    const val SETUP_INFO = 11
}
