/*
 * Serializable wrapper matching the items table's top-level JSON object.
 */
package app.keel.content

import app.keel.runtime.inv.ItemProto
import kotlinx.serialization.Serializable

@Serializable
data class ItemTable(val items: List<ItemProto>)
