package app.keel.runtime.dialogue

import kotlinx.serialization.Serializable

/**
 * Every field after text has a default, so serialized replies may omit it and still decode with
 * that value.
 */
@Serializable
data class Reply(
    val id: String,
    val text: String,
    val cond: List<String> = emptyList(),
    val once: Boolean = false,
    val skill: SkillGate? = null,
    val effects: List<String> = emptyList(),
    val next: String? = null,                      // next node
    val nextOk: String? = null,                    // next node when the gate passes
    val nextFail: String? = null,                  // next node when the gate fails
    val goodbye: Boolean = false,
    val barter: Boolean = false,
)
