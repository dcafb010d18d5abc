package app.keel.runtime.world

import kotlinx.serialization.Serializable

/**
 * Description of a selectable choice, with optional skill check, combat
 * encounter and flag.
 */
@Serializable
data class TextOption(
    val id: String,
    val text: String,
    val skillId: String? = null,
    val dc: Int = 0,
    val successText: String = "",
    val failText: String = "",
    val combatEncounter: String? = null,
    val setFlag: String? = null
)
