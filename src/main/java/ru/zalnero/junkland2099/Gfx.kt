/*
 * Loads an art pack's images from the JSON manifest gfx/gfx.json and holds them as Compose
 * ImageBitmaps in a tile list, id maps and optional single slots. load resolves each manifest path
 * against the pack root and decodes it once; blank, missing or undecodable entries are dropped
 * from lists and maps or left null in slots instead of failing the load. Lookups only read those
 * collections: icon retries without a leading "wpn_", and hex picks tile (q * 3 + r) floorMod
 * size, so with four tiles cells (1, 2) and (-1, 0) both get index 1.
 */
package ru.zalnero.junkland2099

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.asImageBitmap
import java.io.File
import org.json.JSONArray
import org.json.JSONObject

/**
 * Art-pack graphics described by gfx/gfx.json. Every image is decoded once at load time
 * into an ImageBitmap.
 */
class Gfx(
    val hexTiles: List<ImageBitmap>,
    val actors: Map<String, ImageBitmap>,
    val icons: Map<String, ImageBitmap>,
    val panel: ImageBitmap?,
    val button: ImageBitmap?,
    val buttonPressed: ImageBitmap?,
    val banner: ImageBitmap?,
    val bgHub: ImageBitmap?,
    val bgCombat: ImageBitmap?,
    val bgEncounter: ImageBitmap?,
    val world: Map<String, ImageBitmap>,
    val nineInset: Int,
) {
    /** Actor image by id, or null if the pack has none. */
    fun actor(id: String): ImageBitmap? = actors[id]

    /** Icon by id; if missing, retries with the "wpn_" prefix stripped. */
    fun icon(id: String): ImageBitmap? = icons[id] ?: icons[id.removePrefix("wpn_")]

    /** Hex-tile frame for a grid cell (deterministic, cheap position hash). */
    fun hex(q: Int, r: Int): ImageBitmap? =
        if (hexTiles.isEmpty()) null else hexTiles[Math.floorMod(q * 3 + r, hexTiles.size)]

    companion object {
        fun load(packRoot: File): Gfx? {
            val manifest = packRoot.resolve("gfx/gfx.json")
            // Returns null only when the manifest is not a regular file; invalid JSON in it throws
            // from the JSONObject constructor instead.
            if (!manifest.isFile) return null
            val o = JSONObject(manifest.readText())
            fun bmp(name: String?): ImageBitmap? {
                if (name.isNullOrBlank()) return null
                val f = packRoot.resolve(name)
                if (!f.isFile) return null
                // ARGB_8888 with inScaled = false decodes each image at its stored pixel size with
                // full alpha, without density scaling.
                val opts = BitmapFactory.Options().apply {
                    inPreferredConfig = Bitmap.Config.ARGB_8888
                    inScaled = false
                }
                return BitmapFactory.decodeFile(f.absolutePath, opts)?.asImageBitmap()
            }
            fun list(key: String): List<ImageBitmap> {
                val a: JSONArray = o.optJSONArray(key) ?: return emptyList()
                return buildList {
                    // Skipped entries shrink the list, so tile indices can differ from the
                    // manifest's array positions.
                    for (i in 0 until a.length()) bmp(a.optString(i))?.let { add(it) }
                }
            }
            fun map(key: String): Map<String, ImageBitmap> {
                val obj = o.optJSONObject(key) ?: return emptyMap()
                val out = linkedMapOf<String, ImageBitmap>()
                // A linked map keeps the manifest's key order for any caller that iterates the
                // result.
                for (k in obj.keys()) bmp(obj.optString(k))?.let { out[k] = it }
                return out
            }
            val ui = o.optJSONObject("ui")
            val bg = o.optJSONObject("bg")
            // An absent ui or bg object leaves its slots null, and a missing nineSliceInset falls
            // back to 18.
            return Gfx(
                hexTiles = list("hexTiles"),
                actors = map("actors"),
                icons = map("icons"),
                panel = bmp(ui?.optString("panel")),
                button = bmp(ui?.optString("button")),
                buttonPressed = bmp(ui?.optString("buttonPressed")),
                banner = bmp(ui?.optString("banner")),
                bgHub = bmp(bg?.optString("hub")),
                bgCombat = bmp(bg?.optString("combat")),
                bgEncounter = bmp(bg?.optString("encounter")),
                world = map("world"),
                nineInset = o.optInt("nineSliceInset", 18),
            )
        }
    }
}
