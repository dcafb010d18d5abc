/*
 * Draws pixel-art UI skins in Compose. drawNineSlice cuts an image into a 3x3 grid and draws each
 * piece through blit, which copies a source rectangle onto a destination rectangle. JunkPanel and
 * Action paint a Gfx bitmap behind their content when one is loaded, and otherwise fall back to a
 * flat rounded background.
 */
package ru.zalnero.junkland2099.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.graphics.FilterQuality
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlin.math.roundToInt
import ru.zalnero.junkland2099.Gfx

/**
 * 9-slice drawing. The sprite's four corners stay at their native size (so the bevels
 * aren't distorted by stretching) while the edges and the middle stretch to fill [dest].
 *
 * [inset] is the border thickness in the source image, clamped to fit inside it.
 */
fun DrawScope.drawNineSlice(image: ImageBitmap, dest: Rect, inset: Int) {
    val iw = image.width
    val ih = image.height
    // The border is capped at just under half the smaller side and kept at least 1, so corners
    // never overlap inside the source. For example, inset 8 on a 10x20 image gives 10/2-1 = 4.
    val m = inset.coerceAtMost(minOf(iw, ih) / 2 - 1).coerceAtLeast(1)

    // Destination edges are rounded to whole pixels so the nine pieces meet without seams.
    val dl = dest.left.roundToInt()
    val dt = dest.top.roundToInt()
    val dr = dest.right.roundToInt()
    val db = dest.bottom.roundToInt()
    // When the destination is narrower than two corners, the middle width clamps to 0; for
    // example, 6 wide with m=4 gives -2, which becomes 0. The middle column is then skipped and
    // only the corners are drawn.
    val mdW   = (dr - dl - 2 * m).coerceAtLeast(0)
    val mdH   = (db - dt - 2 * m).coerceAtLeast(0)
    // A source slice is kept at least 1 pixel wide, so a stretched edge always has pixels to
    // sample.
    val msW   = (iw - 2 * m).coerceAtLeast(1)
    val msH   = (ih - 2 * m).coerceAtLeast(1)

    // top row: corner, stretched edge, corner
    blit(image, 0,      0,      m, m, dl,      dt,      m,   m)
    blit(image, m, 0,        msW, m,   dl + m, dt,     mdW, m)
    blit(image, iw - m, 0,      m, m, dr - m,  dt,      m,   m)
    // middle row: stretched edge, center (stretched both ways), stretched edge
    blit(image, 0, m,        m,   msH, dl,     dt + m, m,   mdH)
    blit(image, m, m, msW, msH, dl + m, dt + m, mdW, mdH)
    blit(image, iw - m, m,   m,   msH, dr - m, dt + m, m,   mdH)
    // bottom row: corner, stretched edge, corner
    blit(image, 0,      ih - m, m, m, dl,      db - m,  m,   m)
    blit(image, m, ih - m,   msW, m,   dl + m, db - m, mdW, m)
    blit(image, iw - m, ih - m, m, m, dr - m,  db - m,  m,   m)
}

private fun DrawScope.blit(
    bmp: ImageBitmap,
    sx: Int, sy: Int, sw: Int, sh: Int,   // src
    dx: Int, dy: Int, dw: Int, dh: Int,   // dst
) {
    // Collapsed pieces, such as a middle of width 0, are dropped here instead of being drawn.
    if (sw <= 0 || sh <= 0 || dw <= 0 || dh <= 0) return
    drawImage(
        image = bmp,
        srcOffset = IntOffset(sx, sy),
        srcSize = IntSize(sw, sh),
        dstOffset = IntOffset(dx, dy),
        dstSize = IntSize(dw, dh),
        filterQuality = FilterQuality.Low,
    )
}

@Composable
fun JunkPanel(gfx: Gfx?, modifier: Modifier = Modifier, content: @Composable ColumnScope.() -> Unit) {
    val panelImg = gfx?.panel
    // The bitmap is painted behind the column and covers the full measured size. The padding is
    // added after the skin, so it insets only the content.
    val skin = if (panelImg != null) {
        Modifier.drawBehind {
            drawNineSlice(panelImg, Rect(0f, 0f, size.width, size.height), gfx.nineInset)
        }
    } else {
        Modifier.clip(RoundedCornerShape(10.dp)).background(Panel)
    }
    Column(
        modifier = modifier.fillMaxWidth().then(skin).padding(14.dp),
        verticalArrangement = Arrangement.spacedBy(4.dp),
        content = content,
    )
}

@Composable
fun Action(label: String, gfx: Gfx? = null, onClick: () -> Unit) {
    val buttonImg = gfx?.button
    val base = Modifier
        .height(44.dp)
        .clip(RoundedCornerShape(8.dp))
        .clickable(onClick = onClick)
    val skin = if (buttonImg != null) {
        Modifier.drawBehind {
            // stretch the whole button image over the widget
            drawImage(
                image = buttonImg,
                dstSize = IntSize(size.width.roundToInt().coerceAtLeast(1), size.height.roundToInt().coerceAtLeast(1)),
                filterQuality = FilterQuality.Low,
            )
        }
    } else {
        Modifier.background(Rust)
    }
    // The skin follows the clip, so the image or colour takes the rounded corners too.
    Box(modifier = base.then(skin).padding(horizontal = 14.dp), contentAlignment = Alignment.Center) {
        Text(label, color = Sand, fontSize = 13.sp)
    }
}
