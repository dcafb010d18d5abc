package app.keel.runtime.hex

import kotlin.math.abs
import kotlin.math.roundToInt

// --- odd-r offset <-> axial ------------------------------------------------
// col = q + (r - (r and 1)) / 2,  row = r

/** Convert odd-r offset (col, row) coordinates to axial. */
public fun oddRToAxial(col: Int, row: Int): Hex {
    // Odd rows subtract 1 so the halving is exact; the bitwise and gives 1 for negative odd rows,
    // e.g. row -1 gives -1.
    val q = col - (row - (row and 1)) / 2
    val r = row
    return Hex(q, r)
}

public fun axialToOddR(h: Hex): Pair<Int, Int> {
    val col = h.q + (h.r - (h.r and 1)) / 2
    return col to h.r
}

// --- pixel <-> hex ---------------------------------------------------------

/** Hex-cell pixel origin for the map grid (pointy-top). */
public fun hexToScreen(h: Hex, tileW: Int = 64, tileH: Int = 32): Pair<Float, Float> {
    // With the defaults, Hex(1, 2) gives x = 64 + 32 * 2 = 128 and y = 64.
    val x = h.q * tileW + (tileW / 2) * h.r
    val y = h.r * tileH
    return x.toFloat() to y.toFloat()
}

/** Inverse: screen pixel -> hex. */
public fun screenToHex(x: Float, y: Float, tileW: Int = 64, tileH: Int = 32): Hex {
    // q = (x - (w/2)*r) / w ; r = y/h  (pointy-top)
    val r = y / tileH
    val q = (x - (tileW / 2f) * r) / tileW
    return cubeRound(q.toDouble(), r.toDouble())
}

// --- cube rounding ---------------------------------------------------------
// Never round q, r, s independently. Find which coordinate has the largest
// rounding error and fix it from the other two so q + r + s = 0.

public fun cubeRound(qf: Double, rf: Double): Hex {
    val sf = -qf - rf
    var q = kotlin.math.round(qf)
    var r = kotlin.math.round(rf)
    val s = kotlin.math.round(sf)
    val qDiff = abs(q - qf)
    val rDiff = abs(r - rf)
    val sDiff = abs(s - sf)
    // Example: qf = 0.4, rf = 0.4, sf = -0.8 round to 0, 0, -1. The q and r errors tie at 0.4, so
    // r is rebuilt as 1, giving Hex(0, 1).
    when {
        qDiff > rDiff && qDiff > sDiff -> q = -r - s
        rDiff > sDiff -> r = -q - s
    }
    // q and r already hold whole numbers here, so roundToInt only converts them.
    return Hex(q.roundToInt(), r.roundToInt())
}

/** Linear-interpolate a cube hex at fraction t in [0, 1]; used by [Hex.lineTo]. */
internal fun cubeLerp(a: Hex, b: Hex, t: Double): Hex {
    val qf = a.q + (b.q - a.q) * t
    val rf = a.r + (b.r - a.r) * t
    return cubeRound(qf, rf)
}
