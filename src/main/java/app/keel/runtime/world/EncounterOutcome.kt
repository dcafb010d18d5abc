package app.keel.runtime.world

import app.keel.runtime.smart.CheckGrade

/**
 * grade is null only for automatic options, which always report success.
 */
data class EncounterOutcome(
    val optionId: String,
    val text: String,
    val grade: CheckGrade?,       // null = auto
    val combatEncounter: String?, // non-null → combat encounter to start
    val success: Boolean,
)
