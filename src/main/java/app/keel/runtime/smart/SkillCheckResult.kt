/*
 * Skill check outcome: roll, target value, grade and a pass flag.
 */
package app.keel.runtime.smart

data class SkillCheckResult(val roll: Int, val target: Int, val grade: CheckGrade, val success: Boolean)
