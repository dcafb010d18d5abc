package app.keel.content

import app.keel.runtime.combat.WeaponProto
import kotlinx.serialization.Serializable

/**
 * Weapon prototype table.
 */
@Serializable
data class WeaponTable(val weapons: List<WeaponProto>)
