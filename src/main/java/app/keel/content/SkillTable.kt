package app.keel.content

import app.keel.runtime.smart.SkillDef
import kotlinx.serialization.Serializable

/**
 * Skill taxonomy table.
 */
@Serializable
data class SkillTable(val skills: List<SkillDef>)
