/*
 * Holds the message id constant used for input events.
 */
package com.solvolio.headunit.protocol

object InputId {
    const val EVENT = 0x8001
}
