/*
 * Immutable value holding width, height, dpi and a resolution code together.
 */
package com.solvolio.headunit.protocol

data class VideoMode(
    val width: Int,
    val height: Int,
    val dpi: Int,
    val resolution: Int,
)
