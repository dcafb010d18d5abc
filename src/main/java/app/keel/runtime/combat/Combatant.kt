package app.keel.runtime.combat

import app.keel.runtime.hex.Hex
import app.keel.runtime.smart.SmartSheet

// ============================================================================
// Combat state.
// ============================================================================

data class Combatant(
    val id: String,
    val name: String,
    val team: Team,
    val sheet: SmartSheet,
    var hex: Hex,
    var hp: Int,
    val maxHp: Int,
    var ap: Int,
    val maxAp: Int,
    var weapon: WeaponProto,
    var dt: Map<DmgType, Int> = emptyMap(),
    var dr: Map<DmgType, Int> = emptyMap(),
    var mag: Int = 0,
    var dead: Boolean = false,
    var initiative: Int = 0,
)
