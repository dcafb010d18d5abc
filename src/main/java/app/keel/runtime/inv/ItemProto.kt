/*
 * Holds an item type's fixed properties as serializable data.
 */
package app.keel.runtime.inv

import kotlinx.serialization.Serializable

/**
 * Only id is required; nameKey falls back to id.
 */
@Serializable
data class ItemProto(
    val id: String,
    val nameKey: String = id,
    val weightKg: Double = 0.1,
    val stackable: Boolean = false,
    val value: Int = 1,
    val slot: String? = null
)
