/*
 * Holds a dialogue id and its ordered nodes for kotlinx.serialization.
 */
package app.keel.runtime.dialogue

import kotlinx.serialization.Serializable

@Serializable
data class Dialogue(val id: String, val nodes: List<DialogueNode>)
