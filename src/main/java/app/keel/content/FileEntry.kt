/*
 * Serializable entry in ContentManifest's file list; only path is required, kind defaults to
 * "data".
 */
package app.keel.content

import kotlinx.serialization.Serializable

@Serializable
data class FileEntry(val path: String, val sha256: String = "", val kind: String = "data")
