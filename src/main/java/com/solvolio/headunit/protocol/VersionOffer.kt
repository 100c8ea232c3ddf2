/*
 * Immutable value pairing a major and minor version with a status code.
 */
package com.solvolio.headunit.protocol

data class VersionOffer(
    val major: Int,
    val minor: Int,
    val status: Int,
)
