/*
 * Holds a character's facet scores, trained skills, perks, level, xp and fortune, and derives HP,
 * AP, carry weight, skill points and initiative from the formula constants in SmartRules. Skill
 * lookups fall back from trained values to a SkillDef's untrained base plus facet influence. The
 * companion checks chargen input against the rules' facet range and point pool before building a
 * sheet.
 */
package app.keel.runtime.smart

import app.keel.runtime.rng.SeededRng

/** Minimal SMART value sheet. */
data class SmartSheet(
    val facets: MutableMap<Facet, Int>,
    val skills: MutableMap<String, Int> = mutableMapOf(),
    val perks: MutableSet<String> = mutableSetOf(),
    var level: Int = 1,
    var xp: Int = 0,
    var fortune: Int = 5,
) {
    /**
     * Absent facets count as 1, so derived stats still work on a partial map.
     */
    fun facet(f: Facet): Int = facets[f] ?: 1

    /** Trained skill level, else untrained + facet influence. */
    fun skill(id: String, defs: Map<String, SkillDef> = emptyMap()): Int {
        skills[id]?.let { return it }
        val def = defs[id] ?: return 0
        // A def whose facet string names no Facet constant gets only its untrained base.
        val facet = runCatching { Facet.valueOf(def.facet) }.getOrNull() ?: return def.untrained
        // Example: untrained 10 with facet 6 gives 10 + 6 * 2 = 22.
        return def.untrained + facet(facet) * 2
    }

    fun maxHp(rules: SmartRules): Int = with(rules.formulas) {
        // The RES divisor uses integer division, so the per-level bonus rises only in whole steps.
        maxHpBase + facet(Facet.RES) * resHpMul +
            facet(Facet.STR) * strHpMul +
            level * (levelHpBase + facet(Facet.RES) / levelResDiv)
    }

    fun maxAp(rules: SmartRules): Int =
        rules.formulas.let { it.maxApBase + facet(Facet.AGI) / it.agiApDiv }

    fun carryKg(rules: SmartRules): Int =
        rules.formulas.let { it.carryBase + facet(Facet.STR) * it.strCarryMul }

    fun skillPtsPerLevel(rules: SmartRules): Int =
        rules.formulas.let { it.skillPtsBase + facet(Facet.MND) * it.mndSkillMul }

    fun initiative(rules: SmartRules, rng: SeededRng): Int =
        facet(Facet.AGI) + rng.int(1, rules.formulas.initiativeDie)

    companion object {
        fun chargen(values: Map<Facet, Int>, rules: SmartRules = SmartRules()): SmartSheet {
            val c = rules.chargen
            require(values.keys.containsAll(Facet.entries)) { "all SMART facets required" }
            values.forEach { (f, v) -> require(v in c.min..c.maxAtChargen) { "$f=$v outside ${c.min}..${c.maxAtChargen}" } }
            // The total is checked only after each facet passes its own range check.
            val spent = values.values.sum()
            require(spent <= c.pool) { "pool $spent > ${c.pool}" }
            return SmartSheet(Facet.entries.associateWith { values.getValue(it) }.toMutableMap())
        }

        /** Preset archetypes. */
        fun presetScavenger() = SmartSheet(
            facets = mutableMapOf(
                Facet.STR to 6, Facet.MND to 5, Facet.AGI to 7,
                Facet.RES to 5, Facet.TLK to 4,
            ),
            skills = mutableMapOf("firearms" to 55, "melee" to 40, "speech" to 30,
                "sneak" to 35, "repair" to 25, "barter" to 20)
        )

        // Presets build sheets directly and skip the chargen range and pool checks.
        fun presetCultist() = SmartSheet(
            facets = mutableMapOf(
                Facet.STR to 5, Facet.MND to 3, Facet.AGI to 5,
                Facet.RES to 6, Facet.TLK to 4,
            ),
            skills = mutableMapOf("melee" to 45, "firearms" to 25, "speech" to 20)
        )
    }
}
