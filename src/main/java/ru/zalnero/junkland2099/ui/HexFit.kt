package ru.zalnero.junkland2099.ui

import androidx.compose.ui.geometry.Offset
import app.keel.runtime.hex.Hex
import app.keel.runtime.hex.hexToScreen

/**
 * Maps an authored [Hex] to a screen position through [hexToScreen],
 * then applies one scale + origin.
 */
internal data class HexFit(val originX: Float, val originY: Float, val scale: Float) {
    /** Screen-space CENTER of [h]: the cell's top-left shifted by half a 64x32 cell. */
    fun center(h: Hex): Offset {
        val (x, y) = hexToScreen(h)
        // Half-cell offsets are added before scaling, so they scale too: with x=0, y=0, scale 2
        // and origin 10, center is (74, 42).
        return Offset(
            originX + (x + 32f) * scale,
            originY + (y + 16f) * scale,
        )
    }

    /** Screen-space TOP-LEFT of [h]'s cell. */
    fun topLeft(h: Hex): Offset {
        val (x, y) = hexToScreen(h)
        return Offset(originX + x * scale, originY + y * scale)
    }
}
