/*
 * Loads a pack directory into a MountedPack. It parses and version-checks manifest.json, checks
 * the manifest's file list against the disk when the list is given, then decodes each table from a
 * fixed path. Any failure throws, so no partial pack is returned.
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

/** Поднимает пак с диска. */
object PackMounter {

    fun mount(dir: File): MountedPack {
        require(dir.isDirectory) { "pack dir missing: $dir" }

        val manifest = PackJson.json.decodeFromString(
            ContentManifest.serializer(),
            dir.resolve("manifest.json").readText(),
        )
        // Only contentApi 1 is accepted, and anything else fails before any table is read.
        require(manifest.contentApi == 1) { "unsupported contentApi ${manifest.contentApi}" }

        // Если манифест перечисляет файлы, набор файлов на диске должен с ним совпадать.
        if (manifest.files.isNotEmpty()) {
            // Collects every regular file below dir as a slash-separated relative path, so the
            // paths compare equal to manifest entries on any OS.
            val onDisk = dir.walkTopDown().filter { it.isFile }
                .map { it.relativeTo(dir).invariantSeparatorsPath }.toSet()
            val declared = manifest.files.map { it.path }.toSet()
            // manifest.json itself never needs to be listed, but an extra notes.txt on disk would
            // land here and fail the mount.
            val undeclared = onDisk - declared - setOf("manifest.json")
            val missing = declared.filter { !dir.resolve(it).isFile }
            // Missing files are checked before undeclared ones, so a pack with both problems
            // reports the missing files first.
            require(missing.isEmpty()) { "missing files $missing" }
            require(undeclared.isEmpty()) { "undeclared files $undeclared" }
        }

        fun read(path: String) = dir.resolve(path).readText()

        // With duplicate ids, associateBy keeps the last entry from each table, while perks and
        // recipes keep their file order.
        return MountedPack(
            root = dir,
            manifest = manifest,
            smart = PackJson.json.decodeFromString(SmartRules.serializer(), read("tables/smart.json")),
            combat = PackJson.json.decodeFromString(CombatRules.serializer(), read("tables/combat.json")),
            skills = PackJson.json.decodeFromString(SkillTable.serializer(), read("tables/skills.json"))
                .skills.associateBy { it.id },
            weapons = PackJson.json.decodeFromString(WeaponTable.serializer(), read("tables/weapons.json"))
                .weapons.associateBy { it.id },
            items = PackJson.json.decodeFromString(ItemTable.serializer(), read("tables/items.json"))
                .items.associateBy { it.id },
            perks = PackJson.json.decodeFromString(PerkTable.serializer(), read("tables/perks.json")).perks,
            recipes = PackJson.json.decodeFromString(RecipeTable.serializer(), read("tables/recipes.json"))
                .recipes,
            strings = PackJson.json.decodeFromString(read("locales/ru.json")),
        )
    }
}
