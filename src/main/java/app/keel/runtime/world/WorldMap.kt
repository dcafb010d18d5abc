package app.keel.runtime.world

class WorldMap(
    val nodes: List<WorldNode>,
    val edges: List<WorldEdge>
) {
    /**
     * Throws NoSuchElementException when no node has this id; duplicate ids resolve to the first.
     */
    fun node(id: String): WorldNode = nodes.first { it.id == id }

    // Edges are undirected, so a match in either direction counts.
    fun edge(from: String, to: String): WorldEdge? =
        edges.firstOrNull {
            (it.from == from && it.to == to) ||
            (it.from == to && it.to == from)
        }
}
