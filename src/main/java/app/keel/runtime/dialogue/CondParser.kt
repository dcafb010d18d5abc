/*
 * Decides whether a condition string holds. It accepts a literal true or false, a named flag
 * compared with == or != against true or false, or a named skill compared with an integer. Any
 * other text yields false.
 */
package app.keel.runtime.dialogue

import app.keel.runtime.smart.SmartSheet
import app.keel.runtime.world.FlagStore

class CondParser(private val flags: FlagStore, private val sheet: SmartSheet) {
    fun eval(expr: String): Boolean {
        val s = expr.trim()
        if (s == "true") return true
        if (s == "false") return false

        // The trimmed string must match as a whole, so any extra text makes this form fail.
        val flagRe = Regex("""flag:([A-Za-z_][A-Za-z0-9_]*)\s*(==|!=)\s*(true|false)""")
        val fm = flagRe.matchEntire(s)
        if (fm != null) {
            val value = flags.bool(fm.groupValues[1])
            val rhs = fm.groupValues[3] == "true"
            return if (fm.groupValues[2] == "==") value == rhs else value != rhs
        }

        // The target is digits only, so a negative target never matches, and a number too large
        // for Int throws on toInt. For example, skill:lock>=3 with a skill value of 4 gives true.
        val skillRe = Regex("""skill:([A-Za-z_][A-Za-z0-9_]*)\s*(>=|<=|==|>|<)\s*(\d+)""")
        val sm = skillRe.matchEntire(s)
        if (sm != null) {
            val value = sheet.skill(sm.groupValues[1])
            val target = sm.groupValues[3].toInt()
            return when (sm.groupValues[2]) {
                ">=" -> value >= target
                "<=" -> value <= target
                "==" -> value == target
                ">" -> value > target
                "<" -> value < target
                else -> false
            }
        }

        return false
    }
}
