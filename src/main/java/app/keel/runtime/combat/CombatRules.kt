package app.keel.runtime.combat

import kotlinx.serialization.Serializable

/**
 * The per-game battle tunables. A field missing from the serialized form takes the default
 * given here. Bands are keyed by stable name rather than by position in an ordering.
 */
@Serializable
data class CombatRules(
    val stepAp: Int = 1,                    // AP per step of walking
    val unarmedAp: Int = 3,                 // bare-fist hit
    val unarmedSkillId: String = "melee",   // the skill a bare-fist hit uses
    val reloadAp: Int = 2,
    val itemAp: Int = 3,                    // use/heal an item
    val endTurnClearsAp: Boolean = true,
    val hitFloor: Int = 5,
    val hitCeil: Int = 95,
    val critFailFrom: Int = 96,
    val drCap: Int = 90,
    val nightHitMod: Map<String, Int> = mapOf("dawn" to 0, "day" to 0, "dusk" to -10, "night" to -20),
    val carriedLightBonus: Int = 15,
    val aimedExtraAp: Map<String, Int> = mapOf("NONE" to 0, "TORSO" to 1, "HEAD" to 3, "EYES" to 4, "GROIN" to 2, "KNEE" to 2, "ARM" to 2, "LEG" to 2),
    val aimedHitMod: Map<String, Int> = mapOf("NONE" to 0, "TORSO" to 0, "HEAD" to -30, "EYES" to -50, "GROIN" to -20, "KNEE" to -15, "ARM" to -20, "LEG" to -15),
    val coverPen: Map<String, Int> = mapOf("0" to 0, "1" to 25, "2" to 50),
    val arenaDefault: Int = 8,
    val arenaSmall: Int = 6,
)
