/*
 * Holds a serializable gate record with an id, a dc value and a visibility flag.
 */
package app.keel.runtime.dialogue

import kotlinx.serialization.Serializable

/**
 * Decoded input may omit visible, and it then defaults to true.
 */
@Serializable
data class SkillGate(
    val id: String,
    val dc: Int,
    val visible: Boolean = true,
)
