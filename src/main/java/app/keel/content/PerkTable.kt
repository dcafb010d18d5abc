/*
 * Serializable wrapper matching the perks table's top-level JSON object.
 */
package app.keel.content

import app.keel.runtime.smart.PerkDef
import kotlinx.serialization.Serializable

@Serializable
data class PerkTable(val perks: List<PerkDef>)
