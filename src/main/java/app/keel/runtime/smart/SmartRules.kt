package app.keel.runtime.smart

import kotlinx.serialization.Serializable

/**
 * Stat-package config: the facet names, the character-creation limits, the derived-stat
 * formula constants and the fortune settings. Every field has a default, so any subset may
 * be given.
 */
@Serializable
data class SmartRules(
    /** Defaults to the names of all [Facet] entries. */
    val facets: List<String> = Facet.entries.map { it.name },
    val chargen: Chargen = Chargen(),
    val formulas: Formulas = Formulas(),
    val fortune: Fortune = Fortune(),
) {
    // Defaults keep min (1) at or below maxAtChargen (8), which stays at or below maxInPlay (12);
    // this class does not check that order for loaded values.
    @Serializable data class Chargen(
        val min: Int = 1,
        val maxAtChargen: Int = 8,
        val maxInPlay: Int = 12,
        val pool: Int = 25,
    )

    @Serializable data class Formulas(
        val maxHpBase: Int = 15,
        val resHpMul: Int = 3,
        val strHpMul: Int = 1,
        val levelHpBase: Int = 2,
        val levelResDiv: Int = 2,
        val maxApBase: Int = 5,
        val agiApDiv: Int = 2,
        val carryBase: Int = 10, val strCarryMul: Int = 10,
        val skillPtsBase: Int = 5, val mndSkillMul: Int = 2,
        val initiativeDie: Int = 10,
        val skillCritDiv: Int = 10,
        val critFailFrom: Int = 96,
    )

    // Default start (5) sits below max (10); nothing here checks that relation for loaded values.
    @Serializable data class Fortune(
        val start: Int = 5,
        val max: Int = 10,
        val regenPerDay: Int = 1,
    )
}
