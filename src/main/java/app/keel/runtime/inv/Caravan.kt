/*
 * Holds a caravan's name, upgrade levels, companions, and a stash inventory whose capacity is
 * always 200 kg.
 */
package app.keel.runtime.inv

data class Caravan(
    val name: String = "Караван «Грязный Прицеп»",
    val upgrades: MutableMap<String, Int> = mutableMapOf("armor" to 0, "water_tank" to 1, "workbench" to 1),
    val companions: MutableList<String> = mutableListOf(),
    val stash: Inventory = Inventory(capacityKg = { 200.0 }),
)
