/*
 * Equipment slots, with two holsters; Inventory.equipped maps each slot to an item id.
 */
package app.keel.runtime.inv

enum class EquipSlot { HEAD, TORSO, HOLSTER1, HOLSTER2, BOOTS, PACK }
