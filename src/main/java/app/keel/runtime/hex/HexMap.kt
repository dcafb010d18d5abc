package app.keel.runtime.hex

/**
 * Mutable spatial model for one encounter.
 *
 * Stores walkability, line-of-sight, directional cover and occupancy in flat
 * per-cell arrays of fixed size.
 *
 * Coordinates are **offset col/row**; internally we convert
 * to axial (via odd-r) for hex-correct geometry. Occupancy is also written
 * onto cells so `canStand`/pathing is O(1).
 */
class HexMap(
    val width: Int,
    val height: Int,
    val originCol: Int = 0,
    val originRow: Int = 0,
) {
    init {
        require(width >= 1 && height >= 1) { "map must be at least 1x1" }
    }

    /**
     * Both flags start true, so every cell begins walkable and see-through until set otherwise.
     * All arrays are indexed r * width + c.
     */
    private val walk = BooleanArray(width * height) { true }
    private val los = BooleanArray(width * height) { true }
    /** Per-cell packed directional cover: 2 bits × 6 faces (bits 0..11). 0=none, 3=total. */
    private val cover = ShortArray(width * height)
    private val occupant = arrayOfNulls<String>(width * height) // tokenId or null

    /**
     * No bounds check here; a col/row outside the map still yields a hex that the other methods
     * treat as out of bounds.
     */
    fun hexAt(col: Int, row: Int): Hex = oddRToAxial(originCol + col, originRow + row)

    /** Map a hex to offset (col,row) within this map, or null if out of bounds. */
    fun toColRow(h: Hex): Pair<Int, Int>? {
        val (c, r) = axialToOddR(h)
        val col = c - originCol
        val row = r - originRow
        return if (col in 0 until width && row in 0 until height) col to row else null
    }

    fun inBounds(h: Hex): Boolean = toColRow(h) != null

    /**
     * Row-major: on a width-5 map, col 2 row 3 gives 3 * 5 + 2 = 17.
     */
    fun indexOf(h: Hex): Int? = toColRow(h)?.let { (c, r) -> r * width + c }

    /** All in-bounds hexes, row-major (stable order → deterministic). */
    fun allHexes(): List<Hex> =
        buildList { for (r in 0 until height) for (c in 0 until width) add(hexAt(c, r)) }

    fun setWalkable(h: Hex, walkable: Boolean) {
        indexOf(h)?.let { walk[it] = walkable }
    }

    fun setLos(h: Hex, open: Boolean) {
        indexOf(h)?.let { los[it] = open }
    }

    /**
     * Apply a packed 12-bit cover mask to hex [h].
     * Silently no-ops if out of bounds.
     */
    fun setCover(h: Hex, packed: Int) {
        // toShort keeps only the low 16 bits of packed; faces read bits 0..11.
        indexOf(h)?.let { cover[it] = packed.toShort() }
    }

    /**
     * Directional wall: set the cover level [level] (0..3) on ONE face of [h],
     * [dir] being the edge index toward the neighbor (taken mod 6). [level] is
     * clamped 0..3.
     */
    fun setEdgeCover(h: Hex, dir: Int, level: Int) {
        val i = indexOf(h) ?: return
        val d = dir.mod(6)
        val lv = level.coerceIn(0, 3)
        // Masking to 0xFFFF keeps a stored negative short from sign-extending into the upper bits.
        val packed = cover[i].toInt() and 0xFFFF
        // For d = 2 the mask is 0x30 inverted, clearing bits 4..5; lv = 3 then writes 0x30.
        val shifted = packed and ((3 shl (d * 2)).inv()) // clear that face's 2 bits
        cover[i] = (shifted or (lv shl (d * 2))).toShort()
    }

    /**
     * The cover level between an attack [from] and a target [to]: the face of
     * [to] pointed back at [from], combined with the face of [from] pointed at
     * [to] (take the higher — a wall on EITHER side counts). Out-of-bounds faces
     * count as 0.
     */
    fun coverLevel(from: Hex, to: Hex): Int {
        val line = from.lineTo(to)
        // A line shorter than two hexes has no neighbour to face, so it gives no cover.
        if (line.size < 2) return 0
        val fromFace = Hex.dirIndex(from, line[1])
        val toFace = Hex.dirIndex(to, line[line.size - 2])
        return maxOf(edgeCover(from, fromFace), edgeCover(to, toFace))
    }

    /**
     * The 2-bit cover level on face [dir] (taken mod 6) of hex [h]; 0 if out of bounds.
     */
    fun edgeCover(h: Hex, dir: Int): Int {
        val i = indexOf(h) ?: return 0
        val d = dir.mod(6)
        // For d = 2 and cover 0x30 this yields 3. The shift is at most 10, so sign bits never
        // reach the result.
        return (cover[i].toInt() ushr (d * 2)) and 3
    }

    /**
     * Out of bounds counts as not walkable, but below it counts as not blocking sight.
     */
    fun isWalkable(h: Hex): Boolean = indexOf(h)?.let { walk[it] } ?: false

    fun blocksLos(h: Hex): Boolean = indexOf(h)?.let { !los[it] } ?: false

    fun occupant(h: Hex): String? = indexOf(h)?.let { occupant[it] }

    /** True iff a token can end here: walkable, in bounds, unoccupied. */
    fun canStand(h: Hex): Boolean = isWalkable(h) && occupant(h) == null

    /** Place a token on a hex. Throws if out of bounds, blocked, or occupied. */
    fun place(id: String, h: Hex) {
        require(inBounds(h)) { "out of bounds $h" }
        // This cannot be null after the inBounds check above.
        val i = indexOf(h)!!
        require(walk[i]) { "blocked $h" }
        require(occupant[i] == null) { "occupied $h" }
        occupant[i] = id
    }

    fun clear(h: Hex) {
        indexOf(h)?.let { occupant[it] = null }
    }

    /** Move a token between hexes (target must be standable). */
    fun move(id: String, from: Hex, to: Hex) {
        require(occupant(from) == id) { "$id is not at $from" }
        require(canStand(to)) { "cannot stand $to" }
        // Both checks run before any write, so a rejected move leaves the map unchanged. from ==
        // to is rejected, because the hex is still occupied.
        clear(from)
        place(id, to)
    }

    /**
     * Line of sight: true if no ENDPOINT-exclusive interior hex on the cube line
     * between [from] and [to] blocks vision. Endpoints themselves never block
     * (you can always see *onto* a blocker's square).
     */
    fun hasLos(from: Hex, to: Hex): Boolean {
        val line = from.lineTo(to)
        // With two or fewer hexes the loop is empty, so adjacent hexes always see each other.
        for (i in 1 until line.lastIndex) { // strictly between
            if (blocksLos(line[i])) return false
        }
        return true
    }

    companion object {
        /** Convenience: an all-OPEN square arena. */
        fun arena(size: Int) = HexMap(size, size)
    }
}
