package app.keel.runtime.smart

import kotlinx.serialization.Serializable

/** Skills are facet-influenced. */
@Serializable
data class SkillDef(
    val id: String,
    val facet: String,
    val nameKey: String,
    val untrained: Int = 0,
)
