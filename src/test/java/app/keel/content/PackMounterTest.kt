/*
 * Tests mounting the bundled pack folder from src/main/assets, plus PackStore.versionCmp and the
 * decoding of the server index JSON. Each negative case copies the bundle into a fresh temporary
 * folder and rewrites only its manifest, so the shipped assets are never changed.
 */
package app.keel.content

import java.io.File
import kotlinx.serialization.SerializationException
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import ru.zalnero.junkland2099.ContentIndex
import ru.zalnero.junkland2099.EngineIndex
import ru.zalnero.junkland2099.PackStore

class PackMounterTest {
    @get:Rule val tmp = TemporaryFolder()
    /**
     * The path is relative, so the tests need the module folder as the working directory.
     */
    private val bundled = File("src/main/assets/pack-junkland")

    private fun copy(manifest: String): File = tmp.newFolder().also {
        bundled.copyRecursively(it)
        it.resolve("manifest.json").writeText(manifest)
    }

    @Test fun mountsTheBundledPack() {
        val pack = PackMounter.mount(bundled)
        assertEquals("pack-junkland", pack.manifest.packId)
        assertEquals(2, pack.weapons.getValue("wpn_pipe_shotgun").magSize)
        assertEquals("Сковорода правосудия", pack.strings[pack.weapons.getValue("wpn_frying_pan").nameKey])
        assertEquals(mapOf("pipe" to 1, "scrap" to 3), pack.recipes.single().inputs)
        assertEquals(setOf("scrap", "pipe", "wpn_pipe_shotgun", "magnetron", "ammo_scrap"), pack.items.keys)
        assertEquals("TLK", pack.skills.getValue("speech").facet)
        assertEquals(-20, pack.combat.nightHitMod["night"])
    }

    @Test fun refusesAnotherContentApi() {
        // A manifest declaring contentApi 2 must fail with this exact message.
        val dir = copy("""{"packId":"pack-junkland","version":"2","contentApi":2,"minEngineVersion":"0.1.0"}""")
        assertEquals("unsupported contentApi 2",
            assertThrows(IllegalArgumentException::class.java) { PackMounter.mount(dir) }.message)
    }

    @Test fun fileListMustMatchTheFolder() {
        // Lists every file except the manifest, as a path relative to the bundle with forward
        // slashes, quoted as a JSON string.
        val all = bundled.walkTopDown().filter { it.isFile && it.name != "manifest.json" }
            .map { "\"" + it.relativeTo(bundled).invariantSeparatorsPath + "\"" }.toList()
        fun manifest(files: List<String>) =
            """{"packId":"pack-junkland","version":"2","contentApi":1,"minEngineVersion":"0.1.0",""" +
                """"files":[${files.joinToString { """{"path":$it}""" }}]}"""
        // The exact list mounts, an extra entry is reported as missing, and a dropped entry is
        // reported as undeclared; the list items keep their quotes, so the minus must match a
        // quoted string.
        assertEquals("2", PackMounter.mount(copy(manifest(all))).manifest.version)
        assertEquals("missing files [extra.json]", assertThrows(IllegalArgumentException::class.java) {
            PackMounter.mount(copy(manifest(all + "\"extra.json\"")))
        }.message)
        assertEquals("undeclared files [locales/ru.json]", assertThrows(IllegalArgumentException::class.java) {
            PackMounter.mount(copy(manifest(all - "\"locales/ru.json\"")))
        }.message)
    }

    @Test fun versionCmp() {
        // The result is the difference at the first unequal part (10 - 3 = 7), a missing part
        // counts as zero, and the non-numeric "x" makes the left side rank lower.
        assertEquals(7, PackStore.versionCmp("1.0.10", "1.0.3"))
        assertEquals(0, PackStore.versionCmp("1.0", "1.0.0"))
        assertEquals(-1, PackStore.versionCmp("1.x.1", "1.0.2"))
    }

    @Test fun indexDecoding() {
        // The unknown key "extra" is ignored and omitted fields take defaults: contentApi 1,
        // minEngineVersion "0.1.0", and the last two strings empty. The url field is required, so
        // the second decode throws.
        val index = PackJson.json.decodeFromString(ContentIndex.serializer(),
            """{"packId":"p","version":"1.1","url":"pack.zip","extra":1}""")
        assertEquals(ContentIndex("p", "1.1", 1, "0.1.0", "pack.zip", "", ""), index)
        assertThrows(SerializationException::class.java) {
            PackJson.json.decodeFromString(ContentIndex.serializer(), """{"packId":"p","version":"1.1"}""")
        }
        // Only engineVersion is needed; the other two fields default to 1 and to an empty string.
        assertEquals(EngineIndex("0.2.0", 1, ""),
            PackJson.json.decodeFromString(EngineIndex.serializer(), """{"engineVersion":"0.2.0"}"""))
    }
}
