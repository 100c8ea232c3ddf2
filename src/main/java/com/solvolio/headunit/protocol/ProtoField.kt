/*
 * Holds one decoded field; the reader fills only the member that matches its wire type.
 */
package com.solvolio.headunit.protocol

data class ProtoField(
    val field: Int,
    val wire: Int,
    val varint: Long = 0,
    val bytes: ByteArray = ByteArray(0),
)
