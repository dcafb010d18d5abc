/*
 * Read-only encounter of id, text and options; kotlinx.serialization requires TextOption to be
 * serializable too.
 */
package app.keel.runtime.world

import kotlinx.serialization.Serializable

@Serializable
data class TextEncounter(val id: String, val text: String, val options: List<TextOption>)
