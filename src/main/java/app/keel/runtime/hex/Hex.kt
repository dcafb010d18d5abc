package app.keel.runtime.hex

/**
 * A hex cell in cube coordinates — q + r + s == 0. Axial (q, r) is enough to
 * store one; s is derived.
 */
data class Hex(val q: Int, val r: Int) {

    val s: Int get() = -q - r

    /** The six neighbours, in [DIRS] order (E, NE, NW, W, SW, SE). */
    fun neighbors(): List<Hex> = DIRS.map { Hex(q + it.q, r + it.r) }

    /** A neighbour by direction index, wrapped into 0..5. */
    fun neighbor(dir: Int): Hex {
        // floorMod keeps negative and large indices in range: -1 maps to 5 (SE) and 7 maps to 1
        // (NE).
        val d = DIRS[Math.floorMod(dir, 6)]
        return Hex(q + d.q, r + d.r)
    }

    companion object {
        /**
         * Index order is shared by neighbors, neighbor, dirIndex and DIR_NAMES, so reordering
         * changes all of them.
         */
        val DIRS = listOf(
            Hex(+1, 0), Hex(+1, -1), Hex(0, -1),
            Hex(-1, 0), Hex(-1, +1), Hex(0, +1),
        )
        val DIR_NAMES = listOf("E", "NE", "NW", "W", "SW", "SE")

        /** The direction index (0..5) from [from] to the adjacent hex [to], or 0
         *  if it is not a neighbour. */
        fun dirIndex(from: Hex, to: Hex): Int {
            val dq = to.q - from.q
            val dr = to.r - from.r
            val i = DIRS.indexOfFirst { it.q == dq && it.r == dr }
            // A non-adjacent target, including from == to, also yields 0, the same as a real E
            // step.
            return if (i >= 0) i else 0
        }
    }

    /** Cube distance — the hex distance, not a pixel one. */
    fun distanceTo(other: Hex): Int =
        maxOf(kotlin.math.abs(q - other.q), kotlin.math.abs(r - other.r),
            kotlin.math.abs(s - other.s))

    /** Every hex on the straight line to [other], inclusive of both ends. */
    fun lineTo(other: Hex): List<Hex> {
        val n = distanceTo(other)
        // The early return also avoids dividing by zero in t = i / n.
        if (n == 0) return listOf(this)
        return (0..n).map { i ->
            val t = i.toDouble() / n
            cubeLerp(this, other, t)
        }
    }
}
