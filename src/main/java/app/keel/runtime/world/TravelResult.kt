package app.keel.runtime.world

/**
 * Result of a [TravelSystem.travel] attempt — either OK with the traversed
 * [WorldEdge] and an optional [encounterTable] hint, or a Fail with a
 * reason text.
 */
sealed class TravelResult {
    /**
     * Null encounterTable means the danger roll missed or the edge has none.
     */
    data class Ok(val edge: WorldEdge, val encounterTable: String?) : TravelResult()
    data class Fail(val reason: String) : TravelResult()
}
