/*
 * Serializable link between two node ids, which WorldMap.edge matches in either order, carrying
 * travel minutes, costs and danger.
 */
package app.keel.runtime.world

import kotlinx.serialization.Serializable

@Serializable
data class WorldEdge(
    val id: String,
    val from: String,
    val to: String,
    val minutes: Int,
    val waterCost: Int = 1,
    val fuelCost: Int = 1,
    val danger: Int = 0,
    val encounterTable: String? = null
)
