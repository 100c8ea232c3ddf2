package com.solvolio.headunit.update

/** A newer build the manifest is offering. */
data class UpdateOffer(
    val versionName: String,
    val versionCode: Int,
    val releasedAt: String,
    val sizeBytes: Long,
    val sizeLabel: String,
    val notes: String,
    val url: String,
)
