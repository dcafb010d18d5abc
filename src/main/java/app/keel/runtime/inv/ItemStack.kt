package app.keel.runtime.inv

import kotlinx.serialization.Serializable

/** A stack/instance of an item in an inventory. */
@Serializable
data class ItemStack(
    val protoId: String,
    var qty: Int = 1
)
