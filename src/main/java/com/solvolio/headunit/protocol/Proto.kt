/*
 * Builds an encoded message from a block of ProtoWriter calls, and finds the first decoded field
 * with a given number and wire type.
 */
package com.solvolio.headunit.protocol

/**
 * Fields appear in the output in the order the block writes them.
 */
fun proto(block: ProtoWriter.() -> Unit): ByteArray = ProtoWriter().apply(block).toByteArray()

// Wire type 0: varint
fun List<ProtoField>.varint(field: Int): Long? =
    firstOrNull { it.field == field && it.wire == 0 }?.varint

// Wire type 2: length-delimited
fun List<ProtoField>.text(field: Int): String? =
    firstOrNull { it.field == field && it.wire == 2 }?.bytes?.toString(Charsets.UTF_8)
