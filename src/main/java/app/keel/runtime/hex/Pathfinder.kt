package app.keel.runtime.hex

import java.util.PriorityQueue

/**
 * Deterministic movement pathfinding on a [HexMap] (A* with optional move cap).
 *
 * Pure: reads only [HexMap] walkability + occupancy, mutates nothing, holds no
 * state. Same map + same start/goal → same path, always — the heap's comparator is
 * tie-broken fully (`f`, then `hex.q`, then `hex.r`), removing `PriorityQueue`'s
 * arbitrary ordering from the result. No `HashSet` drives control flow.
 *
 * Cost is fixed (uniform step cost 1, heuristic = hex distance → admissible, so the
 * path is true shortest). Bounds/occupancy are honoured through `inBounds`,
 * `isWalkable`, `occupant` — never raw BooleanArray indexing.
 */
object Pathfinder {

    /**
     * g is the number of steps from the start; f is g plus the hex distance to the goal.
     */
    data class Node(val hex: Hex, val g: Int, val f: Int)

    /**
     * Shortest path from [start] to [goal], inclusive of both endpoints, or null if
     * none exists.
     *
     * Endpoint rules: both endpoints must be in bounds; the START is not checked
     * for standing (it's your own square). A goal that is not walkable → null.
     * Interior steps must be walkable and unoccupied-by-others, and the goal may
     * only be entered if it is empty or held by the mover itself ([moverId]).
     *
     * [moverId] is the occupant id ignored when entering cells (so a token can path
     * through its own square). Null = no occupant is ignored.
     */
    fun findPath(map: HexMap, start: Hex, goal: Hex, moverId: String? = null): List<Hex>? {
        if (!map.inBounds(start) || !map.inBounds(goal)) return null
        /**
         * This runs before any goal check, so an unwalkable start-as-goal still returns a one-hex
         * path.
         */
        if (start == goal) return listOf(start) // already there; a zero-length path
        /**
         * A walkable goal held by another token passes here. The search then never enters it, and
         * null comes back once the reachable area is exhausted.
         */
        if (!map.canStand(goal) && map.occupant(goal) != moverId && !map.isWalkable(goal)) return null

        // Min-heap on (f, q, r) — fully total order → deterministic.
        val heap = PriorityQueue<Node>(
            compareBy<Node> { it.f }
                .thenBy { it.hex.q }
                .thenBy { it.hex.r },
        )
        /**
         * These maps are only looked up, never iterated, so their order cannot affect the path.
         */
        val gScore = HashMap<Hex, Int>()
        val cameFrom = HashMap<Hex, Hex>()

        heap.add(Node(start, 0, start.distanceTo(goal)))
        gScore[start] = 0

        while (heap.isNotEmpty()) {
            val cur = heap.poll()
            // The goal is tested when it is popped, not when it is pushed, so the returned path is
            // a shortest one.
            if (cur.hex == goal) return reconstruct(cameFrom, cur.hex)
            // Stale heap entry (we found a better g since pushing it) — skip.
            val best = gScore[cur.hex] ?: continue
            if (cur.g > best) continue

            for (nb in cur.hex.neighbors()) {
                if (!map.inBounds(nb) || !map.isWalkable(nb)) continue
                val occ = map.occupant(nb)
                val isGoal = nb == goal
                // Cells other than the goal must be empty OR our own (pass-through).
                if (occ != null && occ != moverId && !isGoal) continue
                // The goal must be standable by us (if occupied, only by our own id).
                if (isGoal && occ != null && occ != moverId) continue

                val ng = best + 1
                // A strict comparison keeps the first route found among equal-cost ones.
                if (ng < (gScore[nb] ?: Int.MAX_VALUE)) {
                    gScore[nb] = ng
                    cameFrom[nb] = cur.hex
                    heap.add(Node(nb, ng, ng + nb.distanceTo(goal)))
                }
            }
        }
        return null
    }

    /**
     * The path from [start] to [goal] clipped to the first [maxSteps] steps, not
     * counting [start] itself. Empty if no path or already there. A speed-N token
     * walks up to N hexes along the real route toward the target.
     */
    fun steps(map: HexMap, start: Hex, goal: Hex, maxSteps: Int, moverId: String? = null): List<Hex> {
        // If the full path has 6 hexes and maxSteps is 3, this returns hexes 1..3. A negative
        // maxSteps makes take throw.
        val full = findPath(map, start, goal, moverId) ?: return emptyList()
        // full[0] is start; drop it, take up to N.
        return full.drop(1).take(maxSteps)
    }

    private fun reconstruct(came: Map<Hex, Hex>, end: Hex): List<Hex> = ArrayDeque<Hex>().let { out ->
        var cur: Hex? = end
        // Start never gets a cameFrom entry, since its g of 0 can't be beaten, so the walk stops
        // there.
        while (cur != null) {
            out.addFirst(cur)
            cur = came[cur]
        }
        out.toList()
    }
}
