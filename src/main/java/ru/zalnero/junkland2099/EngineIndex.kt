/*
 * Serializable record of an engine version, paired with an APK version code and download URL that
 * may be omitted.
 */
package ru.zalnero.junkland2099

import kotlinx.serialization.Serializable

@Serializable
data class EngineIndex(
    val engineVersion: String,
    val apkVersionCode: Int = 1,
    val apkUrl: String = "",
)
