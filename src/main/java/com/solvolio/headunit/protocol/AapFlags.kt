package com.solvolio.headunit.protocol

/** Frame-type flag bits carried in the second byte of the AAP header. */
object AapFlags {
    const val MIDDLE = 0
    const val FIRST = 1
    const val LAST = 2
    const val SINGLE = 3
    const val CONTROL = 4
    const val ENCRYPTED = 8

    /**
     * frameType is masked to two bits so it can never set CONTROL or ENCRYPTED; pack(FIRST, true,
     * true) is 0x0D.
     */
    fun pack(frameType: Int, control: Boolean, encrypted: Boolean): Int =
        (frameType and 0x03) or
            (if (control) CONTROL else 0) or
            (if (encrypted) ENCRYPTED else 0)
}
