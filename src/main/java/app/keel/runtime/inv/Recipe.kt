package app.keel.runtime.inv

import kotlinx.serialization.Serializable

/** A crafting recipe: named input items → one output item, gated by a skill DC. */
@Serializable
data class Recipe(
    val id: String,
    val name: String,
    val inputs: Map<String, Int>,        // itemId -> quantity required
    val outputId: String,                // resulting itemId
    val outputQty: Int = 1,
    val skillId: String = "repair",      // skill rolled
    val dc: Int = 30
)
