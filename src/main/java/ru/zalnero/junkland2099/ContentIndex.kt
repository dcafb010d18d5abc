/*
 * Serializable record describing a content pack release, its compatibility requirements and where
 * to download it.
 */
package ru.zalnero.junkland2099

import kotlinx.serialization.Serializable

/**
 * Properties with defaults may be missing from decoded input; only packId, version and url are
 * required.
 */
@Serializable
data class ContentIndex(
    val packId: String,
    val version: String,
    val contentApi: Int = 1,
    val minEngineVersion: String = "0.1.0",
    val url: String,
    val sha256: String = "",
    val notes: String = "",
)
