/*
 * Checks the content server for a newer content pack and installs it. checkAndApply first reads
 * the engine index, which is used only to add a note about a newer app build. It then reads the
 * pack index and refuses the pack if its id, content API, minimum engine version or version fails.
 * Otherwise it downloads the zip, checks its SHA-256 when one is given, unpacks it into the cache
 * folder and hands it to PackStore. Each return carries the app-build note, while network and JSON
 * errors propagate to the caller.
 */
package ru.zalnero.junkland2099

import android.content.Context
import app.keel.content.PackJson
import java.io.File
import java.net.URL
import java.security.MessageDigest
import java.util.zip.ZipInputStream

/**
 * Проверка обновлений контент-пака на сервере контента.
 *
 * `<base>/packs/<packId>/index.json` — [ContentIndex], `<base>/engine/index.json` — [EngineIndex].
 * The base is the system property `junkland.contentUrl`, else [BuildConfig.CONTENT_URL].
 * Blocking network I/O: call it off main. Network errors are thrown to the caller.
 */
object UpdateClient {
    /** Content API this engine mounts (see PackMounter). */
    private const val CONTENT_API = 1

    fun baseUrl(): String = System.getProperty("junkland.contentUrl") ?: BuildConfig.CONTENT_URL

    /**
     * The pack is installed only when PackStore.versionCmp ranks index.version above
     * currentVersion; for example "1.0.10" against "1.0.3" compares greater.
     */
    fun checkAndApply(ctx: Context, currentVersion: String): UpdateReport {
        val base = baseUrl().trimEnd('/')
        val engine = PackJson.json.decodeFromString(
            EngineIndex.serializer(), fetch(URL("$base/engine/index.json")).decodeToString(),
        )
        // A newer app build is told in every report, whatever happens to the pack.
        val apkNote = if (engine.apkVersionCode > BuildConfig.VERSION_CODE)
            " Вышла новая сборка приложения (${engine.apkVersionCode}): ${engine.apkUrl}" else ""
        val indexUrl = URL("$base/packs/${PackStore.PACK_ID}/index.json")
        val index = PackJson.json.decodeFromString(ContentIndex.serializer(), fetch(indexUrl).decodeToString())

        // The first failing check wins, and the "up to date" check comes last, so a foreign or
        // incompatible pack is reported as such even when its version is not newer.
        val refusal = when {
            index.packId != PackStore.PACK_ID -> "Чужой пакет ${index.packId}."
            index.contentApi != CONTENT_API -> "Пакет ${index.version} требует contentApi ${index.contentApi}."
            PackStore.versionCmp(index.minEngineVersion, BuildConfig.ENGINE_VERSION) > 0 ->
                "Пакет ${index.version} требует движок ${index.minEngineVersion}."
            PackStore.versionCmp(index.version, currentVersion) <= 0 -> "Пакет актуален: $currentVersion."
            else -> null
        }
        if (refusal != null) return UpdateReport(refusal + apkNote)

        // index.url is resolved against the index URL, so "pack.zip" becomes
        // <base>/packs/<packId>/pack.zip, while an absolute URL is used as it stands.
        val zip = fetch(URL(indexUrl, index.url))
        // A blank sha256 skips the check, and the comparison ignores case because sha256() always
        // produces lowercase hex.
        if (index.sha256.isNotBlank() && !sha256(zip).equals(index.sha256, ignoreCase = true)) {
            return UpdateReport("Пакет ${index.version} отклонён: не сошлась контрольная сумма.$apkNote")
        }
        val dir = File(ctx.cacheDir, "pack-update")
        // Clearing the folder first keeps files from an earlier archive out of the new pack.
        dir.deleteRecursively()
        unzip(zip, dir)
        PackStore.replaceFromUnzipped(ctx, dir, index.version)
        return UpdateReport("Установлен пакет ${index.version}.$apkNote", packUpdated = true)
    }

    private fun fetch(url: URL): ByteArray = url.openStream().use { it.readBytes() }

    /**
     * Each byte becomes two lowercase hex digits, with negative bytes formatted as unsigned,
     * giving 64 characters for the 32-byte digest.
     */
    private fun sha256(bytes: ByteArray): String =
        MessageDigest.getInstance("SHA-256").digest(bytes).joinToString("") { "%02x".format(it) }

    /**
     * Each entry is written under dest by its own name, and directory entries are only created.
     */
    private fun unzip(bytes: ByteArray, dest: File) {
        ZipInputStream(bytes.inputStream()).use { zin ->
            generateSequence { zin.nextEntry }.forEach { e ->
                val f = File(dest, e.name)
                if (e.isDirectory) f.mkdirs()
                else {
                    // Parent folders are created for every file, so archives without directory
                    // entries still unpack.
                    f.parentFile?.mkdirs()
                    f.outputStream().use { zin.copyTo(it) }
                }
            }
        }
    }
}
