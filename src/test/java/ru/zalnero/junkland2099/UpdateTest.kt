/*
 * Tests content pack updates against a local HTTP server from ContentServer, which serves a copy
 * of the bundled pack assets under a rewritten manifest on a free loopback port. serve() restarts
 * that server and points the app at it through the junkland.contentUrl system property. stop()
 * clears the property and deletes the app's packs folder, so the next test starts from the bundled
 * 1.0.0 pack. The tests cover the hub's update button, PackStore's choice at start between the
 * bundled and a downloaded pack, and UpdateClient's refusals.
 */
package ru.zalnero.junkland2099

import android.app.Application
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.lifecycle.ViewModelProvider
import com.sun.net.httpserver.HttpServer
import java.io.File
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Content update from the hub against the content server stand-in (stubs/ContentServer.java). */
@RunWith(RobolectricTestRunner::class)
class UpdateTest {
    @get:Rule val rule = createAndroidComposeRule<MainActivity>()
    @get:Rule val tmp = TemporaryFolder()
    private val vm get() = ViewModelProvider(rule.activity)[GameViewModel::class.java]
    // The app's files are the view model's: lifecycle's factory keeps the first test's Application.
    private val app get() = vm.getApplication<Application>()
    private var server: HttpServer? = null

    /**
     * Defaults are contentApi 1 and minEngineVersion 0.1.0, the same engine version that serve()
     * gives the server.
     */
    private fun manifest(version: String, contentApi: Int = 1, minEngine: String = "0.1.0") =
        """{"packId":"pack-junkland","version":"$version","contentApi":$contentApi,"minEngineVersion":"$minEngine"}"""

    /** Serves a copy of the bundled pack under the given manifest values. */
    private fun serve(version: String, contentApi: Int = 1, minEngine: String = "0.1.0", apkCode: Int = 2) {
        // Stops any earlier server, so refusalsChangeNothing can call serve once per case.
        server?.stop(0)
        val dir = tmp.newFolder()
        // The relative path resolves against the working directory, so the tests have to run from
        // the module folder.
        File("src/main/assets/pack-junkland").copyRecursively(dir)
        dir.resolve("manifest.json").writeText(manifest(version, contentApi, minEngine))
        // Port 0 makes the server take a free port, which is read back in the next line.
        server = ContentServer.start(0, dir, "0.1.0", apkCode, "http://127.0.0.1/app.apk")
        System.setProperty("junkland.contentUrl", "http://127.0.0.1:${server!!.address.port}")
    }

    @After fun stop() {
        server?.stop(0)
        System.clearProperty("junkland.contentUrl")
        // So its filesDir outlives the test: the next start gets the bundled pack.
        File(app.filesDir, "packs").deleteRecursively()
    }

    private fun check(): String {
        rule.onNodeWithText("Проверить обновления").performScrollTo().performClick()
        // The check runs asynchronously; waits up to 10 s for it to finish.
        rule.waitUntil(10_000) { !vm.updating }
        rule.onAllNodesWithText(vm.updateStatus).onFirst().assertExists()
        // Every status line also has to be the journal's last entry.
        assertEquals(vm.updateStatus, vm.journal.last())
        return vm.updateStatus
    }

    @Test fun updateInstallsTheNewerPackAndKeepsIt() {
        serve("1.1.0")
        assertEquals("Установлен пакет 1.1.0.", check())
        rule.onNodeWithText("Пакет 1.1.0").assertExists()
        assertTrue(vm.journal.contains("Пакет pack-junkland 1.1.0"))
        // The next start keeps the downloaded pack over the older bundled one.
        assertEquals("1.1.0", PackStore.mount(app).manifest.version)
        assertEquals("Пакет актуален: 1.1.0.", check())
        // With the server gone, the check reports a network error and keeps the installed 1.1.0.
        server!!.stop(0)
        assertTrue(check().startsWith("Сеть: "))
        assertEquals("1.1.0", vm.packVersion())
    }

    @Test fun startLaysOutTheBundledPackOnlyOverAnOlderOne() {
        // Writes a local manifest of the given version, clears the download marker, sets it again
        // only when given, then reads which version ensure leaves active.
        fun start(local: String, downloaded: String?): String {
            PackStore.activeDir(app).resolve("manifest.json").writeText(manifest(local))
            File(app.filesDir, "packs/downloaded-version").delete()
            downloaded?.let { PackStore.markDownloaded(app, it) }
            return PackStore.readLocalManifest(PackStore.ensure(app))!!.version
        }
        // Without a marker, the older local 0.9.0 is replaced by the bundled 1.0.0.
        assertEquals("1.0.0", start("0.9.0", null))
        // A download older than the bundled pack is replaced as well.
        assertEquals("1.0.0", start("0.9.0", "0.9.0"))
        // A download newer than the bundled pack is not overwritten by it.
        assertEquals("0.9.0", start("0.9.0", "1.1.0"))
    }

    @Test fun refusalsChangeNothing() {
        // Each message paired with the server setup that should produce it: a newer contentApi, a
        // newer minimum engine, the same version, and an older pack with a newer app build code of
        // 3.
        val refusals = mapOf(
            "Пакет 1.1.0 требует contentApi 2." to { serve("1.1.0", contentApi = 2) },
            "Пакет 1.1.0 требует движок 0.2.0." to { serve("1.1.0", minEngine = "0.2.0") },
            "Пакет актуален: 1.0.0." to { serve("1.0.0") },
            "Пакет актуален: 1.0.0. Вышла новая сборка приложения (3): http://127.0.0.1/app.apk" to
                { serve("0.9.0", apkCode = 3) },
        )
        for ((message, start) in refusals) {
            start()
            // Calls the client directly, with 1.0.0 as the installed pack version, without going
            // through the UI.
            val report = UpdateClient.checkAndApply(app, "1.0.0")
            assertEquals(message, report.message)
            assertFalse(report.packUpdated)
            // None of the refusals changes the pack on disk.
            assertEquals("1.0.0", PackStore.mount(app).manifest.version)
        }
    }
}
