/*
 * One node of a dialogue; if replies are missing they decode as empty, and a missing type decodes
 * as "talk".
 */
package app.keel.runtime.dialogue

import kotlinx.serialization.Serializable

@Serializable
data class DialogueNode(
    val id: String,
    val text: String,
    val replies: List<Reply> = emptyList(),
    val type: String = "talk",
)
