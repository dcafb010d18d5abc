/*
 * Holds a mounted pack's parsed manifest, rules, id-keyed lookup maps, lists and strings, plus its
 * root directory.
 */
package app.keel.content

import app.keel.runtime.combat.CombatRules
import app.keel.runtime.combat.WeaponProto
import app.keel.runtime.inv.ItemProto
import app.keel.runtime.inv.Recipe
import app.keel.runtime.smart.PerkDef
import app.keel.runtime.smart.SkillDef
import app.keel.runtime.smart.SmartRules
import java.io.File

/** Результат монтирования пака. */
class MountedPack(
    val root: File,
    val manifest: ContentManifest,
    val smart: SmartRules,
    val combat: CombatRules,
    val skills: Map<String, SkillDef>,
    val weapons: Map<String, WeaponProto>,
    val items: Map<String, ItemProto>,
    val perks: List<PerkDef>,
    val recipes: List<Recipe>,
    val strings: Map<String, String>,
) {
    /**
     * Resolves path against the pack root, and an absolute path is returned unchanged.
     */
    fun file(path: String): File = root.resolve(path)
}
