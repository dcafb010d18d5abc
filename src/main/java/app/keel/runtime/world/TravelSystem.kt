package app.keel.runtime.world

import app.keel.runtime.rng.SeededRng

/**
 * Owns the player's location on the [WorldMap], enforces supply costs and
 * time advancement, and produces an optional encounter hint from the table
 * of the traversed edge.
 */
class TravelSystem(
    val world: WorldMap,
    val supplies: Supplies,
    val calendar: CalendarState,
    val rng: SeededRng
) {
    var at: String = world.nodes.first().id

    fun travel(to: String): TravelResult {
        val edge = world.edge(at, to) ?: return TravelResult.Fail("нет дороги")
        // Every check precedes any deduction, so a failed trip leaves supplies, time and location
        // untouched.
        if (supplies.water < edge.waterCost) return TravelResult.Fail("нет воды")
        if (supplies.fuel < edge.fuelCost) return TravelResult.Fail("нет топлива")
        supplies.water -= edge.waterCost
        supplies.fuel -= edge.fuelCost
        calendar.epochMinutes += edge.minutes
        // Only successful trips reach the encounter roll, so failed attempts never advance the
        // seeded rng.
        at = to
        val hint = if (rng.d100() <= edge.danger) edge.encounterTable else null
        return TravelResult.Ok(edge, hint)
    }
}
