package ru.zalnero.junkland2099

import android.content.Context
import app.keel.content.ContentManifest
import app.keel.content.MountedPack
import app.keel.content.PackJson
import app.keel.content.PackMounter
import java.io.File

/**
 * Загрузка контент-пака: пак лежит файлами на диске (`filesDir/packs/<id>`).
 *
 * Активный пак — в `filesDir/packs/<id>`; `ensure()` раскладывает туда ассет из APK,
 * `replaceFromUnzipped()` — распакованную скачанную версию.
 */
object PackStore {
    const val PACK_ID = "pack-junkland"

    /** Где лежит активный распакованный пак. */
    fun activeDir(context: Context): File = File(context.filesDir, "packs/$PACK_ID")

    /**
     * Обеспечить актуальный пак на диске; вернуть папку пака.
     */
    fun ensure(context: Context): File {
        val dir = activeDir(context)
        val bundled = readEmbeddedManifest(context)
        val local = readLocalManifest(dir)
        // Метка скачанной версии; пусто — ничего не скачивалось.
        val dlMarker = File(context.filesDir, "packs/downloaded-version")
        val marker = if (dlMarker.isFile) dlMarker.readText().trim() else ""
        // Ассет раскладывается, если пака нет или ассет новее лежащего
        // и не старее скачанной версии.
        val fresh = local == null ||
            (bundled != null && versionCmp(bundled.version, local.version) > 0 &&
                (marker.isEmpty() || versionCmp(marker, bundled.version) <= 0))
        if (fresh) {
            // Clearing first removes files from the older version that the asset no longer has.
            dir.deleteRecursively()
            copyAssetDir(context, PACK_ID, dir)
        }
        return dir
    }

    /** Отметить, что `version` лежит в активном паке. */
    fun markDownloaded(context: Context, version: String) {
        File(context.filesDir, "packs/downloaded-version").apply {
            parentFile?.mkdirs(); writeText(version)
        }
    }

    /** Гарантировать пак на диске и смонтировать. Блокирующее
     *  ввод-вывод — всегда вне main. */
    fun mount(context: Context): MountedPack = PackMounter.mount(ensure(context))

    /**
     * Заменить активный пак распакованной версией и смонтировать её.
     */
    fun replaceFromUnzipped(context: Context, unpacked: File, version: String): MountedPack {
        val dir = activeDir(context)
        // Clearing first keeps files dropped from the new version from lingering.
        dir.deleteRecursively()
        unpacked.copyRecursively(dir, overwrite = true)
        // The marker is written only after the copy succeeds, so a failed copy leaves the old
        // marker.
        markDownloaded(context, version)
        return PackMounter.mount(dir)
    }

    /** Манифест из assets; null, если его нет или он не читается. */
    fun readEmbeddedManifest(context: Context): ContentManifest? = runCatching {
        context.assets.open("$PACK_ID/manifest.json").bufferedReader().use {
            PackJson.json.decodeFromString<ContentManifest>(it.readText())
        }
    }.getOrNull()

    /** Манифест уже распакованного пака на диске. */
    fun readLocalManifest(dir: File): ContentManifest? {
        val mf = dir.resolve("manifest.json")
        if (!mf.isFile) return null
        return runCatching {
            PackJson.json.decodeFromString<ContentManifest>(mf.readText())
        }.getOrNull()
    }

    /** Покомпонентно: "1.0.10" > "1.0.3". +: a новее, -: старее, 0: равны. */
    fun versionCmp(a: String, b: String): Int {
        // Parts that are not numbers count as 0, and missing parts count as 0, so "1.0" equals
        // "1.0.0". The raw difference is returned: "1.0.10" against "1.0.3" gives 7.
        val pa = a.split('.').map { it.toIntOrNull() ?: 0 }
        val pb = b.split('.').map { it.toIntOrNull() ?: 0 }
        for (i in 0 until maxOf(pa.size, pb.size)) {
            val diff = pa.getOrElse(i) { 0 } - pb.getOrElse(i) { 0 }
            if (diff != 0) return diff
        }
        return 0
    }

    private fun copyAssetDir(context: Context, assetPath: String, dest: File) {
        val children = context.assets.list(assetPath) ?: emptyArray()
        // assets.list gives an empty list for a file, so an empty list is taken as a file and
        // opened.
        if (children.isEmpty()) {
            dest.parentFile?.mkdirs()
            context.assets.open(assetPath).use { input ->
                dest.outputStream().use { output -> input.copyTo(output) }
            }
            return
        }
        dest.mkdirs()
        children.forEach { child ->
            copyAssetDir(context, if (assetPath.isEmpty()) child else "$assetPath/$child", File(dest, child))
        }
    }
}
