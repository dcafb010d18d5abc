/*
 * Tests the character sheet: chargen bounds, derived stats of the scavenger preset, skill values
 * built from definitions, and graded d100 skill checks against a dc.
 */
package app.keel.runtime.smart

import app.keel.runtime.rng.SeededRng
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test

class SmartSheetTest {
    private val rules = SmartRules()

    @Test fun chargenLimits() {
        val ok = mapOf(Facet.STR to 5, Facet.MND to 5, Facet.AGI to 5, Facet.RES to 5, Facet.TLK to 5)
        assertEquals(5, SmartSheet.chargen(ok).facet(Facet.AGI))
        // Values of 9 and 0 are refused, as is a missing facet, and so is STR 6, which lifts the
        // total from 25 to 26.
        assertThrows(IllegalArgumentException::class.java) { SmartSheet.chargen(ok + (Facet.STR to 9)) }
        assertThrows(IllegalArgumentException::class.java) { SmartSheet.chargen(ok + (Facet.STR to 0)) }
        assertThrows(IllegalArgumentException::class.java) { SmartSheet.chargen(ok - Facet.TLK) }
        assertThrows(IllegalArgumentException::class.java) { SmartSheet.chargen(ok + (Facet.STR to 6)) }
    }

    @Test fun derivedStats() {
        val s = SmartSheet.presetScavenger()
        assertEquals(40, s.maxHp(rules))
        assertEquals(8, s.maxAp(rules))
        assertEquals(70, s.carryKg(rules))
        assertEquals(15, s.skillPtsPerLevel(rules))
        // Initiative draws from the RNG but must stay within 8..17.
        assertTrue(s.initiative(rules, SeededRng(3)) in 8..17)
    }

    @Test fun skillsFromDefs() {
        val s = SmartSheet(mutableMapOf(Facet.AGI to 7), mutableMapOf("firearms" to 55))
        val defs = mapOf(
            "sneak" to SkillDef("sneak", "AGI", "skill.sneak", untrained = 10),
            "odd" to SkillDef("odd", "LUCK", "skill.odd", untrained = 4),
            "firearms" to SkillDef("firearms", "AGI", "skill.firearms"),
        )
        // sneak reaches 24 from untrained 10 with AGI 7. "odd" names LUCK, which is not a facet,
        // so it gives only its untrained 4. barter has no definition and gives 0, and trained
        // firearms gives its stored 55.
        assertEquals(24, s.skill("sneak", defs))
        assertEquals(4, s.skill("odd", defs))
        assertEquals(0, s.skill("barter", defs))
        assertEquals(55, s.skill("firearms", defs))
    }

    @Test fun skillCheckGrades() {
        val s = SmartSheet(mutableMapOf(), mutableMapOf("x" to 50))
        // First d100 of seeds 29, 2, 1, 13: 1, 11, 66, 96.
        val grades = listOf(29L, 2L, 1L, 13L).map { SkillCheck.roll(s, "x", 30, SeededRng(it)) }
        // With skill 50 against dc 30, rolls of 1, 11, 66 and 96 give a crit success, a success, a
        // fail and a crit fail.
        assertEquals(listOf(CheckGrade.CRIT_SUCCESS, CheckGrade.SUCCESS, CheckGrade.FAIL, CheckGrade.CRIT_FAIL),
            grades.map { it.grade })
        assertEquals(listOf(true, true, false, false), grades.map { it.success })
        // Roll 11 is under the skill, but the skill is under dc 60.
        assertEquals(CheckGrade.FAIL, SkillCheck.roll(s, "x", 60, SeededRng(2)).grade)
    }
}
