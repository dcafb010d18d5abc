package app.keel.content

import kotlinx.serialization.Serializable

/**
 * Per-file content manifest.
 */
@Serializable
data class ContentManifest(
    val packId: String,
    val version: String,
    val contentApi: Int,
    val minEngineVersion: String,
    val nameKey: String = packId,
    val files: List<FileEntry> = emptyList(),
    val breaksSaves: Boolean = false,
)
