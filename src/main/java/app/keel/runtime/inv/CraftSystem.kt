/*
 * Crafts a named recipe in three steps. It confirms the inventory holds every input, rolls the
 * recipe's skill check, and then swaps the inputs for the output. Every failure returns a reason
 * before anything is removed, so the inventory stays unchanged.
 */
package app.keel.runtime.inv

import app.keel.runtime.rng.SeededRng
import app.keel.runtime.smart.SkillCheck
import app.keel.runtime.smart.SmartRules
import app.keel.runtime.smart.SmartSheet

class CraftSystem(val recipes: List<Recipe>, val catalog: Map<String, ItemProto>) {
    fun craft(recipeId: String, inv: Inventory, sheet: SmartSheet, rng: SeededRng, rules: SmartRules = SmartRules()): CraftResult {
        val r = recipes.firstOrNull { it.id == recipeId } ?: return CraftResult.Fail("нет чертежа")
        // count sums every stack with the id, so a recipe needing 3 passes when 3 or more are held
        // in total.
        for ((id, qty) in r.inputs) if (inv.count(id) < qty) return CraftResult.Fail("не хватает $id")
        val sr = SkillCheck.roll(sheet, r.skillId, r.dc, rng, rules)
        if (!sr.success) return CraftResult.Fail("крафт сорвался (бросок ${sr.roll})")
        // Inputs are taken only after a successful roll, so a failed attempt uses up no materials.
        for ((id, qty) in r.inputs) inv.take(id, qty)
        // No weight check is made here, so the output is added even if it overloads the inventory.
        inv.add(r.outputId, r.outputQty)
        return CraftResult.Ok(r, sr.roll)
    }
}
