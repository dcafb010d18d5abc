/*
 * Serializable perk definition whose name and description keys derive from id, e.g. id "x" gives
 * "x.desc".
 */
package app.keel.runtime.smart

import kotlinx.serialization.Serializable

@Serializable
data class PerkDef(
    val id: String,
    val minLevel: Int = 1,
    val reqs: Map<String, Int> = emptyMap(),
    val effects: List<String> = emptyList(),
    val nameKey: String = id,
    val descKey: String = "$id.desc",
)
