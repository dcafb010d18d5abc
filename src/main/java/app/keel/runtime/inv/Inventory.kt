/*
 * Tracks item stacks and equipped items, and reads capacity from a supplied function on each check
 * so that it can vary. Weight and overload checks need the item catalog passed in.
 */
package app.keel.runtime.inv

class Inventory(private val capacityKg: () -> Double) {
    val stacks = mutableListOf<ItemStack>()
    val equipped = mutableMapOf<EquipSlot, String>()
    fun weight(catalog: Map<String, ItemProto>): Double =
        stacks.sumOf { (catalog[it.protoId]?.weightKg ?: 0.1) * it.qty }
    fun add(protoId: String, qty: Int = 1) {
        val ex = stacks.firstOrNull { it.protoId == protoId }
        // Merges into an existing stack, so adding through add keeps one stack per id.
        if (ex != null) ex.qty += qty else stacks.add(ItemStack(protoId, qty))
    }
    fun take(protoId: String, qty: Int = 1): Boolean {
        val ex = stacks.firstOrNull { it.protoId == protoId } ?: return false
        // A short stack is left untouched and returns false rather than giving a partial amount.
        if (ex.qty < qty) return false
        // Empty stacks are removed so they no longer appear in stacks.
        ex.qty -= qty; if (ex.qty == 0) stacks.remove(ex); return true
    }
    fun count(protoId: String): Int = stacks.filter { it.protoId == protoId }.sumOf { it.qty }
    fun overloaded(catalog: Map<String, ItemProto>) = weight(catalog) > capacityKg()
}
