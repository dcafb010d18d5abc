/*
 * Resolves a D100 roll-under skill check, turning a sheet's skill plus modifiers into a graded
 * result.
 */
package app.keel.runtime.smart

import app.keel.runtime.rng.SeededRng

// ──────────────────────────────────────────────────────────────────────────
// Skill check (D100, roll <= target)
// ──────────────────────────────────────────────────────────────────────────

/**
 * Скилл-чек. Формулы и crit-правила берутся из [SmartRules]; результат — грейд [CheckGrade].
 */
object SkillCheck {
    fun roll(
        sheet: SmartSheet, skillId: String, dc: Int, rng: SeededRng,
        rules: SmartRules = SmartRules(),
        skillDefs: Map<String, SkillDef> = emptyMap(),
        mods: Int = 0, fortuneUpor: Boolean = false,
    ): SkillCheckResult {
        // skillDefs is passed through to the sheet's skill lookup.
        val base = sheet.skill(skillId, skillDefs) + mods
        // fortuneUpor adds 10 before clamping, so base 90 with it gives 95.
        val target = (base + (if (fortuneUpor) 10 else 0))
            .coerceIn(1, 95) // clamp [1,95]
        val roll = rng.d100()
        val grade = when {
            // Checked first, so a crit fail overrides every other outcome.
            roll >= rules.formulas.critFailFrom -> CheckGrade.CRIT_FAIL
            // Threshold is target / skillCritDiv, at least 1; target 60, div 10 means rolls up to
            // 6, regardless of dc.
            roll <= maxOf(1, target / rules.formulas.skillCritDiv) -> CheckGrade.CRIT_SUCCESS
            // A roll under target still fails when target is below dc.
            roll <= target && target >= dc -> CheckGrade.SUCCESS
            roll <= target -> CheckGrade.FAIL
            else -> CheckGrade.FAIL
        }
        return SkillCheckResult(roll, dc, grade, grade == CheckGrade.SUCCESS || grade == CheckGrade.CRIT_SUCCESS)
    }
}
