/*
 * Serializable node record; WorldMap.node returns the first one whose id matches and throws if
 * none does.
 */
package app.keel.runtime.world

import kotlinx.serialization.Serializable

@Serializable
data class WorldNode(
    val id: String,
    val map: String,
    val x: Float,
    val y: Float,
    val label: String
)
